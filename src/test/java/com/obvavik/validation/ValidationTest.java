package com.obvavik.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;
import com.obvavik.comment.Fixture;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * documents validated with the project's Schematron schemas, one by one and in the
 * background for a folder and a publication, the shared reports listed and read.
 */
class ValidationTest {

  private static final String GROUP = "/members/admin/groups/" + Fixture.GROUP;

  /** A heading of 12 characters or more fails. */
  private static final String SCHEMA = "<sch:schema xmlns:sch=\"http://purl.oclc.org/dsdl/schematron\" queryBinding=\"xslt2\">"
      + "<sch:pattern><sch:rule context=\"heading\"><sch:assert test=\"string-length(.) &lt; 12\">Heading too long:"
      + " <sch:value-of select=\".\"/></sch:assert></sch:rule></sch:pattern></sch:schema>";

  private final TestServer server = Fixture.server();

  /**
   * The schemas of the project's default PSML documents, as a developer puts them in its template
   * (the "default" schema validates without being named).
   */
  private void schemas() {
    // Both files hold the same schema, so the schema name in a result shows which one was applied.
    Path folder = this.server.webapp.resolve("WEB-INF/config/template/" + Fixture.PROJECT + "/psml/default");
    try {
      Files.createDirectories(folder);
      // Named default.sch, it is used when a validation names no schema, as in the first call
      // below.
      Files.writeString(folder.resolve("default.sch"), SCHEMA);
      Files.writeString(folder.resolve("headings.sch"), SCHEMA);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  private String validations() {
    HttpResponse<String> res = this.server.admin("GET", "/groups/" + Fixture.GROUP + "/list-validations.xml");
    assertEquals(200, res.statusCode(), res.body());
    return res.body();
  }

  @Test
  void validateDocuments() {
    schemas();
    String good = Fixture.document("valid-short", "Short");
    String bad = Fixture.document("valid-long", "A heading far too long");
    HttpResponse<String> res = this.server.admin("POST", GROUP + "/uris/" + good + "/validate-uri.xml");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("schema=\"default.sch\" status=\"pass\""), res.body());
    res = this.server.admin("POST", GROUP + "/uris/" + bad + "/validate-uri.xml", "schema", "headings.sch");
    assertEquals(200, res.statusCode(), res.body());
    // The failure message carries the heading through sch:value-of, so the whole heading must
    // appear.
    assertTrue(res.body().contains("schema=\"headings.sch\" status=\"fail\"") && res.body().contains("Heading too long: A heading far too long"),
        res.body());
    res = this.server.admin("POST", GROUP + "/uris/" + bad + "/validate-uri.xml", "schema", "no-such.sch");
    // An unknown schema is reported in the body with status not-found.
    assertTrue(res.body().contains("status=\"not-found\""), res.body());
  }

  @Test
  void validateWithTheSchemaOfTheDocumentType() throws IOException {
    Path folder = this.server.webapp.resolve("WEB-INF/config/template/" + Fixture.PROJECT + "/psml/manual");
    Files.createDirectories(folder);
    // A default.sch in the psml/manual folder applies to documents of type "manual". Its report
    // always fires, so its text proves which schema ran.
    Files.writeString(folder.resolve("default.sch"), "<sch:schema xmlns:sch=\"http://purl.oclc.org/dsdl/schematron\" queryBinding=\"xslt2\">"
        + "<sch:pattern><sch:rule context=\"/document\"><sch:report test=\"true()\">Manual schema</sch:report></sch:rule></sch:pattern></sch:schema>");
    HttpResponse<String> res = this.server.admin("POST", GROUP + "/create-document.xml", "type", "manual", "name", "valid-manual.psml");
    assertEquals(200, res.statusCode(), res.body());
    res = this.server.admin("POST", GROUP + "/uris/" + Fixture.attribute(res.body(), "<uri ", "id") + "/validate-uri.xml");
    assertTrue(res.body().contains("Manual schema"), res.body());
  }

  @Test
  void schemasReadTheServer() throws IOException {
    // a schema that asks the server who validates, the document's workflow and its publications
    Path folder = this.server.webapp.resolve("WEB-INF/config/template/" + Fixture.PROJECT + "/psml/default");
    Files.createDirectories(folder);
    // Each ps: source is read from the server during validation. Both asserts fail until the
    // workflow is Approved and the publication id is context-pub.
    Files.writeString(folder.resolve("context.sch"), "<sch:schema xmlns:sch=\"http://purl.oclc.org/dsdl/schematron\" queryBinding=\"xslt2\">"
        + "<sch:pattern><sch:rule context=\"/document\">"
        + "<sch:report test=\"true()\">By <sch:value-of select=\"document('ps:self')//@username\"/></sch:report>"
        + "<sch:assert test=\"document('ps:workflow')//comment/@status = 'Approved'\">Not approved</sch:assert>"
        + "<sch:assert test=\"document('ps:publications')//publication/@id = 'context-pub'\">Not published</sch:assert>"
        + "</sch:rule></sch:pattern></sch:schema>");
    String doc = Fixture.document("valid-context", "Context");
    HttpResponse<String> res = this.server.admin("POST", GROUP + "/uris/" + doc + "/validate-uri.xml", "schema", "context.sch");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("status=\"fail\"") && res.body().contains("Not approved") && res.body().contains("Not published")
        && res.body().contains("By admin"), res.body());
    // Neither response is checked here; the pass below shows that both calls took effect.
    this.server.admin("POST", GROUP + "/uris/" + doc + "/create-workflow.xml", "status", "Approved");
    this.server.admin("POST", GROUP + "/uris/" + doc + "/save-uri-properties.xml", "publicationid", "context-pub");
    res = this.server.admin("POST", GROUP + "/uris/" + doc + "/validate-uri.xml", "schema", "context.sch");
    assertTrue(res.body().contains("status=\"pass\"") && res.body().contains("By admin"), res.body());
  }

  @Test
  void validateAFolderAndAPublication() {
    schemas();
    String folder = Fixture.folder("valid-folder");
    Fixture.document("valid-folder", "short", "Short");
    Fixture.document("valid-folder", "long", "A heading far too long");
    // With shared true the result is kept as a group report, listed by list-validations.
    HttpResponse<String> res = this.server.admin("POST", GROUP + "/uris/" + folder + "/validate-folder.xml", "schema", "headings.sch",
        "shared", "true");
    assertEquals(202, res.statusCode(), res.body());
    assertTrue(res.body().contains("<thread "), res.body());
    // A name ending in ".xsd" is refused with 400 before any thread starts.
    assertEquals(400, this.server.admin("POST", GROUP + "/uris/" + folder + "/validate-folder.xml", "schema", "headings.xsd").statusCode());

    String root = Fixture.document("valid-pub", "A heading far too long");
    this.server.admin("POST", GROUP + "/uris/" + root + "/save-uri-properties.xml", "publicationid", "valid-pub");
    // the table of contents gathers the documents of the publication
    assertEquals(200, this.server.admin("GET", GROUP + "/uris/" + root + "/get-toc.xml", "publicationid", "valid-pub").statusCode());
    res = this.server.admin("POST", GROUP + "/validate-publication.xml", "schema", "headings.sch", "publicationid", "valid-pub",
        "shared", "true");
    assertEquals(202, res.statusCode(), res.body());
    // An unknown publication is a 404, not a 202.
    assertEquals(404, this.server.admin("POST", GROUP + "/validate-publication.xml", "schema", "headings.sch",
        "publicationid", "no-such-pub").statusCode());

    // Report names come from the schema name: headings.sch gives document_headings.xml for a
    // folder and publication_valid-pub_headings.xml for publication valid-pub. Each poll fetches
    // the list twice.
    Fixture.await(() -> validations().contains("name=\"document_headings.xml\"")
        && validations().contains("name=\"publication_valid-pub_headings.xml\""));

    res = this.server.call("GET", "/servlet/com.obvavik.uri.GetValidationReport", TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD,
        "group", Fixture.GROUP, "name", "document_headings.xml");
    assertEquals(200, res.statusCode(), res.body());
    // documents="2" counts short and long in the folder. The report is served without an XML
    // declaration, so it starts at the root element.
    assertTrue(res.body().startsWith("<validation-report documents=\"2\"") && res.body().contains("folder=\"/ps/acme/docs/valid-folder\"")
        && res.body().contains("<svrl:text>Heading too long: A heading far too long</svrl:text>") && !res.body().contains("<?xml"), res.body());
    res = this.server.call("GET", "/servlet/com.obvavik.uri.GetValidationReport", TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD,
        "group", Fixture.GROUP, "name", "publication_valid-pub_headings.xml", "format", "csv");
    assertEquals(200, res.statusCode(), res.body());
    res = this.server.call("GET", "/servlet/com.obvavik.uri.GetValidationReport", TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD,
        "group", Fixture.GROUP, "name", "no-such-report.xml");
    assertEquals(404, res.statusCode(), res.body());
  }

  @Test
  void validateExternalURIs() throws IOException {
    // a schema for the URLs, in the default template
    Path folder = this.server.webapp.resolve("WEB-INF/template/default/url/default");
    Files.createDirectories(folder);
    Files.writeString(folder.resolve("links.sch"), "<sch:schema xmlns:sch=\"http://purl.oclc.org/dsdl/schematron\" queryBinding=\"xslt2\">"
        + "<sch:pattern><sch:rule context=\"/*\"><sch:report test=\"true()\">Checked</sch:report></sch:rule></sch:pattern></sch:schema>");
    HttpResponse<String> res = this.server.admin("POST", GROUP + "/validate-external-ur-is.xml", "schema", "links.xsd");
    // A ".xsd" name is refused with 400, even though links.sch exists.
    assertEquals(400, res.statusCode(), res.body());
    // URLs that the group comments on
    for (String url : new String[] {"http://links.example/one", "http://links.example/two"}) {
      res = this.server.admin("POST", "/members/admin/create-comment.xml", "url", url, "groups", Fixture.GROUP, "title", "Link", "content", "See");
      assertEquals(200, res.statusCode(), res.body());
    }
    res = this.server.admin("POST", GROUP + "/validate-external-ur-is.xml", "schema", "links.sch", "shared", "true");
    assertEquals(202, res.statusCode(), res.body());
    // The schema links.sch gives the report name url_links.xml.
    Fixture.await(() -> validations().contains("name=\"url_links.xml\""));
    // The report's contents are awaited separately, since it being listed does not prove both URLs
    // are in it yet.
    Fixture.await(() -> {
      String report = this.server.call("GET", "/servlet/com.obvavik.uri.GetValidationReport", TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD,
          "group", Fixture.GROUP, "name", "url_links.xml").body();
      return report.contains("links.example/one") && report.contains("links.example/two");
    });
  }

}
