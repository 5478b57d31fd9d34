package com.obvavik.uri;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.psml.Docs;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * MatchPSMLContentFolder, MatchPSMLContentPublication and the PSMLContentMatchThread they
 * start.
 */
class MatchPSMLContentTest {

  /**
   * Every test shares the one server from TestServer.get(), so the documents made here stay for
   * the other tests.
   */
  private final TestServer server = TestServer.get();

  private void put(String doc, String text) {
    HttpResponse<String> res = this.server.admin("POST", Docs.on(doc) + "put-fragment.xml", "fragment", "2",
        "content", "<fragment id=\"2\"><para>" + text + "</para></fragment>");
    assertEquals(200, res.statusCode(), res.body());
  }

  /** Waits for the thread of the response to finish and returns what it found. */
  private String results(HttpResponse<String> res) throws Exception {
    assertEquals(202, res.statusCode(), res.body());
    // The thread id from the 202 body is looked up in this JVM's ProcessManager, so the server
    // must run in the same process as the test.
    ProcessThread thread = ProcessManager.getInstance().getThread(Docs.find(res.body(), "<thread id=\"([^\"]+)\""));
    // Polls at most 100 times with 100 ms sleeps, about 10 seconds, before the assertion below
    // fails.
    for (int i = 0; i < 100 && !thread.isFinished(); i++) Thread.sleep(100);
    assertTrue(thread.isFinished());
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    thread.toXML(xml);
    return xml.toString();
  }

  @Test
  void matchPSMLContentFolder() throws Exception {
    Docs.create(this.server, "mf-one");
    Docs.create(this.server, "mf-two");
    Docs.create(this.server, "mf-three");
    put("mf-one", "The quick zebra jumps");
    put("mf-two", "Another Zebra and a zebra");
    put("mf-three", "Nothing here");
    // The match calls take a URI id, so the id of the docs folder is first looked up from its URL.
    String folder = Docs.find(this.server.admin("GET", "/get-uri-with-url.xml", "url",
        "http://localhost:" + this.server.port + "/ps/acme/docs").body(), "<uri id=\"(\\d+)\"");
    String found = results(this.server.admin("POST", Docs.MEMBER_GROUP + "/uris/" + folder + "/match-psml-content-folder.xml",
        "term", "zebra"));
    assertTrue(found.contains("Title of mf-one") && found.contains("Title of mf-two"), found);
    assertFalse(found.contains("Title of mf-three"), found);
    // Only mf-two holds the capitalised "Zebra"; mf-one has "zebra" only, so case-sensitive
    // matching must leave it out.
    found = results(this.server.admin("POST", Docs.MEMBER_GROUP + "/uris/" + folder + "/match-psml-content-folder.xml",
        "term", "Zebra", "case-sensitive", "true"));
    assertTrue(found.contains("Title of mf-two"), found);
    assertFalse(found.contains("Title of mf-one"), found);
    // a pattern that also matches an empty string ends, and a word with other characters is looked for
    found = results(this.server.admin("POST", Docs.MEMBER_GROUP + "/uris/" + folder + "/match-psml-content-folder.xml",
        "term", "z*", "regex", "true"));
    assertTrue(found.contains("Title of mf-one"), found);
    found = results(this.server.admin("POST", Docs.MEMBER_GROUP + "/uris/" + folder + "/match-psml-content-folder.xml",
        "term", "zebra\"", "word", "true"));
    assertFalse(found.contains("Title of mf-one"), found);
    // With no term at all the call is refused with 400 and no thread is started.
    HttpResponse<String> res = this.server.admin("POST", Docs.MEMBER_GROUP + "/uris/" + folder + "/match-psml-content-folder.xml");
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void matchPSMLContentPublication() throws Exception {
    Docs.group(this.server);
    // a document type whose documents are publications
    Path config = this.server.webapp.resolve("WEB-INF/template/default/psml/book/document-config.xml");
    Files.createDirectories(config.getParent());
    // The publication id is built from the docid: with docid "mp-book" it is "book-mp-book", the
    // id searched for below.
    Files.writeString(config, "<document-config><creation><document publicationid=\"book-{$ui.docid}\""
        + " publicationtype=\"default\"/></creation></document-config>");
    HttpResponse<String> res = this.server.admin("POST", Docs.MEMBER_GROUP + "/create-document.xml", "name", "mp-book",
        "docid", "mp-book", "type", "book", "title", "The book");
    assertEquals(200, res.statusCode(), res.body());
    put("mp-book", "A zebra in the book");
    String found = results(this.server.admin("POST", Docs.MEMBER_GROUP + "/match-psml-content-publication.xml",
        "publicationid", "book-mp-book", "term", "zebra"));
    assertTrue(found.contains("The book"), found);
    res = this.server.admin("POST", Docs.MEMBER_GROUP + "/match-psml-content-publication.xml", "publicationid", "no-such-book",
        "term", "zebra");
    // An unknown publication gets 404 straight away, not a 202 with a thread.
    assertEquals(404, res.statusCode(), res.body());
  }

}
