/*
 * Checks subgroups through the service servlet, as admin unless a member's own credentials are
 * given. GroupsTest.project is called with a project name and group names, and the tests then
 * address the groups as project-group, such as sub-main. The first test adds, edits, lists and
 * removes subgroups, checks the member list inherited through a subgroup, and checks the refused
 * requests. The second checks that the role given to a subgroup applies to its members.
 */
package com.obvavik.group;

import static com.obvavik.group.GroupsTest.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * subgroups, through the service servlet.
 */
class SubgroupsTest {

  private final TestServer server = TestServer.get();

  @Test
  void addEditListAndRemove() {
    GroupsTest.project(this.server, "sub", "main", "left", "right");
    // The contributor role shows as roleflags "c". The daily notification and the listed flag are
    // passed in the same call.
    HttpResponse<String> res = ok(this.server.admin("POST", "/groups/sub-main/add-subgroup.xml", "subgroup", "sub-left",
        "role", "contributor", "notification", "daily", "listed", "true"));
    assertTrue(res.body().contains("<subgroup-addition><subgroup id=\"") && res.body().contains("name=\"sub-left\"")
        && res.body().contains("roleflags=\"c\"") && res.body().contains("notification=\"daily\""), res.body());
    ok(this.server.admin("POST", "/groups/sub-main/add-subgroup.xml", "subgroup", "sub-right"));
    // sub-left also becomes a subgroup of sub-right, so it has two supergroups, as the list below
    // shows.
    ok(this.server.admin("POST", "/groups/sub-right/add-subgroup.xml", "subgroup", "sub-left"));

    // Changing the role to manager changes the flags to "cg".
    res = ok(this.server.admin("POST", "/groups/sub-main/edit-subgroup.xml", "subgroup", "sub-left", "role", "manager", "notification", "inherit"));
    assertTrue(res.body().contains("roleflags=\"cg\"") && res.body().contains("notification=\"inherit\""), res.body());

    // The JSON listing shows the same names and flags as the XML one.
    res = ok(this.server.admin("GET", "/groups/sub-main/list-subgroups.json"));
    assertTrue(res.body().contains("\"name\":\"sub-left\"") && res.body().contains("\"name\":\"sub-right\"")
        && res.body().contains("\"roleflags\":\"cg\""), res.body());
    res = ok(this.server.admin("GET", "/groups/sub-left/list-supergroups.xml"));
    assertTrue(res.body().contains("<supergroup ") && res.body().contains("name=\"sub-main\"") && res.body().contains("name=\"sub-right\""), res.body());

    // Removing sub-left from sub-main leaves it only under sub-right, as the supergroup list below
    // confirms.
    res = ok(this.server.admin("DELETE", "/groups/sub-main/remove-subgroup.xml", "subgroup", "sub-left"));
    assertTrue(res.body().contains("<subgroup-removal/>"), res.body());
    res = ok(this.server.admin("GET", "/groups/sub-main/list-subgroups.xml"));
    assertTrue(res.body().contains("name=\"sub-right\"") && !res.body().contains("sub-left"), res.body());
    res = ok(this.server.admin("GET", "/groups/sub-left/list-supergroups.xml"));
    assertTrue(res.body().contains("name=\"sub-right\"") && !res.body().contains("sub-main"), res.body());

    // the members of a subgroup are members of the group
    ok(this.server.admin("POST", "/groups/sub-right/create-membership.xml", "username", "sub_sam", "email", "sam@sub.test",
        "firstname", "Sam", "surname", "Sub", "password", "Sam!Passw0rd#Strong", "auto-activate", "true", "welcome-email", "false"));
    // Sam is a member of sub-right only, yet appears among the members of sub-main, with
    // subgroups="sub-right" naming the subgroup he comes through.
    res = ok(this.server.admin("GET", "/groups/sub-main/list-members-for-group.xml"));
    assertTrue(res.body().contains("username=\"sub_sam\"") && res.body().contains("subgroups=\"sub-right\""), res.body());
    res = ok(this.server.admin("GET", "/list-memberships-for-member.xml", "member", "sub_sam"));
    assertTrue(res.body().contains("name=\"sub-main\"") && res.body().contains("name=\"sub-right\""), res.body());

    // mistakes: twice the same subgroup, a group in itself, an unknown role, a group that is no subgroup
    assertEquals(400, this.server.admin("POST", "/groups/sub-main/add-subgroup.xml", "subgroup", "sub-right").statusCode());
    // A group cannot be its own subgroup.
    assertEquals(400, this.server.admin("POST", "/groups/sub-main/add-subgroup.xml", "subgroup", "sub-main").statusCode());
    // "king" is not a known role.
    assertEquals(400, this.server.admin("POST", "/groups/sub-main/edit-subgroup.xml", "subgroup", "sub-right", "role", "king").statusCode());
    // sub-left was removed from sub-main earlier, so there is nothing to remove.
    assertEquals(400, this.server.admin("DELETE", "/groups/sub-main/remove-subgroup.xml", "subgroup", "sub-left").statusCode());
    // The refused calls left no trace of sub-left under sub-main.
    assertFalse(this.server.admin("GET", "/groups/sub-main/list-subgroups.xml").body().contains("sub-left"));
  }

  @Test
  void subgroupGrantsItsRole() {
    // Nia is a member of sgr-notes only. Once sgr-notes is a manager subgroup of sgr-docs, her own
    // credentials let her list the members of sgr-docs and edit its title.
    GroupsTest.project(this.server, "sgr", "docs", "notes");
    ok(this.server.admin("POST", "/groups/sgr-notes/create-membership.xml", "username", "sgr_nia", "email", "nia@sub.test",
        "password", "Nia!Passw0rd#Strong", "auto-activate", "true", "welcome-email", "false"));
    ok(this.server.admin("POST", "/groups/sgr-docs/add-subgroup.xml", "subgroup", "sgr-notes", "role", "manager"));
    String nia = "sgr_nia:Nia!Passw0rd#Strong";
    ok(this.server.call("GET", "/service/groups/sgr-docs/list-members-for-group.xml", nia));
    HttpResponse<String> res = ok(this.server.call("POST", "/service/members/sgr_nia/groups/sgr-docs/edit-group.xml", nia, "title", "By the subgroup"));
    assertTrue(res.body().contains("title=\"By the subgroup\""), res.body());
  }
}
