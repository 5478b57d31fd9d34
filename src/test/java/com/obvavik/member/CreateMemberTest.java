/*
 * Creates members through the administrator API and checks how each account looks to itself, to an
 * administrator lookup and to a prefix search. Names come from Fixtures.unique so they do not
 * collide with other tests or runs. Searches use one shared prefix so that only the members made
 * here are counted. The welcome email is read from the mail trap started at the top of the first
 * test.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.obvavik.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * create-member, then the member signs in (self-member), is read (get-member) and found
 * (find-members).
 */
class CreateMemberTest {

  private final TestServer server = TestServer.get();

  @Test
  void createMembers() throws InterruptedException {
    MailTrap.start(this.server);
    String name = Fixtures.unique("jo");
    JsonNode jo = Fixtures.createMember(this.server, name);
    assertEquals(name, jo.path("username").asText());
    // Fixtures.createMember asks for auto-activation, so the status is activated.
    assertEquals("activated", jo.path("status").asText());

    // without a password nor activation, with the welcome email
    String email = Fixtures.unique("ann") + "@example.org";
    // When only an email is given, the email becomes the username and the member stays
    // unactivated; notify-async false sends the welcome email before the reply returns.
    HttpResponse<String> res = this.server.admin("POST", "/create-member.json", "email", email,
        "firstname", "Ann", "surname", "Other", "notify-async", "false");
    assertEquals(200, res.statusCode(), res.body());
    JsonNode ann = Fixtures.json(res);
    // The welcome-email-failed field is absent when the send succeeded.
    assertTrue(ann.path("welcome-email-failed").isMissingNode(), res.body());
    assertEquals(email, ann.path("member").path("username").asText());
    assertEquals("unactivated", ann.path("member").path("status").asText());
    String mail = MailTrap.waitFor(email);
    assertNotNull(mail, "no welcome email");
    assertTrue(mail.contains("Welcome"), mail);

    // the same username again, and a weak password
    res = this.server.admin("POST", "/create-member.json", "username", name, "email", "x" + email);
    assertEquals(400, res.statusCode(), res.body());
    res = this.server.admin("POST", "/create-member.json", "username", Fixtures.unique("weak"), "password", "abc");
    assertEquals(400, res.statusCode(), res.body());
    // only for those who manage accounts
    res = this.server.call("POST", "/service/create-member.json", Fixtures.credentials(name), "username", Fixtures.unique("no"));
    assertEquals(403, res.statusCode(), res.body());
  }

  @Test
  void selfGetAndFind() {
    String prefix = Fixtures.unique("find");
    JsonNode a = Fixtures.createMember(this.server, prefix + "a");
    Fixtures.createMember(this.server, prefix + "b");

    HttpResponse<String> res = this.server.call("GET", "/service/self-member.json", Fixtures.credentials(prefix + "a"));
    assertEquals(200, res.statusCode(), res.body());
    // The ids are compared as numbers, and the member is not an administrator.
    assertEquals(a.path("id").asLong(), Fixtures.json(res).path("id").asLong(), res.body());
    assertTrue(!Fixtures.json(res).path("administrator").asBoolean(), res.body());
    assertEquals(401, this.server.call("GET", "/service/self-member.json", null).statusCode());

    // get-member accepts either a username or a numeric id.
    res = this.server.admin("GET", "/get-member.json", "member", prefix + "a");
    assertEquals(200, res.statusCode(), res.body());
    assertEquals(prefix + "a@example.org", Fixtures.json(res).path("email").asText(), res.body());
    res = this.server.admin("GET", "/get-member.json", "member", a.path("id").asText());
    assertEquals(prefix + "a", Fixtures.json(res).path("username").asText(), res.body());
    // an administrator is told that the member is not found
    assertEquals(404, this.server.admin("GET", "/get-member.json", "member", Fixtures.unique("nobody")).statusCode());

    // The shared prefix matches both members made above, so exactly two are expected.
    res = this.server.admin("GET", "/find-members.json", "prefix", prefix, "extendedmember", "true");
    assertEquals(200, res.statusCode(), res.body());
    JsonNode members = Fixtures.json(res).path("members");
    assertEquals(2, members.size(), res.body());
    // With page size 1 and two matches, one member is returned and limitreached is set.
    res = this.server.admin("GET", "/find-members.json", "prefix", prefix, "pagesize", "1");
    assertTrue(Fixtures.json(res).path("limitreached").asBoolean(), res.body());
    assertEquals(1, Fixtures.json(res).path("members").size(), res.body());
    // An unknown status value gives 400.
    assertEquals(400, this.server.admin("GET", "/find-members.json", "status", "sleeping").statusCode());
    // in a group: the members of its project
    res = this.server.admin("POST", "/members/" + a.path("id").asText() + "/create-personal-group.json");
    String group = Fixtures.json(res).path("name").asText();
    res = this.server.admin("GET", "/groups/" + group + "/find-members.json", "prefix", prefix);
    assertEquals(200, res.statusCode(), res.body());
    members = Fixtures.json(res).path("members");
    assertEquals(1, members.size(), res.body());
    assertEquals(prefix + "a", members.get(0).path("username").asText(), res.body());
    // A plain member gets 403 when searching members.
    assertEquals(403, this.server.call("GET", "/service/find-members.json", Fixtures.credentials(prefix + "b"),
        "prefix", prefix).statusCode());
  }
}
