/*
 * Runs permission checks against UserDetails built from maps of group names to role strings, with
 * a null database, and asserts who passes. Each check method takes a member ID, the details, a
 * database and a Permissions object that it may fill in. A null member ID makes every
 * administrator-only check fail, even with the admin role. Group flags are given as plain strings,
 * and the cases below show what "a", "d", "h" and "dh" allow.
 */
package com.obvavik.base.permission;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

/**
 * The checks that decide from roles in groups alone, allowing and refusing.
 */
class PermissionChecksTest {

  private static final Long ID = 7L;

  /**
   * Membership of the group named admin, with an empty role string, is what passes the
   * administrator-only checks below.
   */
  private static final UserDetails ADMIN = new UserDetails(Map.of("admin", ""));

  private static final UserDetails NOBODY = new UserDetails(Map.of());

  /** Manages the project "acme", member of "acme-docs", deregistered from "acme-old". */
  private static final UserDetails MANAGER = new UserDetails(Map.of("acme", "cg", "acme-docs", "", "acme-old", "d"));

  /** Member of "acme-docs" only. */
  private static final UserDetails MEMBER = new UserDetails(Map.of("acme-docs", ""));

  @SuppressWarnings("null")
  private static boolean passes(PermissionCheck check, @Nullable Long memberId, UserDetails details) throws Exception {
    // Each call gets a new Permissions object, so nothing set by one check carries over to the
    // next assertion.
    return check.check(memberId, details, (Database) null, new Permissions());
  }

  private static Group group(String name, @Nullable String flags) {
    Group group = new Group();
    group.setName(name);
    group.setFlags(flags);
    return group;
  }

  @Test
  void administratorsOnly() throws Exception {
    // Five checks that only an administrator with a member ID passes, and that the project manager
    // fails.
    for (PermissionCheck check : new PermissionCheck[] {new DevelopCheck(), new ManageAccountCheck(),
        new DeleteMemberCheck(), new CreateProjectCheck(), new AdminSystemCheck()}) {
      assertTrue(passes(check, ID, ADMIN), check.getClass().getSimpleName());
      assertFalse(passes(check, ID, MANAGER), check.getClass().getSimpleName());
      assertFalse(passes(check, null, ADMIN), check.getClass().getSimpleName());
    }
  }

  @Test
  void viewGroup() throws Exception {
    Group docs = group("acme-docs", null);
    assertTrue(passes(new ViewGroupCheck(docs), ID, MEMBER));
    assertTrue(passes(new ViewGroupCheck(docs), ID, ADMIN));
    assertFalse(passes(new ViewGroupCheck(docs), ID, NOBODY));
    assertFalse(passes(new ViewGroupCheck(docs), null, NOBODY));
    // the manager of the project sees its groups
    assertTrue(passes(new ViewGroupCheck(group("acme-other", null)), ID, MANAGER));
    // public access
    assertTrue(passes(new ViewGroupCheck(group("acme-open", "a")), null, NOBODY));
    // A null group fails even for an administrator.
    assertFalse(passes(new ViewGroupCheck(null), ID, ADMIN));
  }

  @Test
  void editAndArchiveGroup() throws Exception {
    Group docs = group("acme-docs", null);
    assertTrue(passes(new EditGroupCheck(docs), ID, MANAGER));
    assertTrue(passes(new EditGroupCheck(docs), ID, ADMIN));
    assertFalse(passes(new EditGroupCheck(docs), ID, MEMBER));
    assertFalse(passes(new EditGroupCheck(group("other-docs", null)), ID, MANAGER));
    assertTrue(passes(new ArchiveGroupCheck(docs), ID, MANAGER));
    assertFalse(passes(new ArchiveGroupCheck(docs), ID, MEMBER));
    // A plain member fails the edit check but passes view-or-edit through membership.
    assertTrue(passes(new ViewOrEditGroupCheck(docs), ID, MEMBER));
    assertFalse(passes(new ViewOrEditGroupCheck(docs), ID, NOBODY));
  }

  @Test
  void deleteGroup() throws Exception {
    assertTrue(passes(new DeleteGroupCheck(group("acme-docs", null)), ID, ADMIN));
    assertFalse(passes(new DeleteGroupCheck(group("acme-docs", null)), ID, MANAGER));
    // The group named admin cannot be deleted, even by an administrator.
    assertFalse(passes(new DeleteGroupCheck(group("admin", null)), ID, ADMIN));
  }

  @Test
  void editDocumentsOfGroup() throws Exception {
    assertTrue(passes(new EditURICheck(group("acme-docs", null)), ID, MANAGER));
    // Without a member ID, the manager's roles give no edit right.
    assertFalse(passes(new EditURICheck(group("acme-docs", null)), null, MANAGER));
    // a deregistered membership gives no rights
    assertFalse(passes(new EditURICheck(group("beta-old", null)), ID, new UserDetails(Map.of("beta-old", "d"))));
    // Membership of acme-docs gives nothing on beta-docs.
    assertFalse(passes(new EditURICheck(group("beta-docs", null)), ID, MEMBER));
    // an archived group is read only, except for administrators
    assertFalse(passes(new EditURICheck(group("acme-docs", "d")), ID, MEMBER));
    assertTrue(passes(new EditURICheck(group("acme-docs", "d")), ID, ADMIN));
  }

  @Test
  void comments() throws Exception {
    Group docs = group("acme-docs", null);
    Permissions perm = new Permissions();
    // Besides passing, the manager's check sets the edit-all-xlinks permission on the Permissions
    // object passed in.
    assertTrue(new AddXLinksCheck(docs).check(ID, MANAGER, nullDatabase(), perm));
    assertTrue(perm.getEditAllXLinks());
    assertTrue(passes(new AddXLinksCheck(docs), ID, MEMBER));
    assertFalse(passes(new AddXLinksCheck(docs), ID, NOBODY));
    assertFalse(passes(new AddXLinksCheck(docs), null, NOBODY));
    // With flag "h", a caller with no member ID and no roles may add xlinks.
    assertTrue(passes(new AddXLinksCheck(group("acme-open", "h")), null, NOBODY));
    // With flags "dh", even a member of the group is refused.
    assertFalse(passes(new AddXLinksCheck(group("acme-docs", "dh")), ID, MEMBER));
  }

  @Test
  void memberChecks() throws Exception {
    Member other = new Member();
    // an administrator passes for a missing member, which the generator answers with 404
    assertTrue(passes(new ViewMemberCheck(null), ID, ADMIN));
    // A non-administrator fails for a missing member.
    assertFalse(passes(new ViewMemberCheck(null), ID, MEMBER));
    // Another member's details are refused to a plain member.
    assertFalse(passes(new ViewMemberCheck(other), ID, MEMBER));
    assertTrue(passes(new ViewMemberCheck(other), ID, ADMIN));
    // The extra check is combined with the administrator rule: NoCheck leaves the administrator
    // passing, and ForbiddenCheck makes them fail.
    assertTrue(passes(new ViewMemberCheck(other, new NoCheck()), ID, ADMIN));
    assertFalse(passes(new ViewMemberCheck(other, new ForbiddenCheck()), ID, ADMIN));
    // Viewing a group's members needs membership of that group, so details with no roles fail.
    assertFalse(passes(new ViewMembersCheck(group("acme-docs", null)), ID, NOBODY));
    assertTrue(passes(new ViewMembersCheck(group("acme-docs", null)), ID, MEMBER));
  }

  @SuppressWarnings("null")
  private static Database nullDatabase() {
    return (Database) null;
  }
}
