/*
 * Edits members in three ways. An administrator changes names and the disabled flag; a member
 * changes their own password by giving the current one; an account without a password is activated
 * with the token from its welcome email. Changing an email goes through a confirmation token sent
 * to the new address. The stored address stays the same until the token is used through
 * edit-email, and after that the old address is mailed too.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.obvavik.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * edit-member (by an administrator, by the member, with an activation token) and
 * edit-email with the token sent to the new address.
 */
class EditMemberTest {

  private final TestServer server = TestServer.get();

  @Test
  void editNamesAndPassword() {
    String name = Fixtures.unique("ed");
    String id = Fixtures.createMember(this.server, name).path("id").asText();
    // The reply's fullname is the first name and surname joined with a space.
    HttpResponse<String> res = this.server.admin("POST", "/edit-member.json", "member", id, "firstname", "Edith", "surname", "Piaf");
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("Edith Piaf", Fixtures.json(res).path("member").path("fullname").asText(), res.body());

    // the member changes their own password, with the current one
    String newPassword = "An0ther!Secret#Pass";
    res = this.server.call("POST", "/service/edit-member.json", Fixtures.credentials(name), "member", id,
        "password", newPassword, "current-password", Fixtures.PASSWORD);
    assertEquals(200, res.statusCode(), res.body());
    // Signing in with the new password proves the change; from here on this member signs in with
    // the name plus newPassword, not Fixtures.credentials.
    assertEquals(200, this.server.call("GET", "/service/self-member.json", name + ":" + newPassword).statusCode());
    // a wrong current password
    res = this.server.call("POST", "/service/edit-member.json", name + ":" + newPassword, "member", id,
        "password", Fixtures.PASSWORD, "current-password", "wrong-Passw0rd!");
    // A wrong current password gives 400 and leaves the password unchanged.
    assertEquals(400, res.statusCode(), res.body());
    // another member may not edit them
    String other = Fixtures.unique("other");
    Fixtures.createMember(this.server, other);
    res = this.server.call("POST", "/service/edit-member.json", Fixtures.credentials(other), "member", id, "firstname", "X");
    assertEquals(403, res.statusCode(), res.body());
    // disabled by an administrator, then enabled
    res = this.server.admin("POST", "/edit-member.json", "member", id, "disabled", "true");
    assertEquals(200, res.statusCode(), res.body());
    // A disabled member cannot sign in (401), and disabling the admin account is refused with 400.
    assertEquals(401, this.server.call("GET", "/service/self-member.json", name + ":" + newPassword).statusCode());
    assertEquals(400, this.server.admin("POST", "/edit-member.json", "member", "admin", "disabled", "true").statusCode());
    res = this.server.admin("POST", "/edit-member.json", "member", id, "disabled", "false");
    assertEquals(200, res.statusCode(), res.body());
    // Once re-enabled, the same password works again.
    assertEquals(200, this.server.call("GET", "/service/self-member.json", name + ":" + newPassword).statusCode());
  }

  @Test
  void activateWithToken() throws Exception {
    MailTrap.start(this.server);
    String email = Fixtures.unique("act") + "@example.org";
    // Given only an email, the member is unactivated, and the welcome mail carries the token read
    // below.
    HttpResponse<String> res = this.server.admin("POST", "/create-member.json", "email", email, "notify-async", "false");
    assertEquals(200, res.statusCode(), res.body());
    String id = Fixtures.json(res).path("member").path("id").asText();
    String mail = MailTrap.waitFor(email);
    assertNotNull(mail);
    String token = MailTrap.token(mail);
    assertNotNull(token, mail);

    // The token alone, with no credentials, lets the member be read and then edited.
    res = this.server.call("GET", "/service/get-member.json", null, "member", id, "token", token);
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("unactivated", Fixtures.json(res).path("status").asText(), res.body());
    // Setting a password with the token activates the account; the email then acts as the username
    // for signing in.
    res = this.server.call("POST", "/service/edit-member.json", null, "member", id, "token", token, "password", Fixtures.PASSWORD);
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("activated", Fixtures.json(res).path("member").path("status").asText(), res.body());
    assertEquals(200, this.server.call("GET", "/service/self-member.json", email + ":" + Fixtures.PASSWORD).statusCode());
    // the token is used up
    res = this.server.call("POST", "/service/edit-member.json", null, "member", id, "token", token, "password", "Y3t!Another#Pass");
    // A second use of the same token gives 400.
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void changeEmail() throws Exception {
    MailTrap.start(this.server);
    String name = Fixtures.unique("mail");
    JsonNode member = Fixtures.createMember(this.server, name);
    String id = member.path("id").asText();
    String newEmail = Fixtures.unique("new") + "@example.org";
    HttpResponse<String> res = this.server.call("POST", "/service/edit-member.json", Fixtures.credentials(name),
        "member", id, "email", newEmail, "notify-async", "false");
    assertEquals(200, res.statusCode(), res.body());
    // The reply names where the confirmation was sent, while the member's email field still holds
    // the old address.
    assertEquals(newEmail, Fixtures.json(res).path("email-change-confirm-sent-to").asText(), res.body());
    // not changed until confirmed
    assertEquals(name + "@example.org", Fixtures.json(res).path("member").path("email").asText(), res.body());
    String token = MailTrap.token(MailTrap.waitFor(newEmail));
    assertNotNull(token);

    // A wrong token gives 400.
    res = this.server.call("POST", "/service/edit-email.json", null, "member", id, "token", "not-the-token");
    assertEquals(400, res.statusCode(), res.body());
    // notify-async false sends the notice to the old address before the reply returns, and that
    // notice is awaited below.
    res = this.server.call("POST", "/service/edit-email.json", null, "member", id, "token", token, "notify-async", "false");
    assertEquals(200, res.statusCode(), res.body());
    assertEquals(newEmail, Fixtures.json(res).path("member").path("email").asText(), res.body());
    // the previous address is told
    assertNotNull(MailTrap.waitFor(name + "@example.org"));
  }
}
