/*
 * Writes two files straight to disk in a member's temporary folder inside their personal group,
 * then fetches them through the member resource servlet. Another member is refused. HEAD leaves a
 * file in place, while GET serves it and removes it, so a second GET gives 404. The file can be
 * named in the URL path or in a "path" parameter; a path that climbs out of the folder, or that
 * names no group, is refused.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * member resources (resource/MemberResourceServlet): the files left for a member in a
 * group's temporary folder (as reports and exports are), served once to that member only.
 */
class MemberResourceServletTest {

  private static final String SERVLET = "/servlet/com.obvavik.resource.MemberResourceServlet/";

  private final TestServer server = TestServer.get();

  @Test
  void servedOnceToTheMember() throws Exception {
    String name = Fixtures.unique("res");
    String id = Fixtures.createMember(this.server, name).path("id").asText();
    HttpResponse<String> res = this.server.admin("POST", "/members/" + id + "/create-personal-group.json");
    assertEquals(200, res.statusCode(), res.body());
    String group = Fixtures.json(res).path("name").asText();
    // the member's temporary folder in the group (documentPath WEB-INF/data, a folder per name part)
    Path folder = this.server.webapp.resolve("WEB-INF/data/" + group.replace('-', '/') + "/.temp/" + id);
    Files.createDirectories(folder);
    Files.writeString(folder.resolve("report.xml"), "<report>ok</report>");
    Files.writeString(folder.resolve("usage.json"), "{\"count\":2}");
    String me = Fixtures.credentials(name);

    // someone else may not have them
    String other = Fixtures.unique("res");
    Fixtures.createMember(this.server, other);
    assertEquals(403, this.server.call("GET", SERVLET + group + "/report.xml", Fixtures.credentials(other)).statusCode());

    // HEAD answers 200 but leaves the file on disk, as the next line checks; only a GET consumes
    // it.
    assertEquals(200, this.server.call("HEAD", SERVLET + group + "/report.xml", me).statusCode());
    assertTrue(Files.exists(folder.resolve("report.xml")));
    res = this.server.call("GET", SERVLET + group + "/report.xml", me);
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("<report>ok</report>", res.body());
    assertTrue(res.headers().firstValue("Content-Type").orElse("").contains("xml"), res.headers().toString());
    // The same servlet reads the file named in a "path" parameter instead of the URL path. By now
    // the first file is gone after its GET.
    res = this.server.call("GET", SERVLET, me, "path", "/" + group + "/usage.json");
    assertEquals("{\"count\":2}", res.body());
    assertFalse(Files.exists(folder.resolve("report.xml")));
    assertEquals(404, this.server.call("GET", SERVLET + group + "/report.xml", me).statusCode());

    // A path containing ".." is refused with 400, and so is a path holding only a file name with
    // no group.
    assertEquals(400, this.server.call("GET", SERVLET, me, "path", "/" + group + "/../../x.xml").statusCode());
    assertEquals(400, this.server.call("GET", SERVLET + "report.xml", me).statusCode());
  }
}
