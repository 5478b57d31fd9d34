package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The rules of memberships: direct and through subgroups.
 */
public final class MemberForGroupRule {

  /** Sorts memberships by member surname, first name then username, ignoring case. */
  public static final Comparator<Membership> SORT_MEMBERSHIP_BY_MEMBER_NAME = Comparator.comparing(
      (Membership m) -> sortName(m.getMember()), String.CASE_INSENSITIVE_ORDER);

  private MemberForGroupRule() {
  }

  /**
   * A null member sorts as the empty string, so before any named member. A missing surname leaves
   * a leading space, as in " Ann al", which also sorts early.
   */
  private static String sortName(@Nullable Member m) {
    if (m == null) return "";
    // Surname "Lee", first name "Ann" and username "al" give "Lee Ann al".
    return (m.getSurname() == null ? "" : m.getSurname()) + ' ' + (m.getFirstName() == null ? "" : m.getFirstName())
        + ' ' + m.getUsername();
  }

  /**
   * @param mfg a membership record
   * @return whether the member left or was removed from the group (flags "d" without a pending invitation)
   */
  public static boolean isDeletedMember(MemberForGroup mfg) {
    String flags = mfg.getEditorFlags();
    // A record flagged 'd' together with 'n', 's' or 'm' is not counted as deleted.
    return flags != null && flags.indexOf('d') >= 0 && flags.indexOf('n') < 0 && flags.indexOf('s') < 0 && flags.indexOf('m') < 0;
  }

  /**
   * The memberships of a group: one per member, direct or through the subgroups.
   *
   * @param subgroups the subgroups of the group, null when the records are all direct
   * @param mfgs      the membership records of the group and of its subgroups, by member
   * @return the memberships
   */
  public static List<Membership> getGroupMemberships(@Nullable Collection<GroupForGroup> subgroups, List<MemberForGroup> mfgs) {
    // Keyed by the subgroup itself, so a record's group tells whether the membership is direct or
    // through a subgroup.
    Map<Group, GroupForGroup> bySubgroup = new LinkedHashMap<>();
    if (subgroups != null) {
      for (GroupForGroup gfg : subgroups) {
        if (gfg.getMemberGroup() != null) bySubgroup.put(gfg.getMemberGroup(), gfg);
      }
    }
    Map<Member, Membership> byMember = new LinkedHashMap<>();
    // direct memberships first
    for (MemberForGroup mfg : mfgs) {
      // putIfAbsent keeps the first record when a member has several.
      if (mfg.getMember() == null || bySubgroup.containsKey(mfg.getGroup())) continue;
      byMember.putIfAbsent(mfg.getMember(), new Membership(mfg));
    }
    // This runs as a second pass, so a member already direct keeps the direct record and only
    // gains the subgroups listed.
    for (MemberForGroup mfg : mfgs) {
      GroupForGroup gfg = bySubgroup.get(mfg.getGroup());
      if (mfg.getMember() == null || gfg == null) continue;
      // A member found through subgroups only gets a non-direct membership of the parent group,
      // built on the first subgroup record met.
      Membership m = byMember.computeIfAbsent(mfg.getMember(), k -> new Membership(mfg, gfg.getGroup(), false));
      m.addSubgroup(gfg);
    }
    // Direct members come first in record order, then members found through subgroups only.
    return new ArrayList<>(byMember.values());
  }

  /**
   * The memberships of a member: the groups the member belongs to and, with subgroups, the
   * groups that these are subgroups of.
   *
   * @param mfgs      the membership records of the member
   * @param subgroups whether to add the memberships through subgroups
   * @param db        the database
   * @return the memberships
   * @throws QueryFailedException if a query fails
   */
  public static List<Membership> getMemberMemberships(Collection<MemberForGroup> mfgs, boolean subgroups, Database db)
      throws QueryFailedException {
    Map<Group, Membership> byGroup = new LinkedHashMap<>();
    for (MemberForGroup mfg : mfgs) {
      if (mfg.getGroup() != null) byGroup.putIfAbsent(mfg.getGroup(), new Membership(mfg));
    }
    if (subgroups) {
      for (MemberForGroup mfg : mfgs) {
        Group g = mfg.getGroup();
        if (g == null) continue;
        // This makes one query per record, and only the immediate parents of each group are added.
        for (GroupForGroup gfg : DatabaseQuery.getGroupForGroupsBySubGroup(db, g.getId())) {
          Group parent = gfg.getGroup();
          if (parent == null) continue;
          Membership m = byGroup.computeIfAbsent(parent, k -> new Membership(mfg, parent, false));
          // A direct membership of the parent does not list the subgroup, unlike in
          // getGroupMemberships.
          if (m.isSubGroupMember()) m.addSubgroup(gfg);
        }
      }
    }
    return new ArrayList<>(byGroup.values());
  }

  /**
   * @param group     a group
   * @param member    a member
   * @param subgroups whether to look at the subgroups of the group too
   * @param deleted   whether a deleted membership counts
   * @param db        the database
   * @return the membership of the member in the group, null if none
   * @throws QueryFailedException if a query fails
   */
  public static @Nullable Membership getMembership(Group group, Member member, boolean subgroups, boolean deleted, Database db)
      throws QueryFailedException {
    MemberForGroup direct = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), member.getId());
    // With deleted false, a deleted direct record counts as no record.
    if (direct != null && !deleted && isDeletedMember(direct)) direct = null;
    Membership membership = direct == null ? null : new Membership(direct);
    if (subgroups) {
      for (GroupForGroup gfg : group.getMemberGroups()) {
        Group sg = gfg.getMemberGroup();
        if (sg == null) continue;
        MemberForGroup sub = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, sg.getId(), member.getId());
        // This reads as (!deleted && isDeletedMember(sub)), checked after the null test.
        if (sub == null || !deleted && isDeletedMember(sub)) continue;
        if (membership == null) membership = new Membership(sub, group, false);
        // A direct membership also collects the subgroups the member belongs to.
        membership.addSubgroup(gfg);
      }
    }
    return membership;
  }
}
