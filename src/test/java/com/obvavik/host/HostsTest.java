/*
 * Checks the host administration calls through the shared TestServer. hostsAndAliases runs in
 * order through creating hosts and aliases, refused names, renaming, listings filtered by the
 * external flag and by page size, deletion, a host kept because a URI uses it, and an anonymous
 * call. modifyURIsOfAHost starts a background change of scheme and port for every URI of one host,
 * then polls until both URIs show it.
 */
package com.obvavik.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * hosts and host aliases, and the change of the URIs of a host in the background.
 */
class HostsTest {

  private final TestServer server = TestServer.get();

  @Test
  void hostsAndAliases() {
    HttpResponse<String> res = this.server.admin("POST", "/create-host.xml", "name", "Intranet.Example.com");
    assertEquals(200, res.statusCode(), res.body());
    // The host name is stored in lower case.
    assertTrue(res.body().contains("name=\"intranet.example.com\""), res.body());
    res = this.server.admin("POST", "/create-host.json", "name", "ext.example.org", "external", "true", "virtual", "true");
    assertEquals(200, res.statusCode(), res.body());
    // After lower-casing, the name repeats the first host, so the request is refused.
    assertEquals(400, this.server.admin("POST", "/create-host.xml", "name", "intranet.example.com").statusCode());
    // The only difference from the accepted ext.example.org call is the missing external=true.
    assertEquals(400, this.server.admin("POST", "/create-host.xml", "name", "virtual.example.com", "virtual", "true").statusCode());
    // A name with a space and '!' is refused.
    assertEquals(400, this.server.admin("POST", "/create-host.xml", "name", "bad host!").statusCode());

    res = this.server.admin("POST", "/create-hostalias.xml", "hostname", "intranet.example.com", "aliasname", "www.intranet.example.com");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("name=\"www.intranet.example.com\""), res.body());
    // An alias name already in use is refused, even for a different host.
    assertEquals(400, this.server.admin("POST", "/create-hostalias.xml", "hostname", "ext.example.org", "aliasname", "www.intranet.example.com").statusCode());
    // The host is unknown, so the answer is 404.
    assertEquals(404, this.server.admin("POST", "/create-hostalias.xml", "hostname", "nowhere.example.com", "aliasname", "x.example.com").statusCode());
    res = this.server.admin("POST", "/edit-hostalias.xml", "name", "www.intranet.example.com", "new-name", "web.intranet.example.com");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("name=\"web.intranet.example.com\""), res.body());

    // The host is renamed and made external in one call.
    res = this.server.admin("POST", "/edit-host.xml", "name", "intranet.example.com", "new-name", "wiki.example.com", "external", "true");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("name=\"wiki.example.com\""), res.body());
    // A host cannot be renamed to another host's name.
    assertEquals(400, this.server.admin("POST", "/edit-host.xml", "name", "wiki.example.com", "new-name", "ext.example.org").statusCode());
    // After the rename, the old name is no longer found.
    assertEquals(404, this.server.admin("POST", "/edit-host.xml", "name", "intranet.example.com", "external", "false").statusCode());

    res = this.server.admin("GET", "/get-all-hosts.xml");
    assertEquals(200, res.statusCode(), res.body());
    // Without the external parameter, the listing has localhost but not wiki.example.com, which
    // became external.
    assertTrue(res.body().contains("\"localhost\"") && !res.body().contains("\"wiki.example.com\""), res.body());
    res = this.server.admin("GET", "/get-all-hosts.xml", "external", "true");
    assertTrue(res.body().contains("\"wiki.example.com\"") && res.body().contains("\"ext.example.org\"") && !res.body().contains("\"localhost\""), res.body());
    res = this.server.admin("GET", "/get-external-hosts.xml");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("\"wiki.example.com\"") && res.body().contains("\"ext.example.org\"") && !res.body().contains("\"localhost\""), res.body());
    // Two external hosts with a page size of 1 give limitreached="true".
    res = this.server.admin("GET", "/get-all-hosts.xml", "external", "true", "pagesize", "1");
    assertTrue(res.body().contains("limitreached=\"true\""), res.body());

    assertEquals(200, this.server.admin("DELETE", "/delete-hostalias.xml", "name", "web.intranet.example.com").statusCode());
    // Deleting the same alias again gives 404.
    assertEquals(404, this.server.admin("DELETE", "/delete-hostalias.xml", "name", "web.intranet.example.com").statusCode());
    assertEquals(200, this.server.admin("DELETE", "/delete-host.xml", "name", "ext.example.org").statusCode());
    assertEquals(200, this.server.admin("DELETE", "/delete-host.xml", "name", "wiki.example.com").statusCode());
    assertFalse(this.server.admin("GET", "/get-external-hosts.xml").body().contains("example.com"));
    // a host that a URI uses stays
    assertEquals(201, this.server.admin("POST", "/members/admin/create-external-uri.xml", "url", "http://used.example.net/").statusCode());
    // A host that a URI uses cannot be deleted.
    assertEquals(400, this.server.admin("DELETE", "/delete-host.xml", "name", "used.example.net").statusCode());
    // A call without credentials is refused with 401.
    assertEquals(401, this.server.call("POST", "/service/create-host.xml", null, "name", "anon.example.com").statusCode());
  }

  @Test
  void modifyURIsOfAHost() throws InterruptedException {
    String[] ids = new String[2];
    for (int i = 0; i < 2; i++) {
      // Two external URIs on the same host, each answered with 201, whose ids are read from the
      // <externaluri id="..."> element.
      HttpResponse<String> res = this.server.admin("POST", "/members/admin/create-external-uri.xml", "url", "http://moved.example.net/page" + i, "title", "Page " + i);
      assertEquals(201, res.statusCode(), res.body());
      Matcher m = Pattern.compile("<externaluri id=\"(\\d+)\"").matcher(res.body());
      assertTrue(m.find(), res.body());
      ids[i] = m.group(1);
    }
    // The change is accepted with 202, and the answer holds a <thread element because the work
    // continues in the background.
    HttpResponse<String> res = this.server.admin("POST", "/members/admin/modify-ur-is.xml", "host", "moved.example.net", "scheme", "https", "port", "8443");
    assertEquals(202, res.statusCode(), res.body());
    assertTrue(res.body().contains("<thread"), res.body());
    for (String id : ids) {
      String body = "";
      // Each URI is read again up to 50 times, 100 ms apart, until it shows the https scheme. The
      // port is then checked as well.
      for (int i = 0; i < 50 && !body.contains("scheme=\"https\""); i++) {
        Thread.sleep(100);
        body = this.server.admin("GET", "/uris/" + id + "/get-uri.xml").body();
      }
      assertTrue(body.contains("scheme=\"https\"") && body.contains("port=\"8443\""), body);
    }
    // A change without a host is refused.
    assertEquals(400, this.server.admin("POST", "/members/admin/modify-ur-is.xml", "scheme", "https").statusCode());
  }

}
