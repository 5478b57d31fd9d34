package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

/**
 * Deleting a group: administrators only; the admin group itself cannot be deleted.
 */
public final class DeleteGroupCheck extends PermissionCheck {

  private final @Nullable Group group;

  /**
   * @param group the group, may be null (then nobody passes)
   */
  public DeleteGroupCheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    Group g = this.group;
    // The admin group is excluded by name before the administrator test, so nobody, administrators
    // included, can delete it.
    if (memberId == null || g == null || GroupRule.isAdminGroup(g.getName())) return false;
    return Access.isAdmin(details);
  }
}
