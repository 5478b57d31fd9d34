package com.obvavik.psml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * GetFragment, PutFragment, CreateFragment, DeleteFragment, MoveFragment, PutStructure and
 * ListStructureEdits.
 */
class FragmentsTest {

  private final TestServer server = TestServer.get();

  private HttpResponse<String> get(String doc, String fragment) {
    return this.server.admin("GET", Docs.on(doc) + "get-fragment.xml", "fragment", fragment);
  }

  private String structure(String doc) {
    HttpResponse<String> res = this.server.admin("GET", "/groups/" + Docs.GROUP + "/uris/" + doc + "/list-structure-edits.xml");
    assertEquals(200, res.statusCode(), res.body());
    return res.body();
  }

  @Test
  void getFragment() {
    String id = Docs.create(this.server, "fr-get");
    HttpResponse<String> res = get("fr-get", "1");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().startsWith("<document-fragment uriid=\"" + id + "\"><locator fragment=\"1\""), res.body());
    assertTrue(res.body().contains("<heading level=\"1\">Title of fr-get</heading>"), res.body());
    res = get("fr-get", "2");
    assertTrue(res.body().contains("<fragment id=\"2\">"), res.body());
    assertEquals(404, get("fr-get", "nope").statusCode());
  }

  @Test
  void putFragment() {
    Docs.create(this.server, "fr-put");
    HttpResponse<String> res = this.server.admin("POST", Docs.on("fr-put") + "put-fragment.xml", "fragment", "1",
        "content", "<fragment id=\"1\"><heading level=\"1\">New title</heading></fragment>");
    assertEquals(200, res.statusCode(), res.body());
    res = this.server.admin("POST", Docs.on("fr-put") + "put-fragment.xml", "fragment", "2", "labels", "checked",
        "content", "<fragment id=\"2\"><para>Hello <bold>world</bold></para></fragment>");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<labels>checked</labels>"), res.body());
    assertTrue(get("fr-put", "1").body().contains("New title"));
    assertTrue(get("fr-put", "2").body().contains("<para>Hello <bold>world</bold></para>"));
    res = this.server.admin("POST", Docs.on("fr-put") + "put-fragment.xml", "fragment", "2", "lastmodified", "yesterday",
        "content", "<fragment id=\"2\"><para>Late</para></fragment>");
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void createFragment() {
    Docs.create(this.server, "fr-create");
    HttpResponse<String> res = this.server.admin("POST", Docs.on("fr-create") + "create-fragment.xml", "section", "content",
        "fragment", "extra", "content", "<fragment id=\"extra\"><para>Extra</para></fragment>");
    assertEquals(200, res.statusCode(), res.body());
    // from the template of the type, before the first
    res = this.server.admin("POST", Docs.on("fr-create") + "create-fragment.xml", "section", "content",
        "beforefragment", "2", "type", "default");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("type=\"default\""), res.body());
    String made = Docs.find(res.body(), "<locator fragment=\"([^\"]+)\"");
    assertTrue(structure("fr-create").contains("<section id=\"content\"><fragment-ref id=\"" + made
        + "\"/><fragment-ref id=\"2\"/><fragment-ref id=\"extra\"/></section>"), structure("fr-create"));
    assertTrue(get("fr-create", "extra").body().contains("<para>Extra</para>"));
    res = this.server.admin("POST", Docs.on("fr-create") + "create-fragment.xml", "section", "content",
        "fragment", "extra", "content", "<fragment id=\"extra\"><para>Again</para></fragment>");
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void deleteFragment() {
    Docs.create(this.server, "fr-delete");
    this.server.admin("POST", Docs.on("fr-delete") + "create-fragment.xml", "section", "content",
        "fragment", "gone", "content", "<fragment id=\"gone\"><para>Soon gone</para></fragment>");
    HttpResponse<String> res = this.server.admin("DELETE", Docs.on("fr-delete") + "delete-fragment.xml", "fragment", "gone");
    assertEquals(200, res.statusCode(), res.body());
    res = this.server.admin("DELETE", Docs.on("fr-delete") + "delete-fragment.xml", "fragment", "2");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().startsWith("<fragment-delete><document-fragment"), res.body());
    assertEquals(404, get("fr-delete", "gone").statusCode());
    assertEquals(404, get("fr-delete", "2").statusCode());
    assertEquals(404, this.server.admin("DELETE", Docs.on("fr-delete") + "delete-fragment.xml", "fragment", "2").statusCode());
    assertEquals(200, get("fr-delete", "1").statusCode());
    assertEquals(400, this.server.admin("DELETE", Docs.on("fr-delete") + "delete-fragment.xml", "fragment", "default").statusCode());
  }

  @Test
  void moveFragment() {
    Docs.create(this.server, "fr-move");
    this.server.admin("POST", Docs.on("fr-move") + "create-fragment.xml", "section", "content",
        "fragment", "a", "content", "<fragment id=\"a\"><para>A</para></fragment>");
    HttpResponse<String> res = this.server.admin("POST", Docs.on("fr-move") + "move-fragment.xml", "fragment", "a",
        "beforefragment", "2");
    assertEquals(200, res.statusCode(), res.body());
    res = this.server.admin("POST", Docs.on("fr-move") + "move-fragment.xml", "fragment", "1", "section", "content");
    assertEquals(200, res.statusCode(), res.body());
    String edits = structure("fr-move");
    assertTrue(edits.contains("type=\"move\""), edits);
    assertTrue(edits.contains("<section id=\"content\"><fragment-ref id=\"a\"/><fragment-ref id=\"2\"/>"), edits);
    res = this.server.admin("POST", Docs.on("fr-move") + "move-fragment.xml", "fragment", "nope", "beforefragment", "2");
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void putStructureAndListStructureEdits() {
    Docs.create(this.server, "fr-structure");
    this.server.admin("POST", Docs.on("fr-structure") + "create-fragment.xml", "section", "content",
        "fragment", "b", "content", "<fragment id=\"b\"><para>B</para></fragment>");
    String structure = "<document level=\"portable\"><section id=\"title\"><fragment-ref id=\"1\"/></section>"
        + "<section id=\"content\"><fragment-ref id=\"b\"/><fragment-ref id=\"2\"/><fragment-ref id=\"c\"/></section></document>";
    HttpResponse<String> res = Docs.postXML(this.server, Docs.on("fr-structure") + "put-structure.xml", structure, "");
    assertEquals(200, res.statusCode(), res.body());
    String edits = structure("fr-structure");
    // oldest first, from the structure made with the document
    assertTrue(edits.matches("<structure-edits><edit [^>]*type=\"create\".*type=\"add\".*type=\"edit\".*"), edits);
    assertTrue(edits.contains("<fragment-ref id=\"b\"/><fragment-ref id=\"2\"/><fragment-ref id=\"c\"/>"), edits);
    // the new fragment is there, empty
    assertEquals(200, get("fr-structure", "c").statusCode());
    res = Docs.postXML(this.server, Docs.on("fr-structure") + "put-structure.xml",
        "<document><section><fragment-ref id=\"1\"/></section></document>", "");
    assertEquals(400, res.statusCode(), res.body());
  }

}
