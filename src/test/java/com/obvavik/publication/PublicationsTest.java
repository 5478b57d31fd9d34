package com.obvavik.publication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;
import com.obvavik.comment.Fixture;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * publications made from documents, read, listed, their table of contents, their
 * configuration reloaded, repaired and deleted.
 */
class PublicationsTest {

  private static final String GROUP = "/groups/" + Fixture.GROUP;

  private final TestServer server = Fixture.server();

  private String publication(String name, String title, String id, String type) {
    String doc = Fixture.document(name, title);
    HttpResponse<String> res = this.server.admin("POST", "/members/admin" + GROUP + "/uris/" + doc + "/save-uri-properties.xml",
        "publicationid", id, "publicationtype", type);
    assertEquals(200, res.statusCode(), res.body());
    return doc;
  }

  private void embed(String root, String... docs) {
    StringBuilder xrefs = new StringBuilder();
    for (String doc : docs) xrefs.append("<blockxref uriid=\"").append(doc).append("\" frag=\"default\" type=\"embed\">Part</blockxref>");
    HttpResponse<String> res = this.server.admin("POST", "/members/admin" + GROUP + "/uris/" + root + "/put-fragment.xml",
        "fragment", "2", "content", "<fragment id=\"2\">" + xrefs + "</fragment>");
    assertEquals(200, res.statusCode(), res.body());
  }

  private boolean inBook(String doc) {
    return this.server.admin("GET", "/members/admin" + GROUP + "/uris/" + doc + "/list-publications-for-uri.xml").body()
        .contains("id=\"pub-book\"");
  }

  @Test
  void documentsOfPublication() {
    String one = Fixture.document("pub-part-one", "Part one");
    String two = Fixture.document("pub-part-two", "Part two");
    String book = publication("pub-book", "The book", "pub-book", "default");
    // the documents that the root embeds are in the publication before any table of contents
    embed(book, one, two);
    Fixture.await(() -> inBook(one) && inBook(two));
    // and leave it when the root no longer embeds them
    embed(book, one);
    Fixture.await(() -> !inBook(two));
    assertTrue(inBook(one));
  }

  @Test
  void publications() {
    String manual = publication("pub-manual", "The manual", "pub-manual", "default");
    String guide = publication("pub-guide", "The guide", "pub-guide", "guide");
    String plain = Fixture.document("pub-none", "No publication");

    HttpResponse<String> res = this.server.admin("GET", GROUP + "/get-publication.xml", "publicationid", "pub-manual");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("id=\"pub-manual\" title=\"The manual\" type=\"default\" rooturiid=\"" + manual + "\""), res.body());
    assertEquals(404, this.server.admin("GET", GROUP + "/get-publication.xml", "publicationid", "no-such-pub").statusCode());

    for (String path : new String[] {GROUP + "/list-publications-for-group.xml", "/members/admin/list-publications-for-member.xml"}) {
      res = this.server.admin("GET", path);
      assertEquals(200, res.statusCode(), res.body());
      assertTrue(res.body().contains("id=\"pub-manual\"") && res.body().contains("id=\"pub-guide\""), path + ": " + res.body());
    }

    res = this.server.admin("GET", "/members/admin" + GROUP + "/uris/" + guide + "/list-publications-for-uri.xml");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("id=\"pub-guide\"") && !res.body().contains("id=\"pub-manual\""), res.body());
    res = this.server.admin("GET", GROUP + "/uris/" + plain + "/list-publications-for-uri.xml", "rootonly", "true");
    assertEquals("<publications/>", res.body());

    // the table of contents of the publication, from its root document
    res = this.server.admin("GET", "/members/admin" + GROUP + "/uris/" + manual + "/get-toc.xml", "publicationid", "pub-manual");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("The manual") && res.body().contains("pub-manual"), res.body());

    res = this.server.admin("GET", "/publication-status.xml");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().startsWith("<publication><updates total=\""), res.body());
    assertEquals(401, this.server.call("GET", "/service/publication-status.xml", null).statusCode());

    res = this.server.admin("POST", "/groups/" + Fixture.PROJECT + "/reload-publication-config.xml", "publicationtype", "default");
    assertEquals(200, res.statusCode(), res.body());
    assertEquals(400, this.server.admin("POST", GROUP + "/reload-publication-config.xml", "publicationtype", "default").statusCode());

    res = this.server.admin("POST", "/members/admin" + GROUP + "/repair-publications.xml", "start-thread", "false");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().matches("(?s).*<total-publications>\\d+</total-publications>.*"), res.body());
    res = this.server.admin("POST", "/members/admin" + GROUP + "/repair-publications.xml");
    assertEquals(202, res.statusCode(), res.body());
    assertTrue(res.body().contains("<thread "), res.body());

    res = this.server.admin("DELETE", GROUP + "/delete-publication.xml", "publicationid", "pub-guide");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("id=\"pub-guide\""), res.body());
    assertEquals(404, this.server.admin("DELETE", GROUP + "/delete-publication.xml", "publicationid", "pub-guide").statusCode());
    res = this.server.admin("GET", GROUP + "/list-publications-for-group.xml");
    assertTrue(res.body().contains("id=\"pub-manual\"") && !res.body().contains("id=\"pub-guide\""), res.body());
    assertFalse(this.server.admin("GET", "/members/admin" + GROUP + "/uris/" + guide + "/list-publications-for-uri.xml").body().contains("pub-guide"));
  }

}
