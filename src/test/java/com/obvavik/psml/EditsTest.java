package com.obvavik.psml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * EditProperty, EditInlineLabel, CreateEditNote, GetDraftEdits and ArchiveDraft.
 */
class EditsTest {

  private final TestServer server = TestServer.get();

  private String fragment(String doc, String fragment, boolean draft) {
    return this.server.admin("GET", Docs.on(doc) + "get-fragment.xml", "fragment", fragment,
        "includedraft", Boolean.toString(draft)).body();
  }

  @Test
  void editProperty() {
    Docs.create(this.server, "ed-property");
    this.server.admin("POST", Docs.on("ed-property") + "create-fragment.xml", "section", "content", "fragment", "p",
        "content", "<properties-fragment id=\"p\"><property name=\"status\" title=\"Status\" value=\"draft\"/>"
        + "<property name=\"owner\" title=\"Owner\" value=\"ann\"/></properties-fragment>");
    HttpResponse<String> res = this.server.admin("POST", Docs.on("ed-property") + "edit-property.xml", "fragment", "p",
        "name", "status", "oldvalue", "draft", "newvalue", "final");
    assertEquals(200, res.statusCode(), res.body());
    res = this.server.admin("POST", Docs.on("ed-property") + "edit-property.xml", "fragment", "p",
        "name", "owner", "oldvalue", "ann", "newvalue", "bob");
    assertEquals(200, res.statusCode(), res.body());
    String p = fragment("ed-property", "p", false);
    assertTrue(p.contains("name=\"status\" title=\"Status\" value=\"final\""), p);
    assertTrue(p.contains("name=\"owner\" title=\"Owner\" value=\"bob\""), p);
    res = this.server.admin("POST", Docs.on("ed-property") + "edit-property.xml", "fragment", "p",
        "name", "status", "oldvalue", "draft", "newvalue", "again");
    assertEquals(404, res.statusCode(), res.body());
  }

  @Test
  void editPropertyOnlyInAGroupOfTheDocument() {
    Docs.create(this.server, "ed-other");
    this.server.admin("POST", Docs.on("ed-other") + "create-fragment.xml", "section", "content", "fragment", "p",
        "content", "<properties-fragment id=\"p\"><property name=\"status\" value=\"draft\"/></properties-fragment>");
    // a reviewer of the document's group who contributes to another group
    assertEquals(200, this.server.admin("POST", "/members/~admin/create-group.xml", "projectname", "acme", "shortname", "refs",
        "description", "Acme references").statusCode());
    assertEquals(200, this.server.admin("POST", "/groups/acme-refs/create-membership.xml", "username", "ed_rex", "email", "rex@docs.test",
        "password", "Rex!Passw0rd#Strong", "auto-activate", "true", "welcome-email", "false", "role", "contributor").statusCode());
    assertEquals(200, this.server.admin("POST", "/groups/" + Docs.GROUP + "/invite-member.xml", "email", "rex@docs.test",
        "invitation", "false", "role", "reviewer", "welcome-email", "false").statusCode());
    HttpResponse<String> res = this.server.call("POST", "/service/members/ed_rex/groups/acme-refs/uris/ed-other/edit-property.xml",
        "ed_rex:Rex!Passw0rd#Strong", "fragment", "p", "name", "status", "oldvalue", "draft", "newvalue", "final");
    assertEquals(403, res.statusCode(), res.body());
    assertTrue(fragment("ed-other", "p", false).contains("value=\"draft\""));
  }

  @Test
  void editInlineLabel() {
    Docs.create(this.server, "ed-label");
    this.server.admin("POST", Docs.on("ed-label") + "put-fragment.xml", "fragment", "2", "content",
        "<fragment id=\"2\"><para>See <inline label=\"term\">alpha</inline> and <inline label=\"term\">gamma</inline></para></fragment>");
    HttpResponse<String> res = this.server.admin("POST", Docs.on("ed-label") + "edit-inline-label.xml", "fragment", "2",
        "label", "term", "oldcontent", "alpha", "newcontent", "beta");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<inline label=\"term\">beta</inline>"), res.body());
    String f = fragment("ed-label", "2", false);
    assertTrue(f.contains("<inline label=\"term\">beta</inline> and <inline label=\"term\">gamma</inline>"), f);
    res = this.server.admin("POST", Docs.on("ed-label") + "edit-inline-label.xml", "fragment", "2",
        "label", "term", "oldcontent", "alpha", "newcontent", "delta");
    assertEquals(404, res.statusCode(), res.body());
  }

  @Test
  void createEditNote() {
    Docs.create(this.server, "ed-note");
    HttpResponse<String> res = this.server.admin("POST", Docs.on("ed-note") + "put-fragment.xml", "fragment", "2",
        "content", "<fragment id=\"2\"><para>Noted</para></fragment>");
    String editid = Docs.find(res.body(), "editid=\"(\\d+)\"");
    res = this.server.admin("POST", Docs.on("ed-note") + "create-edit-note.xml", "editid", editid, "title", "Why",
        "content", "Asked by the editor", "labels", "review");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("title=\"Why\""), res.body());
    res = this.server.admin("POST", Docs.on("ed-note") + "create-edit-note.xml", "fragment", "1", "title", "Original");
    assertEquals(200, res.statusCode(), res.body());
    res = this.server.admin("GET", "/groups/" + Docs.GROUP + "/uris/ed-note/compare-fragment-edits.xml", "fragment", "2");
    assertTrue(res.body().contains("<notes><note") && res.body().contains("Asked by the editor"), res.body());
    res = this.server.admin("POST", Docs.on("ed-note") + "create-edit-note.xml", "title", "Nowhere");
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void getDraftEditsAndArchiveDraft() {
    Docs.create(this.server, "ed-draft");
    HttpResponse<String> res = this.server.admin("POST", Docs.on("ed-draft") + "put-fragment.xml", "fragment", "1", "draft", "true",
        "content", "<fragment id=\"1\"><heading level=\"1\">Draft title</heading></fragment>");
    assertEquals(200, res.statusCode(), res.body());
    String draft1 = Docs.find(res.body(), "editid=\"(\\d+)\"");
    res = this.server.admin("POST", Docs.on("ed-draft") + "put-fragment.xml", "fragment", "2", "draft", "true",
        "content", "<fragment id=\"2\"><para>Draft text</para></fragment>");
    String draft2 = Docs.find(res.body(), "editid=\"(\\d+)\"");
    // the drafts are seen only when asked for
    assertTrue(fragment("ed-draft", "1", true).contains("Draft title"));
    assertFalse(fragment("ed-draft", "1", false).contains("Draft title"));
    String drafts = this.server.admin("GET", "/groups/" + Docs.GROUP + "/uris/ed-draft/get-draft-edits.xml").body();
    assertTrue(drafts.contains("<draft id=\"" + draft1 + "\" fragment=\"1\""), drafts);
    assertTrue(drafts.contains("<draft id=\"" + draft2 + "\" fragment=\"2\""), drafts);
    res = this.server.admin("POST", Docs.on("ed-draft") + "archive-draft.xml", "editid", draft1);
    assertEquals(200, res.statusCode(), res.body());
    drafts = this.server.admin("GET", "/groups/" + Docs.GROUP + "/uris/ed-draft/get-draft-edits.xml", "fragment", "1").body();
    assertFalse(drafts.contains("<draft id=\"" + draft1 + "\""), drafts);
    assertFalse(fragment("ed-draft", "1", true).contains("Draft title"));
    assertEquals(404, this.server.admin("POST", Docs.on("ed-draft") + "archive-draft.xml", "editid", draft1).statusCode());
  }

}
