package com.obvavik.load;

import static com.obvavik.load.Uploads.GROUP;
import static com.obvavik.load.Uploads.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * the loading zone, its servlets (upload, get) and its generators (list, tree, delete,
 * clear, unzip). Each test has a zone of its own: an upload ID.
 */
class LoadingZoneServicesTest {

  private static final String ADMIN = TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD;

  private final TestServer server = TestServer.get();

  @BeforeEach
  void group() {
    Uploads.createGroup(this.server);
  }

  private HttpResponse<String> zone(String service, String method, String... params) {
    return this.server.admin(method, "/members/admin/groups/" + GROUP + "/" + service, params);
  }

  @Test
  void loadingZoneUpload() {
    HttpResponse<String> res = upload(this.server, "?group=" + GROUP + "&uploadid=up-1&folder=notes", "a.txt", "Note A", "b.txt", "Note B");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().startsWith("<upload uploadid=\"up-1\" group=\"acme-docs\">"), res.body());
    assertTrue(res.body().contains("path=\"notes/a.txt\"") && res.body().contains("path=\"notes/b.txt\""), res.body());
    // the same file again, unless it may be overwritten
    assertEquals(409, upload(this.server, "?group=" + GROUP + "&uploadid=up-1&folder=notes", "a.txt", "Again").statusCode());
    assertEquals(200, upload(this.server, "?group=" + GROUP + "&uploadid=up-1&folder=notes&overwrite=true", "a.txt", "Again").statusCode());
    // not multipart, and a group that does not exist
    assertEquals(400, this.server.call("POST", "/servlet/com.obvavik.load.servlets.LoadingZoneUpload", ADMIN, "group", GROUP).statusCode());
    assertEquals(404, upload(this.server, "?group=no-such-group", "a.txt", "A").statusCode());
  }

  @Test
  void loadingZoneGet() {
    upload(this.server, "?group=" + GROUP + "&uploadid=get-1", "a.txt", "Note A", "b.xml", "<b/>");
    HttpResponse<String> res = this.server.call("GET", "/servlet/com.obvavik.load.servlets.LoadingZoneGet", ADMIN,
        "group", GROUP, "uploadid", "get-1", "path", "a.txt");
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("Note A", res.body());
    assertTrue(res.headers().firstValue("Content-Disposition").orElse("").contains("a.txt"));
    res = this.server.call("GET", "/servlet/com.obvavik.load.servlets.LoadingZoneGet", ADMIN,
        "group", GROUP, "uploadid", "get-1", "path", "/b.xml");
    assertEquals("<b/>", res.body());
    assertEquals(404, this.server.call("GET", "/servlet/com.obvavik.load.servlets.LoadingZoneGet", ADMIN,
        "group", GROUP, "uploadid", "get-1", "path", "c.txt").statusCode());
  }

  @Test
  void loadingZone() {
    upload(this.server, "?group=" + GROUP + "&uploadid=list-1", "a.txt", "A", "b.txt", "B", "c.psml", Uploads.psml("C"));
    HttpResponse<String> res = zone("loading-zone.xml", "GET", "uploadid", "list-1", "media", "true");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<mediatype value=\"text/plain\" count=\"2\"/>"), res.body());
    assertTrue(res.body().contains("<mediatype value=\"application/vnd.obvavik.psml+xml\" count=\"1\"/>"), res.body());
    assertTrue(res.body().contains("title=\"C\""), res.body());
    res = zone("loading-zone.json", "GET", "uploadid", "list-1");
    assertTrue(res.body().contains("\"uploadid\":\"list-1\"") && res.body().contains("\"path\":\"b.txt\""), res.body());
    assertEquals(400, zone("loading-zone.xml", "GET", "uploadid", "../list-1").statusCode());
  }

  @Test
  void loadingZoneAsTree() {
    upload(this.server, "?group=" + GROUP + "&uploadid=tree-1&folder=x/y", "a.txt", "A", "b.txt", "B");
    HttpResponse<String> res = zone("loading-zone-as-tree.xml", "GET", "uploadid", "tree-1");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<file name=\"x\" path=\"x\""), res.body());
    assertTrue(res.body().matches(".*<file name=\"y\" path=\"x/y\"[^>]*type=\"folder\"><file name=\"a.txt\".*<file name=\"b.txt\".*</file></file>.*"), res.body());
    assertEquals(400, zone("loading-zone-as-tree.xml", "GET", "uploadid", "tree 1").statusCode());
  }

  @Test
  void loadingZoneDelete() {
    upload(this.server, "?group=" + GROUP + "&uploadid=del-1", "a.txt", "A", "b.txt", "B", "c.psml", Uploads.psml("C"));
    upload(this.server, "?group=" + GROUP + "&uploadid=del-1&folder=sub", "d.txt", "D");
    HttpResponse<String> res = zone("loading-zone-delete.xml", "DELETE", "uploadid", "del-1", "path", "sub");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("type=\"folder\"") && res.body().contains("status=\"deleted\""), res.body());
    res = zone("loading-zone-delete.xml", "DELETE", "uploadid", "del-1", "mediatype", "text/plain");
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("<mediatype value=\"text/plain\" status=\"deleted\"/>", res.body());
    String left = zone("loading-zone.xml", "GET", "uploadid", "del-1").body();
    assertTrue(left.contains("c.psml"), left);
    assertFalse(left.contains("a.txt") || left.contains("b.txt") || left.contains("sub"), left);
    assertEquals(400, zone("loading-zone-delete.xml", "DELETE", "uploadid", "del-1", "path", "/").statusCode());
  }

  @Test
  void loadingZoneClear() {
    upload(this.server, "?group=" + GROUP, "clear-a.txt", "A", "clear-b.txt", "B");
    HttpResponse<String> res = zone("loading-zone-clear.xml", "DELETE");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().matches("<load-clear filesremoved=\"\\d+\"/>"), res.body());
    String left = zone("loading-zone.xml", "GET").body();
    assertFalse(left.contains("clear-a.txt") || left.contains("clear-b.txt"), left);
    assertEquals(400, zone("loading-zone-clear.xml", "DELETE", "xlinkid", "999999").statusCode());
  }

  @Test
  void loadingZoneUnzip() {
    upload(this.server, "?group=" + GROUP + "&uploadid=zip-1", "pack.zip",
        Uploads.zip("docs/one.psml", Uploads.psml("One"), "docs/two.txt", "Two", "three.txt", "Three"));
    HttpResponse<String> res = zone("loading-zone-unzip.xml", "GET", "uploadid", "zip-1", "path", "pack.zip", "deleteoriginal", "true");
    assertEquals(202, res.statusCode(), res.body());
    String log = Uploads.awaitEnd(this.server, Uploads.threadId(res.body()));
    assertTrue(log.contains("status=\"completed\""), log);
    String tree = zone("loading-zone-as-tree.xml", "GET", "uploadid", "zip-1").body();
    assertTrue(tree.contains("path=\"docs/one.psml\"") && tree.contains("path=\"docs/two.txt\"") && tree.contains("path=\"three.txt\""), tree);
    assertFalse(tree.contains("pack.zip"), tree);
    assertEquals(400, zone("loading-zone-unzip.xml", "GET", "uploadid", "zip-1", "path", "pack.zip").statusCode());
  }

}
