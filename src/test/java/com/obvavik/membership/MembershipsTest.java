/*
 * Exercises group memberships through the service servlet with XML, CSV and JSON answers. It first
 * creates, edits, lists and deletes memberships in one project's groups, then covers invitations,
 * registration by a manager, CSV import, joining a public group and unsubscribing with a token.
 * Groups come from GroupsTest.project. Each call that should succeed is passed through ok, and
 * createMembership supplies a complete new member, activated at once and sent no welcome mail.
 */
package com.obvavik.membership;

import static com.obvavik.group.GroupsTest.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;
import com.obvavik.base.security.UnsubscribeToken;
import com.obvavik.group.GroupsTest;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * memberships, through the service servlet.
 */
class MembershipsTest {

  /**
   * The password every member made here is given, so the tests can log in as them with "username:"
   * followed by this.
   */
  private static final String PASSWORD = "Mem!Passw0rd#Strong";

  private final TestServer server = TestServer.get();

  /**
   * Builds name-value pairs in turn: the fixed member fields first, then any extra pairs the
   * caller passes, so "role" or "notification" is simply appended.
   */
  private HttpResponse<String> createMembership(String group, String username, String... more) {
    String[] params = { "username", username, "email", username + "@members.test", "firstname", "First", "surname", username,
        "password", PASSWORD, "auto-activate", "true", "welcome-email", "false" };
    String[] all = new String[params.length + more.length];
    System.arraycopy(params, 0, all, 0, params.length);
    System.arraycopy(more, 0, all, params.length, more.length);
    return this.server.admin("POST", "/groups/" + group + "/create-membership.xml", all);
  }

  @Test
  void createEditListAndDelete() {
    // Makes the groups used below, mem-one and mem-two.
    GroupsTest.project(this.server, "mem", "one", "two");
    HttpResponse<String> res = ok(createMembership("mem-one", "mem_ann", "role", "contributor", "notification", "daily"));
    assertTrue(res.body().contains("<membership-creation>") && res.body().contains("username=\"mem_ann\"")
        && res.body().contains("role=\"contributor\""), res.body());
    ok(createMembership("mem-one", "mem_bob"));
    // mem_bob already exists as a member, so creating him again in another group is refused with
    // 400.
    assertEquals(400, createMembership("mem-two", "mem_bob").statusCode());

    res = ok(this.server.admin("POST", "/members/mem_bob/groups/mem-one/edit-membership.xml", "notification", "weekly",
        "listed", "true", "firstname", "Robert"));
    assertTrue(res.body().toLowerCase().contains("notification=\"weekly\"") && res.body().contains("firstname=\"Robert\""), res.body());
    // Editing a membership mem_bob does not have gives 400.
    assertEquals(400, this.server.admin("POST", "/members/mem_bob/groups/mem-two/edit-membership.xml", "notification", "weekly").statusCode());
    // a member accepts an invitation, but may not change their own role
    ok(this.server.admin("POST", "/groups/mem-two/invite-member.xml", "email", "mem_ann@members.test", "invitation", "true", "welcome-email", "false"));
    // The invited member accepts with their own credentials, and the membership's status becomes
    // normal.
    res = ok(this.server.call("POST", "/service/members/mem_ann/groups/mem-two/edit-membership.xml", "mem_ann:" + PASSWORD, "accept", "true"));
    assertTrue(res.body().contains("status=\"normal\"") && res.body().contains("name=\"mem-two\""), res.body());
    // Changing their own role is refused with 403, even though accepting the invitation was
    // allowed.
    assertEquals(403, this.server.call("POST", "/service/members/mem_ann/groups/mem-two/edit-membership.xml", "mem_ann:" + PASSWORD,
        "role", "manager").statusCode());

    res = ok(this.server.admin("GET", "/groups/mem-one/list-members-for-group.xml"));
    assertTrue(res.body().contains("username=\"mem_ann\"") && res.body().contains("username=\"mem_bob\""), res.body());
    res = ok(this.server.admin("GET", "/groups/mem-one/list-members-for-group.csv"));
    // The CSV starts with a fixed header, and mem_bob's row shows email, username and status in
    // that order.
    assertTrue(res.body().startsWith("Member ID,First name,Surname,Email,Username,Status,Notification,Role,Added")
        && res.body().contains("mem_bob@members.test,mem_bob,normal"), res.body());
    // The usernames filter limits the list to the names given.
    res = ok(this.server.admin("GET", "/groups/mem-one/list-members-for-group.xml", "usernames", "mem_ann"));
    assertTrue(res.body().contains("mem_ann") && !res.body().contains("mem_bob"), res.body());

    // a member lists their own memberships
    res = ok(this.server.call("GET", "/service/list-memberships-for-member.xml", "mem_ann:" + PASSWORD, "self", "true"));
    assertTrue(res.body().contains("name=\"mem-one\"") && res.body().contains("name=\"mem-two\""), res.body());
    res = ok(this.server.admin("GET", "/list-memberships-for-member.json", "member", "mem_bob"));
    assertTrue(res.body().contains("\"name\":\"mem-one\""), res.body());

    res = ok(this.server.admin("DELETE", "/members/mem_bob/groups/mem-one/delete-membership.xml"));
    assertTrue(res.body().contains("<membership-delete>"), res.body());
    assertFalse(ok(this.server.admin("GET", "/groups/mem-one/list-members-for-group.xml")).body().contains("mem_bob"));
    // Deleting the same membership a second time gives 400.
    assertEquals(400, this.server.admin("DELETE", "/members/mem_bob/groups/mem-one/delete-membership.xml").statusCode());
  }

  @Test
  void inviteManageImportAndUnsubscribe() {
    GroupsTest.project(this.server, "inv", "team", "open");
    // The group inv-open is made public so that a member can join it by themselves further down.
    ok(this.server.admin("POST", "/members/admin/groups/inv-open/edit-group.xml", "visibility", "public"));

    // an invitation to accept, then registered by a manager
    HttpResponse<String> res = ok(this.server.admin("POST", "/groups/inv-team/invite-member.xml", "email", "inv_cat@members.test",
        "username", "inv_cat", "firstname", "Cat", "surname", "Invited", "invitation", "true", "welcome-email", "false"));
    // An invitation with a new email address creates the member, and the membership starts as
    // invited.
    assertTrue(res.body().contains("member-created=\"true\"") && res.body().contains("status=\"invited\""), res.body());
    // A second invitation to the same address in the same group is refused.
    assertEquals(400, this.server.admin("POST", "/groups/inv-team/invite-member.xml", "email", "inv_cat@members.test",
        "welcome-email", "false").statusCode());
    // force-register moves the invited membership to normal and sets the role to approver in one
    // call.
    res = ok(this.server.admin("POST", "/members/inv_cat/groups/inv-team/manage-membership.xml", "force-register", "true",
        "role", "approver", "welcome-email", "false"));
    assertTrue(res.body().contains("status=\"normal\"") && res.body().contains("role=\"approver\""), res.body());
    // Asking to register and deregister at once is refused with 400.
    assertEquals(400, this.server.admin("POST", "/members/inv_cat/groups/inv-team/manage-membership.xml",
        "register", "true", "deregister", "true").statusCode());

    // members imported, one line refused
    res = ok(this.server.admin("POST", "/groups/inv-team/import-group-members.xml", "role", "reviewer", "data",
        "firstname,surname,email,username,password\nDan,Imported,inv_dan@members.test,inv_dan," + PASSWORD
        + "\nEve,Imported,inv_eve@members.test,inv_eve," + PASSWORD + "\nNo,Email,not-an-email,inv_bad,\n"));
    // The import answers 200 overall; the two good lines come through, and the line with a bad
    // email is reported as an error.
    assertTrue(res.body().contains("inv_dan") && res.body().contains("inv_eve") && res.body().contains("error"), res.body());
    res = ok(this.server.admin("GET", "/groups/inv-team/list-members-for-group.xml"));
    assertTrue(res.body().contains("inv_dan") && res.body().contains("inv_eve") && res.body().contains("inv_cat"), res.body());
    // An unsupported role refuses the whole import with 400.
    assertEquals(400, this.server.admin("POST", "/groups/inv-team/import-group-members.xml", "role", "moderator", "data", "a,b,c@d.test,e,").statusCode());

    // a member joins a public group by themselves
    ok(this.server.admin("POST", "/members/inv_cat/groups/inv-team/edit-membership.xml", "password", PASSWORD));
    // After an administrator sets inv_cat's password, inv_cat can log in and join the public
    // group.
    res = ok(this.server.call("POST", "/service/groups/inv-open/invite-self.xml", "inv_cat:" + PASSWORD, "welcome-email", "false"));
    assertTrue(res.body().contains("name=\"inv-open\"") && res.body().contains("status=\"normal\""), res.body());
    // Joining a group a second time gives 400.
    assertEquals(400, this.server.call("POST", "/service/groups/inv-open/invite-self.xml", "inv_cat:" + PASSWORD).statusCode());

    // a notification email's link stops the notifications of a group
    Matcher id = Pattern.compile("<group id=\"(\\d+)\" name=\"inv-open\"").matcher(res.body());
    assertTrue(id.find(), res.body());
    // The token is built in the test from the member's email and the group id taken from the
    // answer, and the server accepts it.
    String token = UnsubscribeToken.create("inv_cat@members.test", Long.valueOf(id.group(1))).toString();
    res = ok(this.server.call("POST", "/service/unsubscribe.xml", null, "group", "inv-open", "token", token, "notification", "none"));
    assertTrue(res.body().contains("email=\"inv_cat@members.test\"") && res.body().toLowerCase().contains("notification=\"none\""), res.body());
    // The same token used for a different group is refused with 400, so it is bound to the group
    // it was made for.
    assertEquals(400, this.server.call("POST", "/service/unsubscribe.xml", null, "group", "inv-team", "token", token).statusCode());
  }
}
