package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;

/**
 * Acting on a member's data: the member themselves, while their account is not disabled, or an
 * administrator. When given another check, the requester must pass it as well.
 */
public final class ViewMemberCheck extends PermissionCheck {

  private final @Nullable Member member;

  /**
   * Runs only after the member test passes, with the same permissions, so it can record grants
   * only on that path.
   */
  private final @Nullable PermissionCheck and;

  /**
   * @param member the member, may be null (then only administrators pass)
   */
  public ViewMemberCheck(@Nullable Member member) {
    this(member, null);
  }

  /**
   * @param member the member, may be null (then only administrators pass)
   * @param and    another check the requester must pass, may be null
   */
  public ViewMemberCheck(@Nullable Member member, @Nullable PermissionCheck and) {
    this.member = member;
    this.and = and;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    // The member test comes first: the extra check is never run for a requester refused here.
    if (!canView(this.member, memberId, details, db)) return false;
    PermissionCheck other = this.and;
    return other == null || other.check(memberId, details, db, perm);
  }

  /**
   * @param member   the member
   * @param memberId the requester's ID
   * @param details  the requester's memberships
   * @param db       the database
   *
   * @return whether the requester may act on the member's data
   *
   * @throws DatabaseException if the requester cannot be read
   */
  static boolean canView(@Nullable Member member, @Nullable Long memberId, UserDetails details, Database db)
      throws DatabaseException {
    if (memberId == null) return false;
    // an administrator may look: the generator answers for a missing member
    if (member == null) return Access.isAdmin(details);
    // A member acting on their own data is judged only by being active. An administrator's own
    // inactive record refuses them, with no fall-back to the administrator flag.
    if (memberId.equals(member.getId())) return Access.isActiveMember(db, memberId);
    // For anyone else's data, only the administrator flag decides.
    return Access.isAdmin(details);
  }
}
