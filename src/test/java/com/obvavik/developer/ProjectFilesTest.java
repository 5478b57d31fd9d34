/*
 * Drives the developer endpoints for project template files end to end against a running
 * TestServer, each test first loading MiscFixtures.acme and then making admin calls whose status
 * codes and XML body substrings it asserts. One test walks stylesheets under STYLE through create,
 * put, list, read, history, move and delete. The others cover default files, schema checks on
 * saved configuration, publish-script and config validation, export, bundle lookup, metadata
 * processing requests and the two resource servlets. The steps inside a test build on earlier
 * ones, so their order matters. The private send method makes the raw upload requests,
 * authenticated with the credentials from auth.
 */
package com.obvavik.developer;

import static com.obvavik.MiscFixtures.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.MiscFixtures;
import com.obvavik.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * the files of a project's template, its bundles, metadata processing and the resource
 * servlets.
 */
class ProjectFilesTest {

  /**
   * Folder under the project's template config tree; every stylesheet and upload below is placed
   * in it or beneath it, and the listings with location "style" are expected to show those files.
   */
  private static final String STYLE = "/WEB-INF/config/template/acme/style";

  private final TestServer server = TestServer.get();

  @Test
  void createPutMoveDeleteAndHistory() {
    MiscFixtures.acme(this.server);
    // the folder first: only files in an existing folder are created (it may exist already)
    this.server.admin("POST", "/groups/acme-docs/create-project-file.xml", "location", STYLE, "type", "folder");
    // A create with no type and no content succeeds for a new name and reports status "created" in
    // the body.
    String created = this.server.admin("POST", "/groups/acme-docs/create-project-file.xml", "location", STYLE + "/site.css").body();
    assertTrue(created.contains("status=\"created\""), created);
    // A name with no extension; it is later used as a folder by the put to fonts/print.css and by
    // the move into fonts, and the first listing expects it by name.
    ok(this.server.admin("POST", "/groups/acme-docs/create-project-file.xml", "location", STYLE + "/fonts"));
    // Creating the same location a second time is refused with 400 rather than replacing the
    // existing file.
    assertEquals(400, this.server.admin("POST", "/groups/acme-docs/create-project-file.xml", "location", STYLE + "/site.css").statusCode());
    // A location in the built-in default template, outside the project's own config tree, is
    // refused with 403.
    assertEquals(403, this.server.admin("POST", "/groups/acme-docs/create-project-file.xml", "location", "/WEB-INF/template/default/x.css").statusCode());

    // Overwrite is required here because site.css already exists from the create; the response
    // reports "modified".
    String put = ok(this.server.admin("POST", "/groups/acme-docs/put-project-file.xml", "location", STYLE + "/site.css",
        "overwrite", "true", "content", "body { color: navy; }")).body();
    assertTrue(put.contains("status=\"modified\""), put);
    // Without overwrite, a put onto the existing site.css is refused with 400.
    assertEquals(400, this.server.admin("POST", "/groups/acme-docs/put-project-file.xml", "location", STYLE + "/site.css", "content", "p {}").statusCode());
    // A put to a new location needs no overwrite flag and creates the file.
    ok(this.server.admin("POST", "/groups/acme-docs/put-project-file.xml", "location", STYLE + "/print.css", "content", "p { margin: 0; }"));

    // A listing with no location is expected to include all three names, including the
    // extensionless fonts.
    String files = ok(this.server.admin("GET", "/groups/acme-docs/get-project-files.xml")).body();
    assertTrue(files.contains("name=\"site.css\"") && files.contains("name=\"print.css\"") && files.contains("name=\"fonts\""), files);
    // The read returns the exact text of the earlier put inside a content element.
    String file = ok(this.server.admin("GET", "/groups/acme-docs/get-project-file.xml", "location", STYLE + "/site.css")).body();
    assertTrue(file.contains("<content>body { color: navy; }</content>"), file);
    // Only checks that the history mentions the file name, not the number or shape of its entries.
    String history = ok(this.server.admin("GET", "/groups/acme-docs/get-project-file-history.xml", "location", STYLE + "/site.css")).body();
    assertTrue(history.contains("site.css"), history);

    // Renames site.css to main.css; later steps rely on main.css existing and site.css being gone.
    ok(this.server.admin("POST", "/groups/acme-docs/move-project-file.xml", "location", STYLE + "/site.css", "to", STYLE + "/main.css"));
    // A move onto an existing file is refused with 400, here onto the main.css the previous move
    // produced.
    assertEquals(400, this.server.admin("POST", "/groups/acme-docs/move-project-file.xml", "location", STYLE + "/print.css", "to", STYLE + "/main.css").statusCode());
    // nor onto the file of that name in a folder
    ok(this.server.admin("POST", "/groups/acme-docs/put-project-file.xml", "location", STYLE + "/fonts/print.css", "content", "p { padding: 0; }"));
    // Moving print.css into fonts would land on fonts/print.css, which the put just before
    // created, so it is refused with 400.
    assertEquals(400, this.server.admin("POST", "/groups/acme-docs/move-project-file.xml", "location", STYLE + "/print.css", "to", STYLE + "/fonts").statusCode());
    // The folder copy still holds its own padding rule, showing the refused move did not overwrite
    // it.
    file = ok(this.server.admin("GET", "/groups/acme-docs/get-project-file.xml", "location", STYLE + "/fonts/print.css")).body();
    assertTrue(file.contains("padding"), file);
    // After the rename the listing shows main.css and no longer site.css.
    files = ok(this.server.admin("GET", "/groups/acme-docs/get-project-files.xml", "location", "style")).body();
    assertTrue(files.contains("name=\"main.css\"") && !files.contains("name=\"site.css\""), files);

    // Delete reports status "deleted"; deleting the same location again then gives 404.
    String deleted = ok(this.server.admin("DELETE", "/groups/acme-docs/delete-project-file.xml", "location", STYLE + "/main.css")).body();
    assertTrue(deleted.contains("status=\"deleted\""), deleted);
    assertEquals(404, this.server.admin("DELETE", "/groups/acme-docs/delete-project-file.xml", "location", STYLE + "/main.css").statusCode());
  }

  @Test
  void defaultsExportAndValidation() throws Exception {
    MiscFixtures.acme(this.server);
    // The default file listing is served without a group path and must include both the publish
    // configuration and the document template.
    String defaults = ok(this.server.admin("GET", "/get-default-files.xml")).body();
    assertTrue(defaults.contains("publish-config.xml") && defaults.contains("document-template.psml"), defaults);
    // A single default file is returned with editable="false", since defaults are read-only.
    String one = ok(this.server.admin("GET", "/get-default-file.xml", "location", "/WEB-INF/template/default/publish/publish-config.xml")).body();
    assertTrue(one.contains("publish-config.xml") && one.contains("editable=\"false\""), one);
    // A config file outside the default template tree is refused with 403.
    assertEquals(403, this.server.admin("GET", "/get-default-file.xml", "location", "/WEB-INF/config/services.xml").statusCode());

    // A minimal publish build script with one target, stored so the later script validation has
    // something to report.
    ok(this.server.admin("POST", "/groups/acme-docs/put-project-file.xml", "location", "/WEB-INF/config/template/acme/publish/build.xml",
        "content", "<project name=\"acme\" default=\"publish\"><target name=\"publish\"><echo message=\"done\"/></target></project>"));
    // An export script with an unknown task element is still stored; the put itself does not
    // reject it.
    ok(this.server.admin("POST", "/groups/acme-docs/put-project-file.xml", "location", "/WEB-INF/config/template/acme/export/build.xml",
        "content", "<project name=\"acme-export\"><target name=\"export\"><no-such-task/></target></project>"));
    // configuration files and Schematron schemas are checked against their schemas
    ok(this.server.admin("POST", "/groups/acme-docs/put-project-file.xml", "location", "/WEB-INF/config/template/acme/psml/note/document-config.xml",
        "content", "<document-config/>"));
    // A Schematron schema with one rule is accepted by the schema check on put.
    ok(this.server.admin("POST", "/groups/acme-docs/put-project-file.xml", "location", "/WEB-INF/config/template/acme/psml/note/note.sch",
        "content", "<schema xmlns=\"http://purl.oclc.org/dsdl/schematron\"><pattern><rule context=\"document\"><assert test=\"@level\">level</assert></rule></pattern></schema>"));
    // A url-config root at a document-config location fails the check against the document-config
    // schema and is refused with 400.
    assertEquals(400, this.server.admin("POST", "/groups/acme-docs/put-project-file.xml", "location", "/WEB-INF/config/template/acme/psml/note/document-config.xml",
        "content", "<url-config/>").statusCode());
    // The validation lists scripts by location relative to the template root, e.g.
    // /WEB-INF/config/template/acme/publish/build.xml as /publish/build.xml.
    String scripts = ok(this.server.admin("POST", "/groups/acme-docs/validate-publish-scripts.xml")).body();
    assertTrue(scripts.contains("location=\"/publish/build.xml\"") && scripts.contains("location=\"/export/build.xml\""), scripts);
    // a good and a broken template, as files edited on the server
    String template = java.nio.file.Files.readString(java.nio.file.Path.of("src/main/webapp/WEB-INF/template/default/psml/default/document-template.psml"));
    // Writing straight into the server's webapp bypasses put-project-file, so neither template is
    // schema-checked when it is saved.
    java.nio.file.Path report = java.nio.file.Files.createDirectories(this.server.webapp.resolve("WEB-INF/config/template/acme/psml/report"));
    java.nio.file.Files.writeString(report.resolve("document-template.psml"), template);
    java.nio.file.Path broken = java.nio.file.Files.createDirectories(this.server.webapp.resolve("WEB-INF/config/template/acme/psml/memo"));
    // Both elements are left unclosed, so this template is not well-formed XML.
    java.nio.file.Files.writeString(broken.resolve("document-template.psml"), "<document level=\"portable\"><section id=\"title\">");
    // Validation walks the project's configuration files, including the two templates just written
    // on disk.
    String configs = ok(this.server.admin("POST", "/groups/acme-docs/validate-configs.xml")).body();
    // (the good one is valid where the PSML schema com/obvavik/load/psml-portable.xsd is in the build)
    assertTrue(configs.contains("path=\"/WEB-INF/config/template/acme/psml/report/document-template.psml\" status=\""), configs);
    // The broken template must be reported as invalid, with a message element following.
    assertTrue(configs.contains("path=\"/WEB-INF/config/template/acme/psml/memo/document-template.psml\" status=\"invalid\"><message>"), configs);
    // Each folder under psml holding a template counts as a psml-document bundle, so report and
    // memo both appear.
    String bundles = ok(this.server.admin("GET", "/groups/acme-docs/list-bundles.xml", "type", "psml-document")).body();
    assertTrue(bundles.contains("report") && bundles.contains("memo"), bundles);

    // Not passed through ok, so the status is not asserted; the body must name the project and a
    // .zip archive.
    String export = this.server.admin("GET", "/groups/acme-docs/export-project-files.xml").body();
    assertTrue(export.contains("project=\"acme\"") && export.contains(".zip"), export);
    // With zones set to export, the listing covers the export area, where the archive from the
    // previous call is expected.
    String exports = ok(this.server.admin("GET", "/groups/acme-docs/get-project-files.xml", "zones", "export")).body();
    assertTrue(exports.contains(".zip"), exports);
  }

  @Test
  void bundles() {
    MiscFixtures.acme(this.server);
    // The type parameter takes a comma-separated list, and default=true adds bundles from the
    // default template.
    String bundles = ok(this.server.admin("GET", "/groups/acme-docs/list-bundles.xml", "type", "psml-document,publication", "default", "true")).body();
    assertTrue(bundles.contains("document-template.psml") && bundles.contains("publication-config.xml"), bundles);
    // Looks up one bundle by type and name among the default bundles.
    String bundle = ok(this.server.admin("GET", "/groups/acme-docs/get-bundle.xml", "type", "publication", "name", "default", "default", "true")).body();
    assertTrue(bundle.contains("publication-config.xml"), bundle);
    // An unknown type does not fail: the call succeeds with a no-bundle element in the body.
    assertTrue(ok(this.server.admin("GET", "/groups/acme-docs/get-bundle.xml", "type", "nothing", "name", "x")).body().contains("<no-bundle"));
    // by the location of a file of a document type
    String sch = "/WEB-INF/config/template/acme/document/docx/default.sch";
    // Writes a minimal schema into the document/docx folder, with overwrite so the put succeeds
    // whether or not the file already exists.
    ok(this.server.admin("POST", "/groups/acme-docs/put-project-file.xml", "location", sch, "overwrite", "true", "content",
        "<schema xmlns=\"http://purl.oclc.org/dsdl/schematron\"/>"));
    // Looking up by location finds the bundle from the folder after document, e.g.
    // /document/docx/default.sch gives name docx and type document.
    bundle = ok(this.server.admin("GET", "/groups/acme-docs/get-bundle.xml", "location", sch)).body();
    assertTrue(bundle.startsWith("<bundle name=\"docx\" type=\"document\">") && bundle.contains("path=\"" + sch + "\""), bundle);
    // Listing bundles with no type parameter is refused with 400.
    assertEquals(400, this.server.admin("GET", "/groups/acme-docs/list-bundles.xml").statusCode());
  }

  @Test
  void metadataProcesses() {
    MiscFixtures.acme(this.server);
    // Metadata processing runs in the background: the call answers 202 with a metadata-process
    // element.
    HttpResponse<String> res = this.server.admin("POST", "/members/admin/groups/acme-docs/process-metadata.xml", "extension", "docx");
    assertEquals(202, res.statusCode(), res.body());
    assertTrue(res.body().contains("<metadata-process"), res.body());
    // For psml the document type must also be given; the same call without it gives 400 below.
    res = this.server.admin("POST", "/members/admin/groups/acme-docs/process-metadata.xml", "extension", "psml", "document-type", "default");
    assertEquals(202, res.statusCode(), res.body());
    assertEquals(400, this.server.admin("POST", "/members/admin/groups/acme-docs/process-metadata.xml", "extension", "psml").statusCode());
    // The same docx request on the group path acme instead of acme-docs is refused with 400.
    assertEquals(400, this.server.admin("POST", "/members/admin/groups/acme/process-metadata.xml", "extension", "docx").statusCode());
    // URL metadata takes a page type and a comma-separated list of properties, and is also
    // accepted with 202.
    res = this.server.admin("POST", "/members/admin/process-url-metadata.xml", "type", "webpage", "metadata-properties", "title,description");
    assertEquals(202, res.statusCode(), res.body());
  }

  @Test
  void resourceServlets() throws Exception {
    MiscFixtures.acme(this.server);
    ok(this.server.admin("POST", "/groups/acme-docs/put-project-file.xml", "location", STYLE + "/served.css", "content", "h1 { font-size: 2em; }"));
    // The servlet is called outside the admin helper, with Basic credentials from auth and the
    // group and location as parameters.
    HttpResponse<String> res = this.server.call("GET", "/servlet/com.obvavik.developer.ResourceServlet", auth(),
        "group", "acme-docs", "location", STYLE + "/served.css");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("font-size"), res.body());
    // a text with a byte order mark is sent without it, and its length with it
    ok(this.server.admin("POST", "/groups/acme-docs/put-project-file.xml", "location", STYLE + "/marked.css", "content", "\uFEFFh1:after { content: '\u00e9'; }"));
    res = this.server.call("GET", "/servlet/com.obvavik.developer.ResourceServlet", auth(), "group", "acme-docs", "location", STYLE + "/marked.css");
    // The body must equal the text exactly, so any leading byte order mark left in it would fail
    // the comparison.
    assertEquals("h1:after { content: '\u00e9'; }", res.body());
    // A location climbing out of the folder with .. segments is refused with 400.
    assertEquals(400, this.server.call("GET", "/servlet/com.obvavik.developer.ResourceServlet", auth(),
        "group", "acme-docs", "location", STYLE + "/../../../../web.xml").statusCode());

    String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"/>";
    // Each upload uses PUT without overwrite; the response names the stored file.
    for (String name : new String[] { "logo.svg", "icon.svg" }) {
      res = send("PUT", "/servlet/com.obvavik.developer.UploadResourceServlet?location=" + STYLE, name, svg);
      assertEquals(200, res.statusCode(), res.body());
      assertTrue(res.body().contains(name), res.body());
    }
    // A second PUT of logo.svg without overwrite gives 409.
    assertEquals(409, send("PUT", "/servlet/com.obvavik.developer.UploadResourceServlet?location=" + STYLE, "logo.svg", svg).statusCode());
    // With overwrite=true in the query, the same upload succeeds, here sent as POST.
    res = send("POST", "/servlet/com.obvavik.developer.UploadResourceServlet?overwrite=true&location=" + STYLE, "logo.svg", svg);
    assertEquals(200, res.statusCode(), res.body());
    // Both uploaded names appear in the style folder listing.
    String files = ok(this.server.admin("GET", "/groups/acme-docs/get-project-files.xml", "location", "style")).body();
    assertTrue(files.contains("name=\"logo.svg\"") && files.contains("name=\"icon.svg\""), files);
  }

  /**
   * The user:password pair used both by server.call and, Base64-encoded, in the Authorization
   * header built by send.
   */
  private static String auth() {
    return TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD;
  }

  /**
   * Bypasses the admin helper to send a raw body; the servlet path is prefixed with /ps, the file
   * name goes in the X-File-Name header and the content type is fixed to image/svg+xml, so only
   * SVG uploads are sent this way.
   */
  private HttpResponse<String> send(String method, String path, String filename, String body) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + this.server.port + "/ps" + path))
        .method(method, HttpRequest.BodyPublishers.ofString(body))
        .header("Content-Type", "image/svg+xml").header("X-File-Name", filename)
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth().getBytes(StandardCharsets.UTF_8)))
        .build();
    // A new HttpClient per call; the body is read as a string whatever the status, so callers can
    // assert on 409 and the like.
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }

}
