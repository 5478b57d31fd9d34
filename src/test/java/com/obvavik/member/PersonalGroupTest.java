/*
 * Checks personal groups through the administrator API. A new member has none; an unsupported
 * commenting value is refused; creating one returns a group whose name contains the member id and
 * whose owner is the member's full name. A second create returns the same group, and a member may
 * not create their own through the service path.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * create-personal-group and get-personal-group.
 */
class PersonalGroupTest {

  private final TestServer server = TestServer.get();

  @Test
  void createAndGet() {
    String name = Fixtures.unique("pg");
    String id = Fixtures.createMember(this.server, name).path("id").asText();
    HttpResponse<String> res = this.server.admin("GET", "/members/" + id + "/get-personal-group.json");
    assertEquals(200, res.statusCode(), res.body());
    // Before any group exists the answer is 200 with no name field, not an error.
    assertTrue(Fixtures.json(res).path("name").isMissingNode(), res.body());

    assertEquals(400, this.server.admin("POST", "/members/" + id + "/create-personal-group.json", "commenting", "everyone").statusCode());
    res = this.server.admin("POST", "/members/" + id + "/create-personal-group.json", "commenting", "contributor");
    assertEquals(200, res.statusCode(), res.body());
    String group = Fixtures.json(res).path("name").asText();
    // "Jo Member" is the full name the fixture gives every member it creates.
    assertTrue(group.contains(id) && Fixtures.json(res).path("owner").asText().equals("Jo Member"), res.body());
    // a second time gives the same group
    res = this.server.admin("POST", "/members/" + id + "/create-personal-group.json");
    assertEquals(group, Fixtures.json(res).path("name").asText(), res.body());
    res = this.server.admin("GET", "/members/" + id + "/get-personal-group.json");
    assertEquals(group, Fixtures.json(res).path("name").asText(), res.body());
    assertEquals(403, this.server.call("POST", "/service/members/" + id + "/create-personal-group.json", Fixtures.credentials(name)).statusCode());
  }
}
