/*
 * Deletes two members, one made with a personal group and one without, and checks that neither can
 * be found or sign in afterwards. It also covers the refusal for a plain member, the error body of
 * a DELETE on a member that is already gone, and the rule that an administrator cannot delete
 * their own account.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * delete-member, of members with and without a personal group.
 */
class DeleteMemberTest {

  private final TestServer server = TestServer.get();

  @Test
  void deleteMembers() {
    String prefix = Fixtures.unique("del");
    HttpResponse<String> res = this.server.admin("POST", "/create-member.json", "username", prefix + "a",
        "email", prefix + "a@example.org", "password", Fixtures.PASSWORD, "auto-activate", "true",
        "welcome-email", "false", "personal-group", "true");
    assertEquals(200, res.statusCode(), res.body());
    String a = Fixtures.json(res).path("member").path("id").asText();
    String b = Fixtures.createMember(this.server, prefix + "b").path("id").asText();

    // a member may not delete another
    assertEquals(403, this.server.call("DELETE", "/service/members/" + a + "/delete-member.json", Fixtures.credentials(prefix + "b")).statusCode());
    // Both members are deleted with clear set to true, and each reply echoes the deleted id.
    for (String id : new String[] {a, b}) {
      res = this.server.admin("DELETE", "/members/" + id + "/delete-member.json", "clear", "true");
      assertEquals(200, res.statusCode(), res.body());
      assertEquals(id, Fixtures.json(res).path("member").path("id").asText(), res.body());
    }
    // The shared prefix now matches no one.
    res = this.server.admin("GET", "/find-members.json", "prefix", prefix);
    assertEquals(0, Fixtures.json(res).path("members").size(), res.body());
    // A deleted member's credentials give 401.
    assertEquals(401, this.server.call("GET", "/service/self-member.json", Fixtures.credentials(prefix + "b")).statusCode());
    // the error of a DELETE comes with its body, as that of a POST
    res = this.server.admin("DELETE", "/members/" + a + "/delete-member.json");
    assertEquals(404, res.statusCode());
    // The error body is JSON with an id field, compared as it stands.
    assertEquals("0x0105", Fixtures.json(res).path("id").asText(), res.body());
    // not oneself
    assertEquals(400, this.server.admin("DELETE", "/members/~admin/delete-member.json").statusCode());
  }
}
