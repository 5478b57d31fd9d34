package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * Adding external URLs: any signed-in member who belongs to a group, or who may edit all
 * URLs.
 */
public final class AddURLsCheck extends PermissionCheck {

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    // Anonymous requests are refused before any group or URL-wide right is looked at.
    if (memberId == null) return false;
    // Membership of any one group is enough; which group it is does not matter.
    return !MemberRule.getGroupnames(details).isEmpty() || Access.canEditAllURLs(db, details);
  }
}
