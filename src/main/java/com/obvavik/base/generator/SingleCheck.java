package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.DatabaseException;

/**
 * A generator guarded by one permission check.
 */
public interface SingleCheck {

  /**
   * @param req the request
   *
   * @return the check that the requester must pass
   *
   * @throws DatabaseException if the database fails
   */
  PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException;

}
