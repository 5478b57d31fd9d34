/*
 * Checks the administrator CSV import of members in one call: two new lines, one line whose
 * username already exists and one with a bad email, each with its own status in the answer. It
 * then checks that a non-numeric "members" setting refuses new lines, that a call with no data is
 * refused, and that a plain member may not import. Every username starts with a unique prefix, so
 * the lookups here match only members this test made.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.obvavik.TestServer;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * import-members from CSV data: created, existing and refused lines.
 */
class ImportMembersTest {

  private final TestServer server = TestServer.get();

  @Test
  void importMembers() {
    String p = Fixtures.unique("imp");
    Fixtures.createMember(this.server, p + "old");
    // The header row names the columns. The "old" line reuses the username made just above, so it
    // is reported as existing rather than created, and "not-an-email" fails the email check.
    String data = "Username,Email,First name,Surname\n"
        + p + "a," + p + "a@example.org,Ada,Lovelace\n"
        + p + "b," + p + "b@example.org,Bob,Builder\n"
        + p + "old," + p + "old@example.org,Jo,Member\n"
        + p + "c,not-an-email,Cy,Bad\n";
    HttpResponse<String> res = this.server.admin("POST", "/import-members.json", "data", data, "createpersonal", "true");
    assertEquals(200, res.statusCode(), res.body());
    Map<String, String> status = new HashMap<>();
    // The map is keyed by username, so it holds one status per line; a username repeated in the
    // answer would keep only its last status.
    for (JsonNode line : Fixtures.json(res).path("imports")) status.put(line.path("username").asText(), line.path("status").asText());
    assertEquals(Map.of(p + "a", "created", p + "b", "created", p + "old", "existing", p + "c", "error"), status, res.body());
    // Only the two lines created by the import are found unactivated under the prefix; the member
    // made by the fixture is not among them.
    res = this.server.admin("GET", "/find-members.json", "prefix", p, "status", "unactivated");
    assertEquals(2, Fixtures.json(res).path("members").size(), res.body());

    // a "members" setting that is not a number lets no member in, as for create-member
    Settings.set(SettingsFile.GLOBAL, "members", "many");
    // The finally puts "unlimited" back even when the assertion fails, so a failure here does not
    // leave later tests unable to add members.
    try {
      res = this.server.admin("POST", "/import-members.json", "data", "Username,Email,First name,Surname\n" + p + "d," + p + "d@example.org,Di,Over\n");
      assertEquals("error", Fixtures.json(res).path("imports").path(0).path("status").asText(), res.body());
    } finally {
      Settings.set(SettingsFile.GLOBAL, "members", "unlimited");
    }

    assertEquals(400, this.server.admin("POST", "/import-members.json").statusCode());
    assertEquals(403, this.server.call("POST", "/service/import-members.json", Fixtures.credentials(p + "old"), "data", data).statusCode());
  }
}
