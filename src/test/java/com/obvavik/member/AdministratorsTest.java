/*
 * Checks administrator rights end to end. An existing member is promoted and shows the new right
 * by reaching a service that refused them before. A second administrator is created together with
 * a new account, and then both are removed. Mail capture starts first because promoting an
 * existing member emails a password-reset token, which the test reads back.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.obvavik.TestServer;

import java.net.http.HttpResponse;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * create-administrator (an existing member, a new one), list-administrators and
 * delete-administrator.
 */
class AdministratorsTest {

  private final TestServer server = TestServer.get();

  @Test
  void createListDelete() throws Exception {
    // Started before the promotion so the reset email is caught.
    MailTrap.start(this.server);
    String name = Fixtures.unique("boss");
    String id = Fixtures.createMember(this.server, name).path("id").asText();
    // A plain member gets 403 on the administrators list; the same call returns 200 later, which
    // proves the promotion worked.
    assertEquals(403, this.server.call("GET", "/service/list-administrators.json", Fixtures.credentials(name)).statusCode());

    // an existing member: their password must be reset, by the token emailed
    HttpResponse<String> res = this.server.admin("POST", "/create-administrator.json", "username", name, "notify-async", "false");
    assertEquals(200, res.statusCode(), res.body());
    // The member-created field is absent when the username names an existing member.
    assertTrue(Fixtures.json(res).path("member-created").isMissingNode(), res.body());
    String token = MailTrap.token(MailTrap.waitFor(name + "@example.org"));
    assertNotNull(token);
    // The password is reset to Fixtures.PASSWORD, so Fixtures.credentials works for this member
    // afterwards.
    res = this.server.call("POST", "/service/reset-password.json", null, "username", name, "token", token, "password", Fixtures.PASSWORD);
    assertEquals(200, res.statusCode(), res.body());
    assertEquals(200, this.server.call("GET", "/service/list-administrators.json", Fixtures.credentials(name)).statusCode());

    // a new member
    String email = Fixtures.unique("newboss") + "@example.org";
    // With send-email false there is no mail to await, and member-created true marks the newly
    // made account.
    res = this.server.admin("POST", "/create-administrator.json", "email", email, "firstname", "Nu", "surname", "Boss", "send-email", "false");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(Fixtures.json(res).path("member-created").asBoolean(), res.body());
    String newId = Fixtures.json(res).path("member").path("id").asText();
    // not twice
    assertEquals(400, this.server.admin("POST", "/create-administrator.json", "email", email, "send-email", "false").statusCode());

    // Besides the two new ids, id 1 is expected to be in the list.
    assertTrue(administrators().containsAll(Set.of("1", id, newId)));
    res = this.server.admin("DELETE", "/members/" + newId + "/delete-administrator.json");
    assertEquals(200, res.statusCode(), res.body());
    // An administrator can remove their own right through the service path using their own
    // credentials.
    res = this.server.call("DELETE", "/service/members/" + id + "/delete-administrator.json", Fixtures.credentials(name));
    assertEquals(200, res.statusCode(), res.body());
    assertFalse(administrators().contains(id));
    // Removing the right from someone who no longer has it gives 400.
    assertEquals(400, this.server.admin("DELETE", "/members/" + id + "/delete-administrator.json").statusCode());
  }

  private Set<String> administrators() {
    HttpResponse<String> res = this.server.admin("GET", "/list-administrators.json");
    assertEquals(200, res.statusCode(), res.body());
    Set<String> ids = new HashSet<>();
    JsonNode list = Fixtures.json(res);
    // Accepts either a bare array or an object holding an administrators array; if neither is
    // present, Jackson's missing node iterates as empty and the set stays empty.
    for (JsonNode m : list.isArray() ? list : list.path("administrators")) ids.add(m.path("id").asText());
    return ids;
  }
}
