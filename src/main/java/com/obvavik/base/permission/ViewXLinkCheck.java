package com.obvavik.base.permission;

import java.util.List;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.XLink;

/**
 * Seeing a link (a comment, task or edit): its author, administrators, and those who may see one
 * of its groups; a link for its author only is seen by its author and the managers of its groups.
 */
public final class ViewXLinkCheck extends PermissionCheck {

  private final @Nullable XLink xlink;

  /**
   * @param xlink the link, may be null (then nobody passes)
   */
  public ViewXLinkCheck(@Nullable XLink xlink) {
    this.xlink = xlink;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    XLink xl = this.xlink;
    // No null member ID test here: anonymous requesters can pass through group visibility below.
    if (xl == null) return false;
    // Authorship is tested first, so a link for its author only always reaches its author.
    if (Access.isAuthor(xl, memberId)) return true;
    List<Group> groups = XLinkRule.getGroups(xl);
    // Managers pass before the author-only test, so they see such links too.
    if (Access.managesAny(groups, details)) return true;
    // Links for their author only stop here. Group visibility never opens them.
    if (xl.isAuthorOnly()) return false;
    for (Group g : groups) {
      if (Access.canViewGroup(g, details)) return true;
    }
    return false;
  }
}
