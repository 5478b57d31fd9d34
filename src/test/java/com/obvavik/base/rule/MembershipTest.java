/*
 * Checks how memberships are read from editor flag strings, through UserDetails built from a map
 * of group name to flags. One MemberForGroup goes through the flags "", "c", MANAGER_FLAGS and
 * "d". After each change a new UserDetails is built, because Map.of keeps the String value passed
 * at that moment and later setEditorFlags calls do not reach it. Further cases cover
 * administrators, project managers, merging sub-group memberships and the lookups in Notification,
 * SubGroupRole and Notify.
 */
package com.obvavik.base.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Memberships: added, role changed, removed; roles read from the editor flags.
 */
final class MembershipTest {

  /**
   * Only the name is set; the rules under test here read nothing else from the Group.
   */
  private static Group group(String name) {
    Group g = new Group();
    g.setName(name);
    return g;
  }

  /**
   * Links one member to one group with the given editor flags.
   */
  private static MemberForGroup membership(Member m, Group g, String flags) {
    MemberForGroup mfg = new MemberForGroup();
    mfg.setMember(m);
    mfg.setGroup(g);
    mfg.setEditorFlags(flags);
    return mfg;
  }

  @Test
  void membershipAddedRoleChangedRemoved() {
    Group docs = group("acme-docs");
    Member m = new Member();
    m.setUsername("jo");
    MemberForGroup mfg = membership(m, docs, "");
    // Empty flags still count as membership, but they do not make the member a contributor.
    UserDetails reviewer = new UserDetails(Map.of("acme-docs", mfg.getEditorFlags()));
    assertTrue(MemberRule.getGroupnames(reviewer).contains("acme-docs"));
    assertFalse(MemberRule.isContributorForGroup(reviewer, "acme-docs"));

    mfg.setEditorFlags("c");
    UserDetails contributor = new UserDetails(Map.of("acme-docs", mfg.getEditorFlags()));
    assertTrue(MemberRule.isContributorForGroup(contributor, "acme-docs"));
    assertFalse(MemberRule.isManagerForGroup(contributor, "acme-docs"));

    // MANAGER_FLAGS gives manager rights and puts the group in getManagerGroupnames.
    mfg.setEditorFlags(MemberRule.MANAGER_FLAGS);
    UserDetails manager = new UserDetails(Map.of("acme-docs", mfg.getEditorFlags()));
    assertTrue(MemberRule.isManagerForGroup(manager, "acme-docs"));
    assertEquals(List.of("acme-docs"), MemberRule.getManagerGroupnames(manager));

    assertFalse(MemberForGroupRule.isDeletedMember(mfg));
    // "d" alone marks the membership deleted. The UserDetails built from it gives no contributor
    // rights and no group names.
    mfg.setEditorFlags("d");
    assertTrue(MemberForGroupRule.isDeletedMember(mfg));
    UserDetails removed = new UserDetails(Map.of("acme-docs", mfg.getEditorFlags()));
    assertFalse(MemberRule.isContributorForGroup(removed, "acme-docs"));
    assertTrue(MemberRule.getGroupnames(removed).isEmpty());
  }

  @Test
  void invitationsAreNotActiveMemberships() {
    // With "n" added, "dn" is not a deleted member, and "cdn" still gives no contributor rights.
    // This matches the test name's reading of these flags as an invitation.
    MemberForGroup invited = membership(new Member(), group("acme"), "dn");
    assertFalse(MemberForGroupRule.isDeletedMember(invited));
    assertFalse(MemberRule.isContributorForGroup(new UserDetails(Map.of("acme", "cdn")), "acme"));
  }

  @Test
  void administratorsAndProjectManagers() {
    // Being an administrator depends on the "admin" entry: empty flags pass and "d" revokes.
    // Manager flags on another group do not count.
    assertTrue(MemberRule.isAdministrator(Map.of("admin", "")));
    assertFalse(MemberRule.isAdministrator(Map.of("admin", "d")));
    assertFalse(MemberRule.isAdministrator(Map.of("acme", "cg")));
    // Manager flags on "acme" make a project manager of "acme-sub", but not the reverse.
    assertTrue(MemberRule.isProjectManager("acme-sub", Map.of("acme", "cg")));
    assertFalse(MemberRule.isProjectManager("acme", Map.of("acme-sub", "cg")));
    // An administrator is a contributor even for a group missing from the map.
    assertTrue(MemberRule.isContributorForGroup(new UserDetails(Map.of("admin", "")), "other"));
  }

  @Test
  void groupMembershipsMergeSubgroups() {
    Group docs = group("acme-docs");
    Group team = group("acme-team");
    GroupForGroup link = new GroupForGroup();
    link.setGroup(docs);
    link.setMemberGroup(team);
    Member direct = new Member();
    Member viaTeam = new Member();
    // The link makes "acme-team" a member group of "acme-docs". The direct member appears in both
    // groups, the other member only in the team. The expected result has two entries: the direct
    // member first, with the team listed as a sub-group, then the team-only member marked as a
    // sub-group member of "acme-docs".
    List<Membership> memberships = MemberForGroupRule.getGroupMemberships(List.of(link),
        List.of(membership(direct, docs, "c"), membership(viaTeam, team, ""), membership(direct, team, "")));
    assertEquals(2, memberships.size());
    Membership first = memberships.get(0);
    assertSame(direct, first.getMember());
    assertFalse(first.isSubGroupMember());
    assertEquals("acme-team", first.getSubgroupsAsString());
    Membership second = memberships.get(1);
    assertTrue(second.isSubGroupMember());
    assertSame(docs, second.getGroup());
  }

  @Test
  void notificationsAndRoles() {
    assertEquals(Notification.DAILY, Notification.forType("daily"));
    // forType gives null for an unknown name, while forFlags falls back to NONE when no flag
    // matches.
    assertNull(Notification.forType("hourly"));
    assertEquals(Notification.IMMEDIATE, Notification.forFlags("pc"));
    assertEquals(Notification.NONE, Notification.forFlags("x"));
    assertEquals("cg", SubGroupRole.forAttribute("manager").groupForGroupFlags());
    assertNull(SubGroupRole.forAttribute("boss"));
    // fromString ignores case ("Announce") and returns UNKNOWN instead of null for an unknown
    // word.
    assertEquals(Notify.ANNOUNCE, Notify.fromString("Announce"));
    assertEquals(Notify.UNKNOWN, Notify.fromString("loud"));
  }
}
