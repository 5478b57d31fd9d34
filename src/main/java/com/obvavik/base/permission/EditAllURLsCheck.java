package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * Editing every external URL: administrators and the active members of a group whose
 * members edit URLs.
 */
public final class EditAllURLsCheck extends PermissionCheck {

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    // An anonymous requester is refused first. For a signed-in member, only the edit-all-URLs
    // right decides, administrators included.
    return memberId != null && Access.canEditAllURLs(db, details);
  }
}
