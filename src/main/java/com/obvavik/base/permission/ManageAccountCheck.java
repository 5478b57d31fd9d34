package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * Management of member accounts (creating, importing, disabling members and the like):
 * administrators only.
 */
public final class ManageAccountCheck extends PermissionCheck {

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    // An anonymous requester is refused first. For a signed-in member, only the administrator flag
    // decides.
    return memberId != null && Access.isAdmin(details);
  }
}
