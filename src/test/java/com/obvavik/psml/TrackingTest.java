package com.obvavik.psml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * TrackDocumentContent, TrackFragmentContent and CompareFragmentEdits.
 */
class TrackingTest {

  private final TestServer server = TestServer.get();

  private static final String ON = "/groups/" + Docs.GROUP + "/uris/";

  private String put(String doc, String fragment, String content) {
    HttpResponse<String> res = this.server.admin("POST", Docs.on(doc) + "put-fragment.xml", "fragment", fragment, "content", content);
    assertEquals(200, res.statusCode(), res.body());
    return Docs.find(res.body(), "editid=\"(\\d+)\"");
  }

  @Test
  void trackDocumentContent() {
    Docs.create(this.server, "tr-document");
    put("tr-document", "1", "<fragment id=\"1\"><heading level=\"1\">Changed title</heading></fragment>");
    put("tr-document", "2", "<fragment id=\"2\"><para>Added text</para></fragment>");
    HttpResponse<String> res = this.server.admin("GET", ON + "tr-document/track-document-content.xml");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().startsWith("<document"), res.body());
    assertTrue(res.body().contains("<ins>Added</ins>"), res.body());
    assertTrue(res.body().contains("Changed"), res.body());
    res = this.server.admin("GET", ON + "tr-document/track-document-content.xml", "versionid", "1", "compareid", "5");
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void trackFragmentContent() {
    Docs.create(this.server, "tr-fragment");
    String one = put("tr-fragment", "2", "<fragment id=\"2\"><para>One</para></fragment>");
    this.server.admin("POST", Docs.on("tr-fragment") + "create-edit-note.xml", "editid", one, "title", "Hold");
    String two = put("tr-fragment", "2", "<fragment id=\"2\"><para>One two</para></fragment>");
    HttpResponse<String> res = this.server.admin("GET", ON + "tr-fragment/track-fragment-content.xml", "fragment", "2");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().startsWith("<track-changes><result><psml><fragment id=\"2\">"), res.body());
    assertTrue(res.body().contains("<origin ref=\"" + one + "\""), res.body());
    assertTrue(res.body().contains("<origin ref=\"" + two + "\""), res.body());
    assertTrue(res.body().contains("role=\"Documentation-Original\""), res.body());
    assertEquals(400, this.server.admin("GET", ON + "tr-fragment/track-fragment-content.xml").statusCode());
  }

  @Test
  void compareFragmentEdits() {
    Docs.create(this.server, "tr-compare");
    String one = put("tr-compare", "2", "<fragment id=\"2\"><para>Red</para></fragment>");
    this.server.admin("POST", Docs.on("tr-compare") + "create-edit-note.xml", "editid", one, "title", "Hold");
    String two = put("tr-compare", "2", "<fragment id=\"2\"><para>Red and blue</para></fragment>");
    HttpResponse<String> res = this.server.admin("GET", ON + "tr-compare/compare-fragment-edits.xml", "fragment", "2",
        "start-editid", one, "end-editid", two);
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<edit id=\"" + one + "\""), res.body());
    assertTrue(res.body().contains("<edit id=\"" + two + "\""), res.body());
    assertTrue(res.body().contains("<diff>"), res.body());
    assertTrue(res.body().contains("<ins>blue</ins>"), res.body());
    // all of them: the original first
    res = this.server.admin("GET", ON + "tr-compare/compare-fragment-edits.xml", "fragment", "2", "intermediates", "all");
    assertTrue(res.body().contains("original=\"true\""), res.body());
    assertEquals(404, this.server.admin("GET", ON + "tr-compare/compare-fragment-edits.xml", "fragment", "nope").statusCode());
  }

}
