package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

/**
 * Seeing the members of a group: its active members, the managers of its projects and
 * administrators.
 */
public final class ViewMembersCheck extends PermissionCheck {

  private final @Nullable Group group;

  /**
   * @param group the group, may be null (then nobody passes)
   */
  public ViewMembersCheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    Group g = this.group;
    // A group without a name cannot be matched against group names, so it refuses everyone,
    // administrators included.
    if (memberId == null || g == null || g.getName() == null) return false;
    // Membership is read from the requester's details by group name, not from the database.
    return Access.isAdmin(details) || Access.isManager(g, details) || MemberRule.getGroupnames(details).contains(g.getName());
  }
}
