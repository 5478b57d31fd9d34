/*
 * Refuses anonymous requesters, then passes only those whose details make them an administrator.
 */
package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * Deletion of a member: administrators only.
 */
public final class DeleteMemberCheck extends PermissionCheck {

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    // Short-circuit: a null member ID fails before the administrator test runs.
    return memberId != null && Access.isAdmin(details);
  }
}
