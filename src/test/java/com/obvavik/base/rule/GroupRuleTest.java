/*
 * Checks GroupRule's name and tree helpers and the checks GroupMediator makes before a create or
 * an edit. Group names are read as hyphen-separated paths. For "acme-sub-docs" the parent is
 * "acme-sub" and the top project is "acme". Every mediator here gets null as its first constructor
 * argument, so each refusal below happens without using it, and so does the successful edit. The
 * edit cases cover three things: unknown setting values are rejected, accepted settings turn into
 * single-character flags on the Group, and the boolean result of edit tells whether anything
 * changed.
 */
package com.obvavik.base.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.FoundationException;
import com.obvavik.db.model.Group;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Group names, the project tree and the checks made before a group is created or edited.
 */
final class GroupRuleTest {

  @Test
  void validGroupNames() {
    assertTrue(GroupRule.isValidGroupName("acme"));
    assertTrue(GroupRule.isValidGroupName("acme-docs_2"));
    // Sixty characters is the longest accepted length; the refused cases below include sixty-one.
    assertTrue(GroupRule.isValidGroupName("a".repeat(60)));
  }

  @Test
  void invalidGroupNamesAreRefused() {
    // Refused cases: empty, uppercase, a leading or trailing hyphen, a doubled hyphen, a space, a
    // slash, a non-ASCII letter and sixty-one characters. Each name is also the assertion message,
    // so a failure shows which one was accepted.
    for (String name : new String[] {"", "Acme", "acme-", "-acme", "acme--docs", "acme docs", "acme/docs", "acm\u00e9",
        "a".repeat(61)}) {
      assertFalse(GroupRule.isValidGroupName(name), name);
    }
    // A null name is refused with false rather than an exception.
    assertFalse(GroupRule.isValidGroupName(null));
  }

  @Test
  void projectTree() {
    // The expected parent drops the last hyphen-separated part, and a name with no hyphen has no
    // parent.
    assertEquals("acme-sub", GroupRule.getParentProjectName("acme-sub-docs"));
    assertNull(GroupRule.getParentProjectName("acme"));
    Group g = new Group();
    g.setName("acme-sub-docs");
    assertEquals("acme", GroupRule.getTopProjectName(g));
    // "acmex" starts with "acme" but is dropped along with "other", so membership in the project
    // is not a bare string-prefix test.
    assertEquals(List.of("acme", "acme-docs"), GroupRule.removeNonProjectGroupNames(List.of("acme", "acme-docs", "acmex", "other"), "acme"));
  }

  @Test
  void projectArchivedAndTemplateFromFlags() {
    Group g = new Group();
    g.setName("acme-docs");
    // With no flags the template is the parent's name "acme". Once the flags are set, the group
    // counts as a project and becomes its own template.
    assertFalse(GroupRule.isProject(g));
    assertFalse(GroupRule.isArchived(g));
    assertEquals("acme", GroupRule.getTemplate(g));
    g.setFlags("pd");
    assertTrue(GroupRule.isProject(g));
    assertTrue(GroupRule.isArchived(g));
    assertEquals("acme-docs", GroupRule.getTemplate(g));
  }

  @Test
  void personalGroups() {
    // The member id is placed between fixed parts: 12 gives "members-12-personal".
    assertEquals("members-12-personal", GroupRule.getMemberPersonalGroupName(12L));
    assertTrue(GroupRule.isPersonalGroup("members-12-personal"));
    assertFalse(GroupRule.isPersonalGroup("acme"));
    assertTrue(GroupRule.isAdminGroup("admin"));
    assertTrue(GroupRule.isPublicGroup("public"));
  }

  @Test
  void creationRefusesBadNamesBeforeTouchingTheDatabase() {
    GroupMediator hyphen = new GroupMediator(null, "acme", "my-docs", "Docs", null, null);
    assertThrows(FoundationException.class, () -> hyphen.create(true, true));
    GroupMediator upper = new GroupMediator(null, "acme", "Docs", "Docs", null, null);
    assertThrows(FoundationException.class, () -> upper.create(true, true));
    // A sixty-character short name under the parent "acme" is refused, even though a
    // sixty-character whole name is valid above.
    GroupMediator tooLong = new GroupMediator(null, "acme", "d".repeat(60), "Docs", null, null);
    assertThrows(FoundationException.class, () -> tooLong.create(true, true));
  }

  @Test
  void topProjectsNeedAnAdministratorAndAFreeName() {
    GroupMediator project = new GroupMediator(null, null, "acme", "Acme", null, null);
    project.setProject(true);
    // A top project, with a null parent, is refused when the first create argument is false, and
    // the message mentions administrators.
    FoundationException ex = assertThrows(FoundationException.class, () -> project.create(false, true));
    assertTrue(ex.getMessage().contains("administrators"));
    GroupMediator reserved = new GroupMediator(null, null, "admin", "Admins", null, null);
    reserved.setProject(true);
    assertThrows(FoundationException.class, () -> reserved.create(true, false));
    // Without a parent and without setProject(true), creation is refused.
    GroupMediator orphan = new GroupMediator(null, null, "docs", "Docs", null, null);
    assertThrows(FoundationException.class, () -> orphan.create(true, false));
  }

  @Test
  void editRefusesInvalidSettings() {
    Group g = new Group();
    g.setName("acme-docs");
    // Each mediator carries one bad value, so each assertThrows pins down one check.
    GroupMediator access = new GroupMediator(null);
    access.setAccess("everyone");
    assertThrows(FoundationException.class, () -> access.edit(g, true, true, false));
    GroupMediator notify = new GroupMediator(null);
    // "hourly" is also unknown to Notification.forType in MembershipTest.
    notify.setDefaultnotify("hourly");
    assertThrows(FoundationException.class, () -> notify.edit(g, true, true, false));
    GroupMediator url = new GroupMediator(null);
    url.setRelatedurl("not a url");
    assertThrows(FoundationException.class, () -> url.edit(g, true, true, false));
  }

  @Test
  void editAppliesSettingsAsFlags() throws Exception {
    Group g = new Group();
    g.setName("acme-docs");
    GroupMediator m = new GroupMediator(null);
    m.setTitle("Docs");
    m.setRegistration("confirm");
    m.setDefaultrole("contributor");
    m.setDefaultnotify("weekly");
    m.setModeration("all");
    m.setEditURLs(true);
    // edit returns true because the title and flags change.
    assertTrue(m.edit(g, true, true, false));
    assertEquals("Docs", g.getTitle());
    // The registration, role, notify and URL-editing settings come out as flags on the group.
    // Moderation "all" makes moderationRequired true.
    assertTrue(g.hasFlag('c') && g.hasFlag('t') && g.hasFlag('u'));
    assertTrue(GroupRule.moderationRequired(g));
    // Notification.forFlags reads the weekly choice back from the flag string alone.
    assertEquals(Notification.WEEKLY, Notification.forFlags(g.getFlags()));
    GroupMediator again = new GroupMediator(null);
    again.setTitle("Docs");
    // Setting only the same title again changes nothing, so edit returns false.
    assertFalse(again.edit(g, true, true, false));
  }
}
