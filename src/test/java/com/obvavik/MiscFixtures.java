package com.obvavik;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

/**
 * The project "acme" and its group "acme-docs", created through the API once per server.
 */
public final class MiscFixtures {

  /**
   * Set once both groups exist. Later calls in the same JVM then send no request.
   */
  private static boolean created;

  private MiscFixtures() {
  }

  /**
   * Creates the project "acme" and its group "acme-docs" unless they exist.
   *
   * @param server the test server
   */
  public static synchronized void acme(TestServer server) {
    if (created) return;
    // A 404 from the moderator lookup is taken to mean the group does not exist. The project is
    // created only if it is missing too.
    if (server.admin("GET", "/groups/acme-docs/get-group-moderator.xml").statusCode() == 404) {
      if (server.admin("GET", "/groups/acme/get-group-moderator.xml").statusCode() == 404)
        ok(server.admin("POST", "/members/admin/create-group.xml", "project", "true", "shortname", "acme", "description", "Acme project"));
      // The group is named from its project and short name: "acme" with "docs" gives "acme-docs".
      ok(server.admin("POST", "/members/admin/create-group.xml", "projectname", "acme", "shortname", "docs", "description", "Acme documents"));
    }
    created = true;
  }

  /**
   * @param res a response
   * @return the response, checked as successful
   */
  public static HttpResponse<String> ok(HttpResponse<String> res) {
    assertTrue(res.statusCode() < 300, res.statusCode() + " " + res.body());
    return res;
  }

}
