package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.DatabaseException;

import java.util.List;

/**
 * A generator guarded by several permission checks, all of which must pass.
 */
public interface MultipleCheck {

  /**
   * @param req the request
   *
   * @return the checks that the requester must all pass
   *
   * @throws DatabaseException if the database fails
   */
  List<PermissionCheck> getPermissionChecks(GeneratorRequest req) throws DatabaseException;

}
