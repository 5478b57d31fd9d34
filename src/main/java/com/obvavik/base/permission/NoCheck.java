package com.obvavik.base.permission;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;

import org.jspecify.annotations.Nullable;

/**
 * A check that everyone passes, signed in or not.
 */
public final class NoCheck extends PermissionCheck {

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm) {
    // Passes even with a null member ID and records nothing. PermissionManager still refuses it
    // while the licence has expired.
    return true;
  }

}
