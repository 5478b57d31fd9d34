package com.obvavik.uri;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * the external URIs (URLs), from the service servlet. The "outside" sites are pages served
 * by the test server itself under the loopback addresses 127.0.0.1 and 127.0.0.2, which are not
 * its own host name (localhost), so that their URLs are external and can be fetched.
 */
class ExternalURITest {

  /**
   * Every request, the web application path and the port come from this server object.
   */
  private final TestServer server = TestServer.get();

  /** A site of its own for each test, "http://127.0.0.x:port/ps/ext-name/". */
  private String site(String host, String name) {
    try {
      Path folder = this.server.webapp.resolve("ext-" + name);
      Files.createDirectories(folder);
      Files.writeString(folder.resolve("page.html"), "<html><head><title>Acme " + name + "</title>"
          + "<meta name=\"description\" content=\"About acme " + name + "\"/><link rel=\"icon\" href=\"icon.png\"/></head>"
          + "<body><p>Acme</p></body></html>");
      Files.writeString(folder.resolve("other.html"), "<html><head><title>Other " + name + "</title></head><body/></html>");
    } catch (IOException ex) {
      // Wrapped as unchecked so the tests can call this helper without declaring IOException.
      throw new UncheckedIOException(ex);
    }
    return "http://" + host + ":" + this.server.port + "/ps/ext-" + name + "/";
  }

  private HttpResponse<String> create(String url, String... params) {
    // Puts "url" and the URL ahead of the other parameters. create(u, "labels", "acme,web") posts
    // url=u and labels=acme,web. The array is two longer than params, and params is copied in from
    // index 2.
    String[] all = new String[params.length + 2];
    all[0] = "url";
    all[1] = url;
    System.arraycopy(params, 0, all, 2, params.length);
    return this.server.admin("POST", "/members/admin/create-external-uri.xml", all);
  }

  private static String id(String xml) {
    // Reads the ID from the first externaluri element and fails the test, showing the body, if
    // there is none.
    Matcher m = Pattern.compile("<externaluri id=\"(\\d+)\"").matcher(xml);
    assertTrue(m.find(), xml);
    return m.group(1);
  }

  /** The ID of an internal URI: the folder of a group. */
  private String internalURI() {
    // Makes the project acme and its group docs, then resolves that group's folder by a localhost
    // URL. localhost is the server's own host, so this gives an internal URI. The two creations
    // are not asserted, since archiveAndUnarchiveExternalURIs, deleteExternalURIs and
    // mergeExternalURIs all call this method.
    this.server.admin("POST", "/members/admin/create-group.xml", "shortname", "acme", "description", "Acme", "project", "true");
    this.server.admin("POST", "/members/admin/create-group.xml", "shortname", "docs", "projectname", "acme", "description", "Acme docs");
    HttpResponse<String> res = this.server.admin("GET", "/members/admin/groups/acme-docs/get-uri-with-url.xml",
        "url", "http://localhost:" + this.server.port + "/ps/acme/docs");
    assertEquals(200, res.statusCode(), res.body());
    Matcher m = Pattern.compile("<uri id=\"(\\d+)\"").matcher(res.body());
    assertTrue(m.find(), res.body());
    return m.group(1);
  }

  @Test
  void createExternalURIs() {
    String site = site("127.0.0.1", "create");
    HttpResponse<String> res = create(site + "page.html", "labels", "acme,web");
    // A new external URI is answered with 201, not 200.
    assertEquals(201, res.statusCode(), res.body());
    // title and description from the page itself
    assertTrue(res.body().contains("host=\"127.0.0.1\""), res.body());
    assertTrue(res.body().contains("title=\"Acme create\""), res.body());
    assertTrue(res.body().contains("<description>About acme create</description>"), res.body());
    assertTrue(res.body().contains("<labels>acme,web</labels>"), res.body());
    // A given title and size take the place of what the page would supply, and the size comes back
    // as the attribute size="12".
    res = create(site + "other.html", "title", "Given title", "size", "12");
    assertEquals(201, res.statusCode(), res.body());
    assertTrue(res.body().contains("title=\"Given title\"") && res.body().contains("size=\"12\""), res.body());
    String id = id(res.body());
    // the same URL again
    res = create(site + "other.html");
    assertEquals(400, res.statusCode(), res.body());
    // The refusal names the existing URI's ID in parentheses, as in "(42)" for ID 42.
    assertTrue(res.body().contains("(" + id + ")"), res.body());
    // A negative size is refused with 400.
    assertEquals(400, create(site + "third.html", "size", "-3").statusCode());
  }

  @Test
  void editExternalURI() {
    String site = site("127.0.0.1", "edit");
    String id = id(create(site + "page.html").body());
    String other = id(create(site + "other.html").body());
    // Changing url moves the URI: its path becomes /ps/ext-edit/moved.html, a page that was never
    // written.
    HttpResponse<String> res = this.server.admin("POST", "/members/admin/uris/" + id + "/edit-external-uri.xml",
        "title", "Edited", "description", "Edited description", "labels", "one,two", "url", site + "moved.html");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("path=\"/ps/ext-edit/moved.html\""), res.body());
    assertTrue(res.body().contains("title=\"Edited\"") && res.body().contains("<labels>one,two</labels>"), res.body());
    assertTrue(res.body().contains("<description>Edited description</description>"), res.body());
    // the URL of another URI
    res = this.server.admin("POST", "/members/admin/uris/" + id + "/edit-external-uri.xml", "url", site + "other.html");
    // Taking the URL of another external URI is refused.
    assertEquals(400, res.statusCode(), res.body());
    // The other URI still answers to its URL, and its ID is the failure message.
    assertEquals(200, this.server.admin("GET", "/members/admin/get-external-uri-with-url.xml", "url", site + "other.html").statusCode(), other);
  }

  @Test
  void archiveAndUnarchiveExternalURIs() {
    // This host is also used by getExternalURIsForHost, so these URIs may show in its listing too.
    String site = site("127.0.0.2", "archive");
    String a = id(create(site + "page.html").body());
    String b = id(create(site + "other.html").body());
    for (String id : new String[] {a, b}) {
      HttpResponse<String> res = this.server.admin("POST", "/members/admin/uris/" + id + "/archive-external-uri.xml");
      assertEquals(200, res.statusCode(), res.body());
      assertTrue(res.body().contains("archived=\"true\""), res.body());
    }
    // With archived=true the host listing gives archived URIs, and both archived pages are checked
    // for.
    String archived = this.server.admin("GET", "/get-external-ur-is-for-host.xml", "host", "127.0.0.2", "archived", "true").body();
    assertTrue(archived.contains("/ps/ext-archive/page.html") && archived.contains("/ps/ext-archive/other.html"), archived);
    HttpResponse<String> res = this.server.admin("POST", "/members/admin/uris/" + a + "/unarchive-external-uri.xml");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("archived=\"false\""), res.body());
    archived = this.server.admin("GET", "/get-external-ur-is-for-host.xml", "host", "127.0.0.2", "archived", "true").body();
    // Only page.html is checked for absence here; other.html stays archived.
    assertFalse(archived.contains("/ps/ext-archive/page.html"), archived);
    // only external URIs
    String folder = internalURI();
    // A group folder is not an external URI, so archiving it and unarchiving it are both refused
    // with 403.
    assertEquals(403, this.server.admin("POST", "/members/admin/uris/" + folder + "/archive-external-uri.xml").statusCode());
    assertEquals(403, this.server.admin("POST", "/members/admin/uris/" + folder + "/unarchive-external-uri.xml").statusCode());
  }

  @Test
  void deleteExternalURIs() {
    String site = site("127.0.0.1", "delete");
    for (String page : new String[] {"page.html", "other.html"}) {
      String id = id(create(site + page).body());
      // The delete path carries no member or group prefix.
      HttpResponse<String> res = this.server.admin("DELETE", "/uris/" + id + "/delete-external-uri.xml");
      assertEquals(200, res.statusCode(), res.body());
      assertTrue(res.body().contains("<uri-delete/>"), res.body());
      // Once deleted, the URL no longer resolves.
      assertEquals(404, this.server.admin("GET", "/members/admin/get-external-uri-with-url.xml", "url", site + page).statusCode());
    }
    assertEquals(403, this.server.admin("DELETE", "/uris/" + internalURI() + "/delete-external-uri.xml").statusCode());
  }

  @Test
  void mergeExternalURIs() {
    String site = site("127.0.0.1", "merge");
    String kept = id(create(site + "page.html").body());
    String other = id(create(site + "other.html").body());
    // third.html is never written; its creation is not asserted.
    create(site + "third.html");
    // Called for the group acme-docs, which the comment below is posted in.
    internalURI();
    // a discussion on the URL merged moves to the URL kept
    HttpResponse<String> comment = this.server.admin("POST", "/members/admin/groups/acme-docs/uris/" + other + "/create-comment.xml",
        "title", "About other", "content", "Worth a look", "groups", "acme-docs");
    // Any status below 300 counts, so either 200 or 201 passes.
    assertTrue(comment.statusCode() < 300, comment.body());
    for (String merged : new String[] {"other.html", "third.html"}) {
      HttpResponse<String> res = this.server.admin("POST", "/members/admin/uris/" + kept + "/merge-external-uri.xml", "url", site + merged);
      assertEquals(200, res.statusCode(), res.body());
      // The opening tag counts what moved to the kept URI. links is 0 both times; discussions is 1
      // for other.html, which carries the comment, and 0 for third.html.
      assertTrue(res.body().startsWith("<uri-merge links=\"0\" discussions=\"" + ("other.html".equals(merged) ? 1 : 0) + "\">"), res.body());
      // The answer describes the kept URI, not the merged one.
      assertEquals(kept, id(res.body()));
      String gone = this.server.admin("GET", "/members/admin/get-external-uri-with-url.xml", "url", site + merged).body();
      // The merged URL still resolves, now to an archived URI.
      assertTrue(gone.contains("archived=\"true\""), gone);
    }
    HttpResponse<String> res = this.server.admin("POST", "/members/admin/uris/" + kept + "/merge-external-uri.xml", "url", site + "page.html");
    // Merging the kept URI's own URL into it is refused.
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void getExternalURIWithURL() {
    String site = site("127.0.0.1", "get");
    for (String page : new String[] {"page.html", "other.html"}) {
      String id = id(create(site + page).body());
      HttpResponse<String> res = this.server.admin("GET", "/members/admin/get-external-uri-with-url.json", "url", site + page);
      assertEquals(200, res.statusCode(), res.body());
      // In JSON the ID is an unquoted number, so "\"id\":" + id matches the field directly.
      assertTrue(res.body().contains("\"id\":" + id), res.body());
      assertTrue(res.body().contains("\"url\":\"" + site + page + "\""), res.body());
    }
    assertEquals(404, this.server.admin("GET", "/members/admin/get-external-uri-with-url.xml", "url", site + "none.html").statusCode());
    // A malformed URL gets 400, while a well-formed unknown one above gets 404.
    assertEquals(400, this.server.admin("GET", "/members/admin/get-external-uri-with-url.xml", "url", "not a url").statusCode());
  }

  @Test
  void getExternalURIsForHost() {
    String site = site("127.0.0.2", "host");
    create(site + "page.html");
    create(site + "other.html");
    String all = this.server.admin("GET", "/get-external-ur-is-for-host.xml", "host", "127.0.0.2").body();
    assertTrue(all.contains("/ps/ext-host/page.html") && all.contains("/ps/ext-host/other.html"), all);
    // Only URIs of the requested host appear; none carries host 127.0.0.1.
    assertFalse(all.contains("host=\"127.0.0.1\""), all);
    String page = this.server.admin("GET", "/get-external-ur-is-for-host.xml", "host", "127.0.0.2", "pagesize", "1").body();
    assertTrue(page.startsWith("<uris limitreached=\"true\">"), page);
    // Splitting on the element's opening gives one more piece than there are occurrences, so a
    // body with one element splits into two pieces and the count is 1.
    assertEquals(1, page.split("<externaluri ").length - 1, page);
    page = this.server.admin("GET", "/get-external-ur-is-for-host.json", "host", "127.0.0.2", "pagesize", "1").body();
    // The JSON form puts limitreached before the list.
    assertTrue(page.startsWith("{\"limitreached\":true,\"uris\":[{"), page);
    // Without a host parameter the call gets 400.
    assertEquals(400, this.server.admin("GET", "/get-external-ur-is-for-host.xml").statusCode());
  }

  @Test
  void fetchExternalURIMetadata() {
    String site = site("127.0.0.1", "fetch");
    String id = id(create(site + "page.html").body());
    // reload=true asks the server to fetch the page again.
    HttpResponse<String> res = this.server.admin("GET", "/uris/" + id + "/fetch-external-uri-metadata.xml", "reload", "true");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("status=\"ok\"") && res.body().contains("title=\"Acme fetch\""), res.body());
    // The page's relative href "icon.png" is resolved against the page's folder, giving site +
    // "icon.png".
    assertTrue(res.body().contains("icon=\"" + site + "icon.png\""), res.body());
    res = this.server.admin("GET", "/uris/" + id + "/fetch-external-uri-metadata.xml", "method", "HEAD");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("status=\"ok\""), res.body());
    // missing.html was never written, yet it can be created as an external URI.
    String missing = id(create(site + "missing.html").body());
    // The method is given in lower case and still accepted; the missing page is reported as
    // not_found.
    res = this.server.admin("GET", "/uris/" + missing + "/fetch-external-uri-metadata.xml", "method", "head");
    assertTrue(res.body().contains("status=\"not_found\""), res.body());
    // POST is not an accepted fetch method.
    assertEquals(400, this.server.admin("GET", "/uris/" + id + "/fetch-external-uri-metadata.xml", "method", "POST").statusCode());
  }

  @Test
  void listURLConfigs() throws IOException {
    // a type whose config is invalid, listed before the others
    Path broken = this.server.webapp.resolve("WEB-INF/template/default/url/abroken/url-config.xml");
    // The folder name abroken sorts ahead of the other URL types, and "<nothing/>" is not a valid
    // config.
    Files.createDirectories(broken.getParent());
    Files.writeString(broken, "<nothing/>");
    HttpResponse<String> res;
    // The file and its folder are removed in finally, before any assertion, so the broken type is
    // gone even when the request throws. The folder can be deleted because the file was deleted
    // first.
    try {
      res = this.server.admin("GET", "/list-url-configs.xml");
    } finally {
      Files.delete(broken);
      Files.delete(broken.getParent());
    }
    assertEquals(200, res.statusCode(), res.body());
    // The broken type is still listed, with an error attribute and its definedby taken from the
    // default template.
    assertTrue(res.body().contains("<url-type name=\"abroken\" definedby=\"default\" error="), res.body());
    assertTrue(res.body().contains("<url-type name=\"pdf\""), res.body());
    // The pdf type lists its media type, and the list closes properly after the broken entry.
    assertTrue(res.body().contains("<mediatype name=\"application/pdf\"/>") && res.body().endsWith("</url-types>"), res.body());
    // Without credentials the same list is refused with 401.
    assertEquals(401, this.server.call("GET", "/service/list-url-configs.xml", null).statusCode());
  }

}
