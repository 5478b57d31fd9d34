package com.obvavik.base.generator;

import com.obvavik.db.DatabaseException;

import org.jspecify.annotations.Nullable;

/**
 * A generator whose response may be cached by clients, identified by an entity tag.
 */
public interface Cacheable {

  /**
   * @param req the request
   *
   * @return the entity tag of the response that the request would produce, or null if none
   *
   * @throws DatabaseException if the database fails
   */
  @Nullable String getETag(GeneratorRequest req) throws DatabaseException;

}
