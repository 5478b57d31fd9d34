package com.obvavik.psml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * RevertFragment, and RevertDocument with its mediator (psml/mediator).
 */
class RevertTest {

  private final TestServer server = TestServer.get();

  private String put(String doc, String fragment, String content) {
    HttpResponse<String> res = this.server.admin("POST", Docs.on(doc) + "put-fragment.xml", "fragment", fragment, "content", content);
    assertEquals(200, res.statusCode(), res.body());
    return Docs.find(res.body(), "editid=\"(\\d+)\"");
  }

  private String fragment(String doc, String fragment) {
    return this.server.admin("GET", Docs.on(doc) + "get-fragment.xml", "fragment", fragment).body();
  }

  @Test
  void revertFragment() {
    Docs.create(this.server, "rv-fragment");
    put("rv-fragment", "1", "<fragment id=\"1\"><heading level=\"1\">Other title</heading></fragment>");
    put("rv-fragment", "2", "<fragment id=\"2\"><para>First</para></fragment>");
    // the edits of the same member within minutes are one edit: back to the original content
    String edits = this.server.admin("GET", "/groups/" + Docs.GROUP + "/uris/rv-fragment/track-fragment-content.xml",
        "fragment", "2").body();
    String original = Docs.find(edits, "<edit id=\"(\\d+)\"[^>]*role=\"Documentation-Original\"");
    HttpResponse<String> res = this.server.admin("POST", Docs.on("rv-fragment") + "revert-fragment.xml", "fragment", "2",
        "editid", original, "note", "Back to the original");
    assertEquals(200, res.statusCode(), res.body());
    // 0 for the original
    res = this.server.admin("POST", Docs.on("rv-fragment") + "revert-fragment.xml", "fragment", "1", "editid", "0");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(fragment("rv-fragment", "1").contains("Title of rv-fragment"), fragment("rv-fragment", "1"));
    assertTrue(fragment("rv-fragment", "2").contains("<para/>"), fragment("rv-fragment", "2"));
    res = this.server.admin("POST", Docs.on("rv-fragment") + "revert-fragment.xml", "fragment", "2", "editid", "999999");
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void revertDeletedFragment() {
    Docs.create(this.server, "rv-deleted");
    String[] edits = new String[3];
    for (int i = 0; i < 3; i++) {
      HttpResponse<String> res = this.server.admin("POST", Docs.on("rv-deleted") + "create-fragment.xml", "section", "content",
          "fragment", "r" + i, "content", "<fragment id=\"r" + i + "\"><para>R" + i + "</para></fragment>");
      edits[i] = Docs.find(res.body(), "editid=\"(\\d+)\"");
    }
    // each goes back where it was, in the newest structure
    for (int i : new int[] {1, 2}) {
      assertEquals(200, this.server.admin("DELETE", Docs.on("rv-deleted") + "delete-fragment.xml", "fragment", "r" + i).statusCode());
      HttpResponse<String> res = this.server.admin("POST", Docs.on("rv-deleted") + "revert-fragment.xml", "fragment", "r" + i,
          "editid", edits[i]);
      assertEquals(200, res.statusCode(), res.body());
      String structures = this.server.admin("GET", "/groups/" + Docs.GROUP + "/uris/rv-deleted/list-structure-edits.xml").body();
      assertTrue(structures.endsWith("<section id=\"content\"><fragment-ref id=\"2\"/><fragment-ref id=\"r0\"/>"
          + "<fragment-ref id=\"r1\"/><fragment-ref id=\"r2\"/></section></document></content></content></edit></structure-edits>"), structures);
    }
    // a deleted fragment without an original
    this.server.admin("DELETE", Docs.on("rv-deleted") + "delete-fragment.xml", "fragment", "r0");
    HttpResponse<String> res = this.server.admin("POST", Docs.on("rv-deleted") + "revert-fragment.xml", "fragment", "r0", "editid", "0");
    assertEquals(404, res.statusCode(), res.body());
  }

  @Test
  void revertDocument() {
    String target = Docs.create(this.server, "rv-target");
    Docs.create(this.server, "rv-document");
    put("rv-document", "1", "<fragment id=\"1\"><heading level=\"1\">Version one</heading></fragment>");
    put("rv-document", "2", "<fragment id=\"2\"><para>Link to <xref uriid=\"" + target + "\" frag=\"default\" display=\"document\""
        + " type=\"none\" reverselink=\"true\" title=\"Target\">target</xref></para></fragment>");
    HttpResponse<String> res = this.server.admin("POST", Docs.on("rv-document") + "create-version.xml", "name", "1.0");
    assertEquals(200, res.statusCode(), res.body());
    String version = Docs.find(res.body(), "<version id=\"(\\d+)\"");
    put("rv-document", "1", "<fragment id=\"1\"><heading level=\"1\">Version two</heading></fragment>");
    put("rv-document", "2", "<fragment id=\"2\"><para>No link</para></fragment>");
    String xrefs = this.server.admin("GET", "/groups/" + Docs.GROUP + "/uris/rv-document/x-ref-loader.xml").body();
    assertFalse(xrefs.contains("<xref "), xrefs);
    res = this.server.admin("POST", Docs.on("rv-document") + "revert-document.xml", "versionid", version);
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(fragment("rv-document", "1").contains("Version one"), fragment("rv-document", "1"));
    assertTrue(fragment("rv-document", "2").contains("uriid=\"" + target + "\""), fragment("rv-document", "2"));
    // the mediator made the cross-reference again
    xrefs = this.server.admin("GET", "/groups/" + Docs.GROUP + "/uris/rv-document/x-ref-loader.xml").body();
    assertTrue(xrefs.contains("<xref ") && xrefs.contains("uriid=\"" + target + "\""), xrefs);
    res = this.server.admin("POST", Docs.on("rv-document") + "revert-document.xml", "versionid", "999999");
    assertEquals(400, res.statusCode(), res.body());
  }

}
