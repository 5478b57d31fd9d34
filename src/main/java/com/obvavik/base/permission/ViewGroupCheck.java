package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

/**
 * Seeing a group and what it holds: its members, the managers of its projects and
 * administrators; everyone for the public group or a group whose access is public.
 */
public final class ViewGroupCheck extends PermissionCheck {

  private final @Nullable Group group;

  /**
   * @param group the group, may be null (then nobody passes)
   */
  public ViewGroupCheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    Group g = this.group;
    // The member ID is not tested, so an anonymous requester can pass whenever canViewGroup
    // accepts their default details.
    return Access.canViewGroup(g, details);
  }
}
