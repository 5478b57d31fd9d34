package com.obvavik.organization;

import static com.obvavik.MiscFixtures.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.MiscFixtures;
import com.obvavik.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * the organization's configuration, documents and favicon.
 */
class OrganizationTest {

  private final TestServer server = TestServer.get();

  @Test
  void configurations() {
    MiscFixtures.acme(this.server);
    String security = ok(this.server.admin("GET", "/get-security-config.xml", "reload", "true")).body();
    assertTrue(security.contains("type=\"reset-password\""), security);
    assertTrue(ok(this.server.admin("GET", "/get-ui-config.json")).body().contains("blue"));
    String email = ok(this.server.admin("GET", "/groups/acme-docs/get-email-config.xml")).body();
    assertTrue(email.startsWith("<"), email);
    assertEquals(401, this.server.call("GET", "/service/get-security-config.xml", null).statusCode());
  }

  @Test
  void markdownDocumentOfTheGlobalTemplate() throws Exception {
    MiscFixtures.acme(this.server);
    assertEquals(400, this.server.admin("GET", "/markdown-document.xml", "name", "terms").statusCode());
    Path global = this.server.webapp.resolve("WEB-INF/config/global.properties");
    String settings = Files.readString(global);
    Path organization = Files.createDirectories(this.server.webapp.resolve("WEB-INF/config/template/acme/organization"));
    Files.writeString(organization.resolve("terms.md"), "# Terms of use\n\nBe *kind* to the documents.\n\n- one\n- two\n");
    Files.writeString(global, settings + "\nglobalTemplate=acme\n");
    try {
      ok(this.server.admin("GET", "/get-server-properties.xml", "reload", "true"));
      String doc = ok(this.server.admin("GET", "/markdown-document.xml", "name", "terms")).body();
      assertTrue(doc.contains("Terms of use") && doc.contains("kind"), doc);
      assertEquals(404, this.server.admin("GET", "/markdown-document.xml", "name", "privacy").statusCode());
    } finally {
      Files.writeString(global, settings);
      ok(this.server.admin("GET", "/get-server-properties.xml", "reload", "true"));
    }
  }

  @Test
  void favicon() {
    HttpResponse<String> res = this.server.call("GET", "/servlet/com.obvavik.organization.OrganizationFaviconServlet", null);
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("image/svg+xml", res.headers().firstValue("Content-Type").orElse("").replaceAll(";.*", ""));
    assertTrue(res.body().contains("<svg"), res.body());
  }

}
