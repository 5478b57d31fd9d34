/*
 * Drives password reset, activation mail, unlock and session reset through the running server,
 * reading mailed confirmation codes from MailTrap. A member asks for a reset by email, and the
 * code from the captured mail then sets a new password; an administrator can set one with no code.
 * Activation mail is sent for a member who is not yet active. A member locked after failed logins
 * stays locked until an administrator unlocks them.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.obvavik.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * reset-password (asked by the member, then with the emailed token; by an administrator),
 * send-activation-notification, unlock-member and reset-session.
 */
class ResetPasswordTest {

  private final TestServer server = TestServer.get();

  @Test
  void resetWithTokenAndByAdministrator() throws Exception {
    // Started before any mail is sent, so the server's SMTP delivery has somewhere to go; later
    // calls return at once.
    MailTrap.start(this.server);
    String name = Fixtures.unique("reset");
    String email = name + "@example.org";
    Fixtures.createMember(this.server, name);
    HttpResponse<String> res = this.server.call("POST", "/service/reset-password.json", null, "email", email, "notify-async", "false");
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("request-successful", Fixtures.json(res).path("status").asText(), res.body());
    // waitFor polls up to 100 times at 50 ms, about five seconds; token would get null and throw
    // if no mail came, and returns null if the mail holds no code.
    String token = MailTrap.token(MailTrap.waitFor(email));
    assertNotNull(token);

    String password = "N3w!Reset#Password";
    // A wrong token is refused with 400, and the real code still works on the next call.
    res = this.server.call("POST", "/service/reset-password.json", null, "email", email, "token", "bad-token", "password", password);
    assertEquals(400, res.statusCode(), res.body());
    res = this.server.call("POST", "/service/reset-password.json", null, "email", email, "token", token, "password", password);
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("password-changed", Fixtures.json(res).path("status").asText(), res.body());
    // A login with the new password proves the change took effect.
    assertEquals(200, this.server.call("GET", "/service/self-member.json", name + ":" + password).statusCode());

    // an administrator sets it, without a token
    res = this.server.admin("POST", "/reset-password.json", "admin", "true", "username", name, "password", Fixtures.PASSWORD);
    assertEquals(200, res.statusCode(), res.body());
    assertEquals(200, this.server.call("GET", "/service/self-member.json", Fixtures.credentials(name)).statusCode());
    // An unknown username gives 400.
    res = this.server.admin("POST", "/reset-password.json", "admin", "true", "username", Fixtures.unique("nobody"), "password", Fixtures.PASSWORD);
    assertEquals(400, res.statusCode(), res.body());
    // only those who manage accounts may
    res = this.server.call("POST", "/service/reset-password.json", Fixtures.credentials(name), "admin", "true",
        "username", name, "password", "Wh0ever!Pass#Word");
    assertEquals(403, res.statusCode(), res.body());
  }

  @Test
  void sendActivation() throws Exception {
    MailTrap.start(this.server);
    String email = Fixtures.unique("wait") + "@example.org";
    // This member is created from an email address alone with no welcome mail, so the only mail
    // awaited below is the activation notice.
    HttpResponse<String> res = this.server.admin("POST", "/create-member.json", "email", email, "welcome-email", "false");
    assertEquals(200, res.statusCode(), res.body());
    res = this.server.call("POST", "/service/send-activation-notification.json", null, "email", email, "notify-async", "false");
    assertEquals(200, res.statusCode(), res.body());
    assertEquals(email, Fixtures.json(res).path("email").asText(), res.body());
    assertNotNull(MailTrap.token(MailTrap.waitFor(email)));
    // already active
    String name = Fixtures.unique("active");
    Fixtures.createMember(this.server, name);
    // The fixture member is already active, so asking for activation by username gives 400.
    res = this.server.call("POST", "/service/send-activation-notification.json", null, "username", name);
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void unlockAndResetSession() {
    String name = Fixtures.unique("locked");
    String id = Fixtures.createMember(this.server, name).path("id").asText();
    // Six failed logins lock the account; after that even the right password gets 401.
    for (int i = 0; i < 6; i++) this.server.call("GET", "/service/self-member.json", name + ":wrong");
    assertEquals(401, this.server.call("GET", "/service/self-member.json", Fixtures.credentials(name)).statusCode());
    // A locked member cannot unlock themselves, because their own credentials are refused with 401
    // first.
    HttpResponse<String> res = this.server.call("POST", "/service/members/" + id + "/unlock-member.json", Fixtures.credentials(name));
    assertEquals(401, res.statusCode(), res.body());
    res = this.server.admin("POST", "/members/" + id + "/unlock-member.json");
    assertEquals(200, res.statusCode(), res.body());
    assertEquals(name, Fixtures.json(res).path("member").path("username").asText(), res.body());
    assertEquals(200, this.server.call("GET", "/service/self-member.json", Fixtures.credentials(name)).statusCode());

    // A logged-in member may reset their session; with no credentials the same call gets 401.
    res = this.server.call("POST", "/service/reset-session.json", Fixtures.credentials(name), "displayarchived", "true");
    assertEquals(200, res.statusCode(), res.body());
    assertEquals(401, this.server.call("POST", "/service/reset-session.json", null).statusCode());
  }
}
