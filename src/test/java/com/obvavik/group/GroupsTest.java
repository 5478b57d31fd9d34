/*
 * Tests group and project administration through the service servlet against a shared TestServer.
 * The public static helpers are also meant for other tests: ok accepts any status below 300,
 * project creates a project and its groups, and await polls a call until its body contains a text,
 * for renames and archives that run on background threads. Tests assert on status codes and on
 * substrings of XML or JSON bodies. The licence test changes global settings in this JVM and
 * restores them in a finally block.
 */
package com.obvavik.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * groups and projects, through the service servlet.
 */
public class GroupsTest {

  private final TestServer server = TestServer.get();

  /**
   * Any status below 300 passes, so 202 for background work counts too; a failure message carries
   * the status and the body, and the response is returned so calls can be chained.
   */
  public static HttpResponse<String> ok(HttpResponse<String> res) {
    assertTrue(res.statusCode() < 300, res.statusCode() + " " + res.body());
    return res;
  }

  /** Creates a project and groups in it, as the administrator. */
  public static void project(TestServer server, String project, String... groups) {
    // The first call creates the project itself; each group is then created in it and named
    // project-shortname, e.g. project rnm with group one gives rnm-one.
    ok(server.admin("POST", "/members/admin/create-group.xml", "project", "true", "shortname", project, "description", "Project " + project));
    for (String g : groups)
      ok(server.admin("POST", "/members/admin/create-group.xml", "projectname", project, "shortname", g, "description", "Group " + g));
  }

  /** Waits until the response of the call contains the text. */
  static String await(java.util.function.Supplier<HttpResponse<String>> call, String text) throws InterruptedException {
    String body = "";
    // Up to 100 polls 100 ms apart, about ten seconds; each poll must itself pass ok.
    for (int i = 0; i < 100; i++) {
      body = ok(call.get()).body();
      if (body.contains(text)) return body;
      Thread.sleep(100);
    }
    // The last body is returned even when the text never appeared, so the caller's assertion fails
    // with that body in its message.
    return body;
  }

  @Test
  void createEditAndList() {
    project(this.server, "acme");
    // A group made with a projectname gets the combined name acme-docs, and property.* parameters
    // become group properties.
    HttpResponse<String> res = ok(this.server.admin("POST", "/members/admin/create-group.xml", "projectname", "acme",
        "shortname", "docs", "description", "Acme documents", "title", "Docs", "property.colour", "blue"));
    assertTrue(res.body().contains("name=\"acme-docs\""), res.body());
    ok(this.server.admin("POST", "/members/admin/create-group.xml", "projectname", "acme", "shortname", "team", "description", "Acme team"));

    // Editing sets a new title and property while keeping the colour property set at creation, so
    // properties are merged rather than replaced.
    res = ok(this.server.admin("POST", "/members/admin/groups/acme-docs/edit-group.xml", "title", "Documents", "property.size", "big"));
    assertTrue(res.body().contains("title=\"Documents\"") && res.body().contains("<property name=\"size\" value=\"big\"/>")
        && res.body().contains("<property name=\"colour\" value=\"blue\"/>"), res.body());
    // defaultproperty.colour=true drops colour, leaving size; the .json variant returns the same
    // group as JSON.
    res = ok(this.server.admin("POST", "/members/admin/groups/acme-docs/edit-group.json", "defaultproperty.colour", "true"));
    assertTrue(res.body().contains("\"title\":\"Documents\"") && res.body().contains("size") && !res.body().contains("colour"), res.body());

    // At the top level only projects are listed, not their groups.
    res = ok(this.server.admin("GET", "/members/admin/list-projects.xml"));
    assertTrue(res.body().contains("name=\"acme\"") && !res.body().contains("acme-docs"), res.body());
    res = ok(this.server.admin("GET", "/members/admin/groups/acme/list-projects.xml"));
    assertTrue(res.body().contains("name=\"acme-docs\"") && res.body().contains("name=\"acme-team\""), res.body());
    // The tree form nests each group inside its project element.
    res = ok(this.server.admin("GET", "/members/admin/list-projects-as-tree.xml"));
    assertTrue(res.body().contains("<project id=\"") && res.body().contains("name=\"acme-team\"/></project>"), res.body());
    // The prefix doc matches the Documents title of acme-docs but not acme-team.
    res = ok(this.server.admin("GET", "/members/admin/find-projects.xml", "titleprefix", "doc"));
    assertTrue(res.body().contains("name=\"acme-docs\"") && !res.body().contains("acme-team"), res.body());
    // the whole server, for those who may create projects
    res = ok(this.server.admin("GET", "/members/admin/groups/acme/list-projects.xml", "for", "server", "pagesize", "1"));
    assertTrue(res.body().contains("limitreached=\"true\"") && res.body().contains("name=\"acme-docs\"") && !res.body().contains("acme-team"), res.body());
    res = ok(this.server.admin("GET", "/members/admin/groups/acme/list-projects-as-tree.xml", "for", "server"));
    assertTrue(res.body().startsWith("<project id=\"") && res.body().contains("name=\"acme-docs\"") && res.body().contains("name=\"acme-team\""), res.body());
    // A name prefix matches the project and its groups, whose names start with the project name.
    res = ok(this.server.admin("GET", "/members/admin/find-projects.xml", "for", "server", "nameprefix", "acme"));
    assertTrue(res.body().contains("name=\"acme\"") && res.body().contains("name=\"acme-team\""), res.body());

    // a reviewer sees their own group and may not create groups in the project; a manager may
    ok(this.server.admin("POST", "/groups/acme-team/create-membership.xml", "username", "acme_rita", "email", "rita@acme.test",
        "firstname", "Rita", "surname", "Reviewer", "password", "Rita!Passw0rd#Strong", "auto-activate", "true", "welcome-email", "false"));
    // With relationship descendants the member sees only their own group.
    res = ok(this.server.call("GET", "/service/members/acme_rita/list-projects.xml", "acme_rita:Rita!Passw0rd#Strong",
        "relationship", "descendants"));
    assertTrue(res.body().contains("name=\"acme-team\"") && !res.body().contains("acme-docs"), res.body());
    // A member without a role may not create groups in the project, giving 403.
    assertEquals(403, this.server.call("POST", "/service/members/acme_rita/create-group.xml", "acme_rita:Rita!Passw0rd#Strong",
        "projectname", "acme", "shortname", "mine", "description", "Not allowed").statusCode());
    // A member of the project itself with the manager role, who may then create a group, named
    // acme-max.
    ok(this.server.admin("POST", "/groups/acme/create-membership.xml", "username", "acme_max", "email", "max@acme.test",
        "firstname", "Max", "surname", "Manager", "password", "Max!Passw0rd#Strong", "auto-activate", "true", "welcome-email", "false",
        "role", "manager"));
    res = ok(this.server.call("POST", "/service/members/acme_max/create-group.xml", "acme_max:Max!Passw0rd#Strong",
        "projectname", "acme", "shortname", "max", "description", "By the manager"));
    assertTrue(res.body().contains("name=\"acme-max\""), res.body());

    // a group must name its project
    res = this.server.admin("POST", "/members/admin/create-group.xml", "shortname", "lonely", "description", "No project");
    assertEquals(400, res.statusCode(), res.body());
    // A visibility value that is not recognised is refused with 400.
    assertEquals(400, this.server.admin("POST", "/members/admin/groups/acme-docs/edit-group.xml", "visibility", "Not A Group").statusCode());
  }

  @Test
  void licenceLimits() {
    project(this.server, "lim");
    try {
      // the settings that Setup stores, read by the server in this JVM
      Settings.set(SettingsFile.GLOBAL, "projects", "0");
      Settings.set(SettingsFile.GLOBAL, "groups", "1000");
      assertEquals(400, this.server.admin("POST", "/members/admin/create-group.xml", "project", "true", "shortname", "limp",
          "description", "Past the limit").statusCode());
      ok(this.server.admin("POST", "/members/admin/create-group.xml", "projectname", "lim", "shortname", "one", "description", "Within"));
      // Dropping the group limit to 0 then blocks the next group.
      Settings.set(SettingsFile.GLOBAL, "groups", "0");
      assertEquals(400, this.server.admin("POST", "/members/admin/create-group.xml", "projectname", "lim", "shortname", "two",
          "description", "Past the limit").statusCode());
    } finally {
      // Runs even when an assertion fails, so later tests in the same JVM are not held by the
      // limits.
      Settings.set(SettingsFile.GLOBAL, "projects", "unlimited");
      Settings.set(SettingsFile.GLOBAL, "groups", "unlimited");
    }
  }

  @Test
  void renameArchiveUnarchiveAndDelete() throws InterruptedException {
    project(this.server, "rnm", "one", "two");
    // Renaming runs on a background thread: 202 with a thread element, and await waits until the
    // listing shows the new name.
    HttpResponse<String> res = this.server.admin("POST", "/members/admin/groups/rnm-one/rename-group.xml", "name", "rnm-first");
    assertEquals(202, res.statusCode(), res.body());
    assertTrue(res.body().contains("<thread "), res.body());
    String body = await(() -> this.server.admin("GET", "/members/admin/groups/rnm/list-projects.xml"), "rnm-first");
    assertTrue(body.contains("name=\"rnm-first\"") && !body.contains("rnm-one"), body);
    // a group cannot become a project
    assertEquals(400, this.server.admin("POST", "/members/admin/groups/rnm-two/rename-group.xml", "name", "second").statusCode());

    // Archiving is also asynchronous and prefixes the name with archive-, e.g. rnm-two becomes
    // archive-rnm-two.
    res = this.server.admin("POST", "/members/admin/groups/rnm-two/archive-group.xml", "note", "done");
    assertEquals(202, res.statusCode(), res.body());
    body = await(() -> this.server.admin("GET", "/members/admin/list-projects.xml", "archived", "true", "relationship", "descendants"), "archive-rnm-two");
    assertTrue(body.contains("name=\"archive-rnm-two\""), body);
    // An already archived group cannot be archived again.
    assertEquals(400, this.server.admin("POST", "/members/admin/groups/archive-rnm-two/archive-group.xml").statusCode());

    // the project keeps its groups
    assertEquals(400, this.server.admin("DELETE", "/groups/rnm/delete-group.xml").statusCode());

    // Unarchiving removes the prefix again, bringing rnm-two back under the project.
    res = this.server.admin("POST", "/members/admin/groups/archive-rnm-two/unarchive-group.xml");
    assertEquals(202, res.statusCode(), res.body());
    body = await(() -> this.server.admin("GET", "/members/admin/groups/rnm/list-projects.xml"), "rnm-two");
    assertTrue(body.contains("name=\"rnm-two\""), body);

    // Groups are deleted before their project, since the project cannot go while it still holds
    // groups.
    ok(this.server.admin("DELETE", "/groups/rnm-first/delete-group.xml"));
    ok(this.server.admin("DELETE", "/groups/rnm-two/delete-group.xml"));
    ok(this.server.admin("DELETE", "/groups/rnm/delete-group.xml"));
    // Once deleted, the project path answers 404.
    assertEquals(404, this.server.admin("GET", "/groups/rnm/list-subgroups.xml").statusCode());
  }

  @Test
  void projectRenamedArchivedAndUnarchivedWithItsGroups() throws InterruptedException {
    project(this.server, "prj", "docs");
    // Renaming the project also renames its groups, prj-docs to prk-docs, which await watches for
    // in the tree.
    assertEquals(202, this.server.admin("POST", "/members/admin/groups/prj/rename-group.xml", "name", "prk").statusCode());
    String body = await(() -> this.server.admin("GET", "/members/admin/list-projects-as-tree.xml"), "prk-docs");
    assertTrue(body.contains("name=\"prk\"><group id=\"") && !body.contains("prj"), body);

    // Archiving the project prefixes its groups too, giving archive-prk-docs.
    assertEquals(202, this.server.admin("POST", "/members/admin/groups/prk/archive-group.xml").statusCode());
    body = await(() -> this.server.admin("GET", "/members/admin/list-projects-as-tree.xml", "archived", "true"), "archive-prk-docs");
    assertTrue(body.contains("name=\"archive-prk-docs\""), body);

    // allgroups=true unarchives the project's groups with it; completion is read from the
    // project's daily process log.
    assertEquals(202, this.server.admin("POST", "/members/admin/groups/archive-prk/unarchive-group.xml", "allgroups", "true").statusCode());
    body = await(() -> this.server.admin("GET", "/groups/prk/get-daily-process-log.xml"), "Successfully renamed group archive-prk to prk");
    assertTrue(body.contains("status=\"completed\">Successfully renamed group archive-prk to prk"), body);
    // the threads that the renamings start report too: the group is indexed again, twice
    String end = "type=\"end\" title=\"Indexing group after unarchive for prk-docs\"";
    // split with limit -1 yields one more piece than there are matches, so a length of 3 means the
    // end marker appeared twice; polls at most 100 times, 100 ms apart.
    for (int i = 0; i < 100 && body.split(end, -1).length < 3; i++) {
      Thread.sleep(100);
      body = ok(this.server.admin("GET", "/groups/prk-docs/get-daily-process-log.xml")).body();
    }
    // Exactly two indexing runs must have ended, neither failed, and the group holds no documents
    // or comments.
    assertEquals(3, body.split(end, -1).length, body);
    assertFalse(body.contains("status=\"failed\""), body);
    assertTrue(body.contains("Indexed 0 documents and 0 comments of group prk-docs"), body);
  }

  @Test
  void moderatorDetailsAndVisibleGroups() {
    project(this.server, "vis", "open", "closed");
    // Only vis-open is made public; vis-closed keeps its default visibility.
    ok(this.server.admin("POST", "/members/admin/groups/vis-open/edit-group.xml", "visibility", "public"));
    // The moderator of vis-closed, later used for the visible-groups call and the member details.
    ok(this.server.admin("POST", "/groups/vis-closed/create-membership.xml", "username", "vis_jo", "email", "jo@vis.test",
        "firstname", "Jo", "surname", "Vis", "password", "Jo!Passw0rd#Strong", "auto-activate", "true", "welcome-email", "false",
        "role", "moderator"));
    HttpResponse<String> res = ok(this.server.admin("GET", "/groups/vis-closed/get-group-moderator.xml"));
    assertTrue(res.body().contains("vis_jo"), res.body());
    // A group with no moderator answers no-moderator rather than an error.
    res = ok(this.server.admin("GET", "/groups/vis-open/get-group-moderator.xml"));
    assertTrue(res.body().contains("<no-moderator/>"), res.body());

    // The visible groups include the public vis-open and, as asserted, not vis-closed.
    res = ok(this.server.call("GET", "/service/members/vis_jo/list-visible-groups.xml", "vis_jo:Jo!Passw0rd#Strong"));
    assertTrue(res.body().contains("name=\"vis-open\"") && !res.body().contains("vis-closed"), res.body());

    // A member details form in the project's config; its file name, contact, becomes the form's
    // name.
    ok(this.server.admin("POST", "/groups/vis/put-project-file.xml", "location", "/WEB-INF/config/template/vis/config/member-details/contact.xml",
        "content", "<member-details><field index=\"1\" name=\"phone\" visibility=\"group\"/></member-details>"));
    res = ok(this.server.admin("GET", "/groups/vis-closed/list-member-details.xml"));
    assertTrue(res.body().contains("<details name=\"contact\"/>"), res.body());
    // The group must be switched to the form before its members have values for its fields.
    ok(this.server.admin("POST", "/members/admin/groups/vis-closed/edit-group.xml", "detailstype", "contact"));
    // The field starts empty, so the attribute is present with an empty value.
    res = ok(this.server.admin("GET", "/members/vis_jo/groups/vis-closed/get-group-member-details.xml", "role", "manager"));
    assertTrue(res.body().contains("phone=\"\""), res.body());
    // field1 sets the field with index 1, here the one named phone.
    ok(this.server.admin("POST", "/members/vis_jo/groups/vis-closed/manage-membership.xml", "field1", "555-0101"));
    res = ok(this.server.admin("GET", "/members/vis_jo/groups/vis-closed/get-group-member-details.xml", "role", "manager"));
    assertTrue(res.body().contains("phone=\"555-0101\""), res.body());
    // The JSON variant names the group as a parameter instead of in the path.
    res = ok(this.server.admin("GET", "/members/vis_jo/get-group-member-details.json", "group", "vis-closed", "role", "manager"));
    assertTrue(res.body().contains("\"phone\":\"555-0101\""), res.body());
    res = ok(this.server.admin("GET", "/groups/vis-closed/list-members-for-group.xml", "role", "manager"));
    assertTrue(res.body().contains("phone=\"555-0101\""), res.body());
    // another member's details need the group's managers' rights
    res = this.server.call("GET", "/service/members/vis_jo/groups/vis-open/get-group-member-details.xml", "vis_jo:Jo!Passw0rd#Strong", "role", "manager");
    assertEquals(403, res.statusCode(), res.body());
    // a form shared by the groups of an owner
    ok(this.server.admin("POST", "/groups/vis/put-project-file.xml", "location", "/WEB-INF/config/template/vis/config/member-details/team.xml",
        "content", "<member-details shared=\"true\"><field index=\"1\" name=\"room\" visibility=\"group\"/></member-details>"));
    // The shared team form is picked with an owner, and field1 now maps to its room field.
    ok(this.server.admin("POST", "/members/admin/groups/vis-closed/edit-group.xml", "detailstype", "team", "owner", "Vis"));
    ok(this.server.admin("POST", "/members/vis_jo/groups/vis-closed/manage-membership.xml", "field1", "B12"));
    res = ok(this.server.admin("GET", "/members/vis_jo/groups/vis-closed/get-group-member-details.xml", "role", "manager"));
    assertTrue(res.body().contains("room=\"B12\""), res.body());
  }
}
