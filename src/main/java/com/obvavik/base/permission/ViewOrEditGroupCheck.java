package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

/**
 * Seeing or changing a group: anyone who passes {@link ViewGroupCheck} or
 * {@link EditGroupCheck}.
 */
public final class ViewOrEditGroupCheck extends PermissionCheck {

  private final @Nullable Group group;

  /**
   * @param group the group, may be null (then nobody passes)
   */
  public ViewOrEditGroupCheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    Group g = this.group;
    // The view route also lets anonymous requesters pass. The edit route, unlike EditGroupCheck,
    // records no right to edit every link.
    return Access.canViewGroup(g, details) || memberId != null && Access.canEditGroup(g, details);
  }
}
