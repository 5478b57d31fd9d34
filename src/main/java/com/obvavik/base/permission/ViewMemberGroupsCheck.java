package com.obvavik.base.permission;

import java.util.List;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;

/**
 * Seeing the groups of a member: anyone who passes {@link ViewMemberCheck}, and the managers of a
 * group the member belongs to.
 */
public final class ViewMemberGroupsCheck extends PermissionCheck {

  private final @Nullable Member member;

  /**
   * @param member the member, may be null (then only administrators pass)
   */
  public ViewMemberGroupsCheck(@Nullable Member member) {
    this.member = member;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    Member m = this.member;
    // Whoever passes the member test passes here. The manager route below is tried only otherwise.
    if (ViewMemberCheck.canView(m, memberId, details, db)) return true;
    // The manager route needs a stored member and a signed-in requester.
    if (m == null || m.getId() == null || memberId == null) return false;
    List<String> managed = MemberRule.getManagerGroupnames(details);
    // Loading the member's details is skipped when the requester manages no group.
    if (managed.isEmpty()) return false;
    // The member's flag keys name their groups. Sharing one with the requester's managed groups is
    // enough.
    for (String group : new UserDetailsManager().get(db, m.getId()).flags().keySet()) {
      if (managed.contains(group)) return true;
    }
    return false;
  }
}
