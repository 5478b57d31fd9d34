package com.obvavik.xref;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.psml.Docs;
import com.obvavik.thread.UnresolveXRefsThread;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * XRefLoader, XRefTreeLoader, ListURIReverseXRefs and UnresolveXRefsThread, on
 * cross-references written in fragments through the API.
 */
class XRefsTest {

  private final TestServer server = TestServer.get();

  private static final String ON = "/groups/" + Docs.GROUP + "/uris/";

  private void link(String from, String fragment, String... xrefs) {
    HttpResponse<String> res = this.server.admin("POST", Docs.on(from) + "put-fragment.xml", "fragment", fragment,
        "content", "<fragment id=\"" + fragment + "\"><para>" + String.join(" ", xrefs) + "</para></fragment>");
    assertEquals(200, res.statusCode(), res.body());
  }

  private static String xref(String uriid, String frag, String type, boolean reverse, String title) {
    return "<xref uriid=\"" + uriid + "\" frag=\"" + frag + "\" display=\"document\" type=\"" + type
        + "\" reverselink=\"" + reverse + "\" reversetitle=\"Back to it\" title=\"" + title + "\">" + title + "</xref>";
  }

  @Test
  void xrefLoader() {
    String b = Docs.create(this.server, "xl-b");
    Docs.create(this.server, "xl-a");
    link("xl-a", "2", xref(b, "default", "none", true, "To B"), xref(b, "2", "see", false, "To B2"));
    HttpResponse<String> res = this.server.admin("GET", ON + "xl-a/x-ref-loader.xml");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<xrefs><xref "), res.body());
    assertTrue(res.body().contains("uriid=\"" + b + "\" frag=\"default\" display=\"document\" type=\"none\" title=\"To B\" reverselink=\"true\""), res.body());
    assertTrue(res.body().contains("frag=\"2\" display=\"document\" type=\"see\" title=\"To B2\""), res.body());
    res = this.server.admin("GET", ON + "xl-b/x-ref-loader.xml", "forward", "false");
    assertTrue(res.body().contains("<reversexrefs><reversexref "), res.body());
    assertTrue(res.body().contains("targetfrag=\"default\" title=\"Back to it\" forwardtitle=\"To B\" forwardtype=\"none\""), res.body());
    assertTrue(res.body().contains("targetfrag=\"2\" title=\"Back to it\" forwardtitle=\"To B2\" forwardtype=\"see\""), res.body());
    // the first one only, once edited away
    link("xl-a", "2", xref(b, "2", "see", false, "To B2"));
    res = this.server.admin("GET", ON + "xl-a/x-ref-loader.xml");
    assertFalse(res.body().contains("To B\""), res.body());
    assertTrue(res.body().contains("To B2"), res.body());
    assertEquals(400, this.server.admin("GET", ON + "xl-a/x-ref-loader.xml", "forward", "false", "reverse", "false").statusCode());
  }

  @Test
  void xrefTreeLoader() {
    String c = Docs.create(this.server, "xt-c");
    String b = Docs.create(this.server, "xt-b");
    Docs.create(this.server, "xt-a");
    link("xt-b", "2", xref(c, "default", "embed", false, "To C"));
    link("xt-a", "2", xref(b, "default", "embed", false, "To B"), xref(c, "2", "none", false, "Also C"));
    HttpResponse<String> res = this.server.admin("GET", ON + "xt-a/x-ref-tree-loader.xml", "forwarddepth", "2");
    assertEquals(200, res.statusCode(), res.body());
    String tree = res.body();
    assertTrue(tree.contains("<fragment id=\"2\"><xref "), tree);
    assertTrue(tree.contains("uriid=\"" + b + "\""), tree);
    assertTrue(tree.contains("title=\"Also C\""), tree);
    // B is embedded: its own cross-reference to C is in the tree, below it
    assertTrue(tree.indexOf("title=\"To C\"") > tree.indexOf("title=\"To B\""), tree);
    // the three cross-references, the one not followed too, reach a limit of three
    res = this.server.admin("GET", ON + "xt-a/x-ref-tree-loader.xml", "forwarddepth", "2", "xrefsize", "3");
    assertTrue(res.body().contains("<limitreached xrefs=\"3\""), res.body());
    // from C, the documents that point to it
    res = this.server.admin("GET", ON + "xt-c/x-ref-tree-loader.xml", "forward", "false", "reverse", "true", "reversedepth", "1");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<reversexref uriid=\"" + b + "\" urititle=\"Title of xt-b\""), res.body());
    assertTrue(res.body().contains("<fragment id=\"2\"><reversexref ") && res.body().contains("urititle=\"Title of xt-a\""), res.body());
    res = this.server.admin("GET", ON + "xt-a/x-ref-tree-loader.xml", "types", "none");
    assertFalse(res.body().contains("To B"), res.body());
    assertTrue(res.body().contains("Also C"), res.body());
    assertEquals(404, this.server.admin("GET", ON + "999999/x-ref-tree-loader.xml").statusCode());
  }

  @Test
  void listURIReverseXRefs() {
    String t = Docs.create(this.server, "xr-target");
    Docs.create(this.server, "xr-one");
    Docs.create(this.server, "xr-two");
    link("xr-one", "2", xref(t, "default", "none", false, "From one"));
    link("xr-two", "1", xref(t, "2", "none", false, "From two"));
    HttpResponse<String> res = this.server.admin("GET", "/members/~admin/uris/xr-target/list-uri-reverse-x-refs.xml");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().startsWith("<reversexrefs count-all-groups=\"2\">"), res.body());
    assertTrue(res.body().contains("forwardtitle=\"From one\"") && res.body().contains("forwardtitle=\"From two\""), res.body());
    res = this.server.admin("GET", "/members/~admin/uris/xr-target/list-uri-reverse-x-refs.xml", "pagesize", "1");
    assertTrue(res.body().contains("limitreached=\"true\"") || res.body().split("<reversexref ").length == 2, res.body());
    assertEquals(400, this.server.admin("GET", "/members/~admin/uris/xr-target/list-uri-reverse-x-refs.xml", "page", "0").statusCode());
  }

  @Test
  void unresolveXRefsThread() throws Exception {
    String t = Docs.create(this.server, "xu-target");
    Docs.create(this.server, "xu-source");
    link("xu-source", "1", xref(t, "default", "none", false, "One"));
    link("xu-source", "2", xref(t, "2", "none", false, "Two"));
    assertTrue(this.server.admin("GET", ON + "xu-source/x-ref-loader.xml").body().contains("title=\"Two\""));
    // started by its service
    HttpResponse<String> res = this.server.admin("POST", Docs.on("xu-source") + "unresolve-x-refs.xml");
    assertEquals(202, res.statusCode(), res.body());
    String xrefs;
    int tries = 0;
    do {
      Thread.sleep(100);
      xrefs = this.server.admin("GET", ON + "xu-source/x-ref-loader.xml").body();
    } while (xrefs.contains("<xref ") && ++tries < 100);
    assertFalse(xrefs.contains("<xref "), xrefs);
    xrefs = this.server.admin("GET", ON + "xu-target/x-ref-loader.xml").body();
    assertFalse(xrefs.contains("<reversexref "), xrefs);
    // nothing to do
    UnresolveXRefsThread none;
    try (Database db = Database.open()) {
      none = UnresolveXRefsThread.newInstance(TestServer.ADMIN, DatabaseQuery.getGroupByName(db, Docs.GROUP));
    }
    ProcessManager.getInstance().start(none);
    for (int i = 0; i < 50 && !none.isFinished(); i++) Thread.sleep(100);
    assertTrue(none.hasError());
  }

}
