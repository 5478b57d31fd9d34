package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

/**
 * Archiving and unarchiving a group: the managers of the group or of one of its parent
 * projects, and administrators.
 */
public final class ArchiveGroupCheck extends PermissionCheck {

  private final @Nullable Group group;

  /**
   * @param group the group, may be null (then nobody passes)
   */
  public ArchiveGroupCheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    Group g = this.group;
    // Anonymous requests are refused before the group is looked at.
    return memberId != null && Access.canEditGroup(g, details);
  }
}
