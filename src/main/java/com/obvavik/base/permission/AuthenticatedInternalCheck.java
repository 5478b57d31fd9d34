package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * A member signed in to this server with an account that is not disabled.
 */
public final class AuthenticatedInternalCheck extends PermissionCheck {

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    // Decided from the database by member id alone; the session details are not consulted.
    return Access.isActiveMember(db, memberId);
  }
}
