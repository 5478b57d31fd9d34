package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

/**
 * Registering oneself to a group, while it is not archived: a signed-in member who may see the
 * group, or to whom its visibility shows it (public, or a member of the group that sees it).
 */
public final class RegisterForGroupCheck extends PermissionCheck {

  private final @Nullable Group group;

  /**
   * @param group the group, may be null (then nobody passes)
   */
  public RegisterForGroupCheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    Group g = this.group;
    // An archived group refuses everyone, administrators included.
    if (memberId == null || g == null || GroupRule.isArchived(g)) return false;
    // Seeing the group lets the member register, whatever its visibility says.
    if (Access.isAdmin(details) || Access.canViewGroup(g, details)) return true;
    String visibility = g.getControlGroupName();
    // The && binds tighter than ||: a public visibility passes alone, and otherwise the
    // requester's flags must hold the visibility name as a key.
    return GroupRule.isPublicGroup(visibility) || visibility != null && details.flags().containsKey(visibility);
  }
}
