package com.obvavik.base.generator;

import com.obvavik.db.DatabaseException;

import java.io.IOException;

/**
 * A generator produces the response of one service of the API.
 *
 * <p>Implementations are stateless: one instance serves every request of its service. The
 * permission to run it is given by {@link SingleCheck} or {@link MultipleCheck}, what it needs by
 * {@link Requires}, and the formats it prints by {@link Output}.
 */
public interface Generator {

  /**
   * Processes the request and writes the response.
   *
   * @param req the generator request
   * @param res the generator response
   *
   * @throws GeneratorException if the generator fails
   * @throws DatabaseException  if the database fails
   * @throws IOException        if writing the response fails
   */
  void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException;

}
