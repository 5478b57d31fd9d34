/*
 * Drives one group folder through its whole life on the test server. Four groups under one project
 * come first. A folder owned by the acme-folders group is then created, shared, looked up several
 * ways, re-shared, unshared and finally refused as public. Each request is judged only by its
 * status code and by substrings of its body, and the folder ID that id() extracts is reused in
 * later requests. The steps depend on each other: the access checks rely on sharing set by the
 * creations and edits before them.
 */
package com.obvavik.groupfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * group folders, created, listed, read, edited and deleted through the API.
 */
class GroupFolderTest {

  /**
   * Password of the outsider member created below, used again to call the service as that member.
   */
  private static final String PASSWORD = "Tr0ub4dor&3#Horse!";

  private final TestServer server = TestServer.get();

  /**
   * Creates the project, then the group inside it. The group is addressed afterwards as project
   * and name joined by a hyphen, so group("acme", "readers") is later used as "acme-readers". Only
   * the group's creation is asserted, because every call repeats the project's creation and the
   * test calls this helper four times for the same project.
   */
  private void group(String project, String name) {
    this.server.admin("POST", "/members/admin/create-group.xml", "shortname", project, "description", project, "project", "true");
    HttpResponse<String> res = this.server.admin("POST", "/members/admin/create-group.xml", "shortname", name, "projectname", project, "description", name);
    assertEquals(200, res.statusCode(), res.body());
  }

  /**
   * Takes the digits of the first groupfolder id attribute in the body. The body is also the
   * failure message, so a missing element shows what came back instead.
   */
  private static String id(HttpResponse<String> res) {
    Matcher m = Pattern.compile("<groupfolder id=\"(\\d+)\"").matcher(res.body());
    assertTrue(m.find(), res.body());
    return m.group(1);
  }

  @Test
  void createListGetEditDelete() {
    group("acme", "folders");
    group("acme", "readers");
    group("acme", "editors");
    group("acme", "outsiders");
    String base = "/members/admin/groups/acme-folders/";

    // The owner is acme-folders, through base; readers may read and editors may edit.
    HttpResponse<String> res = this.server.admin("POST", base + "create-group-folder.xml",
        "path", "/ps/acme/folders/shared", "groups", "acme-readers", "editgroups", "acme-editors");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("path=\"/ps/acme/folders/shared/*\""), res.body());
    assertTrue(res.body().contains("shared=\"true\""), res.body());
    assertTrue(res.body().contains("name=\"acme-readers\"") && res.body().contains("name=\"acme-editors\""), res.body());
    String shared = id(res);
    // No groups are given here, only public=true, and the answer names a group "public".
    res = this.server.admin("POST", base + "create-group-folder.xml", "path", "/ps/acme/folders/open/", "public", "true");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("name=\"public\""), res.body());
    // a folder outside the group's own, and a folder inside a shared one
    assertEquals(400, this.server.admin("POST", base + "create-group-folder.xml", "path", "/ps/elsewhere/x", "groups", "acme-readers").statusCode());
    // The outsiders group may not get a folder beneath one that is already shared.
    assertEquals(400, this.server.admin("POST", base + "create-group-folder.xml", "path", "/ps/acme/folders/shared/inner", "groups", "acme-outsiders").statusCode());

    res = this.server.admin("GET", base + "list-group-folders.xml");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("/ps/acme/folders/shared/*"), res.body());
    // With owned=false the readers' list holds folders shared with it rather than owned by it, and
    // the folder is found there because readers got it at creation.
    res = this.server.admin("GET", "/members/admin/groups/acme-readers/list-group-folders.json", "owned", "false");
    assertTrue(res.body().contains("/ps/acme/folders/shared/*"), res.body());
    res = this.server.admin("GET", "/groups/acme-folders/list-group-folders-for-path.xml", "path", "/ps/acme/folders");
    assertTrue(res.body().contains("/ps/acme/folders/shared/*"), res.body());
    // With relationship ancestors the shared folder is found from a path beneath it.
    res = this.server.admin("GET", "/groups/acme-folders/list-group-folders-for-path.xml", "path", "/ps/acme/folders/shared/inner", "relationship", "ancestors");
    assertTrue(res.body().contains("/ps/acme/folders/shared/*"), res.body());

    res = this.server.admin("GET", base + "get-group-folder.xml", "path", "/ps/acme/folders/shared");
    assertEquals(200, res.statusCode(), res.body());
    assertEquals(shared, id(res));
    // found by its path, the folder is only shown to who may see it
    String outsider = "gf-outsider";
    // The member is created through the admin helper, then logs in as "name:password" in the call
    // helper.
    this.server.admin("POST", "/create-member.xml", "username", outsider, "email", outsider + "@example.org",
        "firstname", "Out", "surname", "Sider", "password", PASSWORD, "auto-activate", "true", "welcome-email", "false");
    // The outsider belongs to none of these groups, so the lookup through its own account is
    // refused with 403.
    assertEquals(403, this.server.call("GET", "/service/members/" + outsider + "/groups/acme-folders/get-group-folder.xml",
        outsider + ":" + PASSWORD, "path", "/ps/acme/folders/shared").statusCode());
    assertEquals(200, this.server.admin("GET", "/members/admin/groups/acme-readers/get-group-folder.xml", "id", shared).statusCode());
    // By ID the folder is visible to readers, who share it, and answers 404 to outsiders, who do
    // not share it yet.
    assertEquals(404, this.server.admin("GET", "/members/admin/groups/acme-outsiders/get-group-folder.xml", "id", shared).statusCode());

    // readers now edit, editors are dropped, outsiders come in
    res = this.server.admin("POST", base + "edit-group-folder.xml", "id", shared, "groups", "acme-outsiders", "editgroups", "acme-readers");
    // The edit replaces both lists, so editors drop out while outsiders and readers remain.
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("name=\"acme-outsiders\"") && !res.body().contains("name=\"acme-editors\""), res.body());
    // The same kind of edit, requested through the readers' group instead of the owning group,
    // gets 400.
    assertEquals(400, this.server.admin("POST", "/members/admin/groups/acme-readers/edit-group-folder.xml", "id", shared, "groups", "acme-editors").statusCode());

    res = this.server.admin("DELETE", base + "delete-group-folder.xml", "id", shared, "groups", "acme-outsiders,acme-readers");
    assertEquals(200, res.statusCode(), res.body());
    // Unsharing from both listed groups leaves zero, yet the folder itself stays: the last request
    // still edits it by this ID.
    assertTrue(res.body().contains("<sharing groups=\"0\""), res.body());
    res = this.server.admin("GET", "/members/admin/groups/acme-readers/list-group-folders.xml", "owned", "false");
    assertFalse(res.body().contains("/ps/acme/folders/shared/*"), res.body());
    // An unknown folder ID gets 404.
    assertEquals(404, this.server.admin("DELETE", base + "delete-group-folder.xml", "id", "999999", "groups", "acme-readers").statusCode());
    // the folder, shared with none, is not made public over a shared folder inside it
    assertEquals(200, this.server.admin("POST", base + "create-group-folder.xml", "path", "/ps/acme/folders/shared/inner", "groups", "acme-outsiders").statusCode());
    // The inner folder refused earlier is accepted now that no group shares the outer one. It is
    // this inner folder that makes public=true on the outer folder fail.
    assertEquals(400, this.server.admin("POST", base + "edit-group-folder.xml", "id", shared, "public", "true").statusCode());
  }

}
