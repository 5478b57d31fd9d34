package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

/**
 * Creating a group in a project: the managers of the project or of one of its parent projects,
 * and administrators. The project must not be archived.
 */
public final class CreateGroupCheck extends PermissionCheck {

  private final @Nullable Group group;

  /**
   * @param group the project, may be null (then nobody passes)
   */
  public CreateGroupCheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    Group g = this.group;
    if (memberId == null || g == null) return false;
    // This comes before the administrator test, so an archived project refuses administrators too.
    if (GroupRule.isArchived(g)) return false;
    return Access.isAdmin(details) || Access.isManager(g, details);
  }
}
