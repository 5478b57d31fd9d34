/*
 * Drives the batch-action API against one group, acme-batch, on the shared test server. @BeforeAll
 * creates the project and group, three documents and a folder, whose IDs the tests share through
 * static fields. Each test posts actions through batch(), which checks the echoed batch-action
 * element, then polls with waitFor() until the change shows in the URI, its versions, workflow,
 * comments or files, because the actions run in threads the request starts. Requests that must
 * fail are sent straight through SERVER.admin and expected to answer 400.
 */
package com.obvavik.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * batch actions, through run-batch-action and run-batch-action-on-search-results, on
 * documents, URLs and comments of the group "acme-batch".
 */
class RunBatchActionTest {

  /**
   * Getting the server here starts and sets it up if no earlier test class has done so.
   */
  private static final TestServer SERVER = TestServer.get();

  /**
   * Service path of the group under the admin member; a few calls use the /groups/acme-batch form
   * instead.
   */
  private static final String G = "/members/admin/groups/acme-batch";

  /**
   * Set once in group() and read by several tests; only gamma of the three is moved, so alpha and
   * beta stay in the group's root.
   */
  private static String alpha, beta, gamma, folder;

  @BeforeAll
  static void group() {
    // The project acme may already exist from another test class, so this answer is not checked;
    // the group creation below must succeed.
    SERVER.admin("POST", "/members/admin/create-group.xml", "shortname", "acme", "description", "Acme", "project", "true");
    HttpResponse<String> res = SERVER.admin("POST", "/members/admin/create-group.xml", "shortname", "batch",
        "description", "Acme batch", "projectname", "acme");
    assertEquals(200, res.statusCode(), res.body());
    alpha = create("alpha", "Alpha");
    beta = create("beta", "Beta");
    gamma = create("gamma", "Gamma");
    // The folder's ID comes from the uri element of the answer; it is the move destination in
    // moveAndArchive.
    folder = id("uri", SERVER.admin("POST", G + "/create-folder.xml", "name", "sub").body());
  }

  private static String create(String name, String title) {
    // A non-200 answer fails the setup or test that asked for the document.
    HttpResponse<String> res = SERVER.admin("POST", G + "/create-document.xml", "type", "default", "name", name, "title", title);
    assertEquals(200, res.statusCode(), res.body());
    return id("uri", res.body());
  }

  static String id(String element, String xml) {
    // Takes the first element of that name with an all-digit id, e.g. <uri id="123" gives 123; no
    // match fails the test and shows the XML.
    Matcher m = Pattern.compile("<" + element + " id=\"(\\d+)\"").matcher(xml);
    assertTrue(m.find(), xml);
    return m.group(1);
  }

  private static String batch(String object, String action, String ids, String... params) {
    // The first six slots hold object, action and ids, followed by the extra name/value pairs, so
    // TestServer.call reads them all as consecutive pairs.
    String[] all = new String[params.length + 6];
    System.arraycopy(new String[] {"object", object, "action", action, "ids", ids}, 0, all, 0, 6);
    System.arraycopy(params, 0, all, 6, params.length);
    HttpResponse<String> res = SERVER.admin("POST", G + "/run-batch-action.xml", all);
    // 202 when the output is held (gzip), 200 once it has been sent
    assertTrue(res.statusCode() == 200 || res.statusCode() == 202, res.body());
    // ids must be echoed exactly as sent, e.g. "12,13", so the order given is the order checked.
    assertTrue(res.body().contains("<batch-action name=\"" + action + "\" object=\"" + object + "\" ids=\"" + ids + "\""), res.body());
    return res.body();
  }

  /** Waits until the answer contains the text, for the threads started. */
  static String waitFor(Supplier<String> call, String text) throws InterruptedException {
    String body = call.get();
    // Polls up to 100 more times, 100 ms apart, about ten seconds, then fails showing the last
    // answer if the text never appeared.
    for (int i = 0; i < 100 && !body.contains(text); i++) {
      Thread.sleep(100);
      body = call.get();
    }
    assertTrue(body.contains(text), body);
    return body;
  }

  private static String uri(String id) {
    // The tests look in this XML for the labels, path or archived attribute.
    return SERVER.admin("GET", G + "/uris/" + id + "/get-uri.xml").body();
  }

  @Test
  void labels() throws InterruptedException {
    batch("uri", "addlabel", alpha + "," + beta, "action.labels", "blue,green");
    waitFor(() -> uri(alpha), "labels=\"blue,green\"");
    waitFor(() -> uri(beta), "labels=\"blue,green\"");
    // Removing one of the two labels leaves the other, so labels goes from blue,green to blue.
    batch("uri", "removelabel", alpha + "," + beta, "action.labels", "green");
    waitFor(() -> uri(alpha), "labels=\"blue\"");
    waitFor(() -> uri(beta), "labels=\"blue\"");
  }

  @Test
  void versionsAndWorkflows() throws InterruptedException {
    batch("uri", "addversion", alpha + "," + beta, "action.title", "v1");
    waitFor(() -> SERVER.admin("GET", "/groups/acme-batch/uris/" + alpha + "/get-uri-versions.xml").body(), "name=\"v1\"");
    waitFor(() -> SERVER.admin("GET", "/groups/acme-batch/uris/" + beta + "/get-uri-versions.xml").body(), "name=\"v1\"");
    batch("uri", "addworkflow", alpha + "," + beta, "action.status", "Initiated");
    waitFor(() -> SERVER.admin("GET", "/groups/acme-batch/uris/" + alpha + "/get-uri-workflow.xml").body(), "status=\"Initiated\"");
    waitFor(() -> SERVER.admin("GET", "/groups/acme-batch/uris/" + beta + "/get-uri-workflow.xml").body(), "status=\"Initiated\"");
    // a version needs a title
    HttpResponse<String> res = SERVER.admin("POST", G + "/run-batch-action.xml", "object", "uri", "action", "addversion",
        "ids", alpha + "," + beta);
    // Without action.title the addversion request is refused with 400.
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void usageReportSchemaAndValidation() throws InterruptedException {
    // The report and validation files are expected in this folder of the web application's copy
    // and are read straight from disk.
    Path temp = SERVER.webapp.resolve("WEB-INF/data/acme/batch/.temp/1");
    batch("uri", "usagereport", alpha + "," + beta);
    // read gives an empty string until the file exists, so waitFor keeps polling until the CSV
    // fragment appears.
    waitFor(() -> read(temp.resolve("usage_report.csv")), "document,,2,/");
    batch("uri", "usageschema", alpha + "," + beta, "action.schema", "usage");
    // The schema is written into the project's document template folder as usage.sch, the name the
    // validate action then asks for.
    Path schema = SERVER.webapp.resolve("WEB-INF/config/template/acme/document/psml/usage.sch");
    waitFor(() -> read(schema), "Usage schema from 2 documents");
    batch("uri", "validate", alpha + "," + beta, "action.schema", "usage.sch");
    waitFor(() -> read(temp.resolve("validation_output.xml")), "alpha.psml");
    // Once alpha appears, beta is checked without waiting, so both documents are expected in the
    // same output file.
    assertTrue(read(temp.resolve("validation_output.xml")).contains("beta.psml"));
    HttpResponse<String> res = SERVER.admin("POST", G + "/run-batch-action.xml", "object", "uri", "action", "validate",
        "ids", alpha);
    // Validation with no action.schema is refused with 400.
    assertEquals(400, res.statusCode(), res.body());
  }

  private static String read(Path file) {
    try {
      // A missing file or any read error gives an empty string, so a poll simply tries again.
      return Files.isRegularFile(file) ? Files.readString(file) : "";
    } catch (java.io.IOException ex) {
      return "";
    }
  }

  @Test
  void publish() {
    String body = batch("uri", "publish", alpha + "," + beta, "action.project", "acme", "action.type", "publish",
        "action.target", "html", "action.param.color", "green");
    // publish answers with the publisher XML at once, so nothing is polled; action.param.color is
    // passed on as ps-param-color, and the source type is batch.
    assertTrue(body.contains("<publisherxml><publisher action=\"publish\">"), body);
    assertTrue(body.contains("<param name=\"ps-param-color\" value=\"green\"/>"), body);
    assertTrue(body.contains("name=\"source-type\" value=\"batch\""), body);
  }

  @Test
  void moveAndArchive() throws InterruptedException {
    String delta = create("delta", "Delta");
    String epsilon = create("epsilon", "Epsilon");
    // Moving into the folder sub adds /sub/ before each file name in the path.
    batch("uri", "move", gamma + "," + delta, "action.destination-uriid", folder);
    waitFor(() -> uri(gamma), "path=\"/ps/acme/batch/sub/gamma.psml\"");
    waitFor(() -> uri(delta), "path=\"/ps/acme/batch/sub/delta.psml\"");
    batch("uri", "archive", epsilon);
    waitFor(() -> uri(epsilon), "/archive/");
    // The regex expects archive/ followed by a four-digit and a two-digit folder, and (?s) lets it
    // match across the whole multi-line XML.
    assertTrue(uri(epsilon).matches("(?s).*path=\"/ps/acme/batch/archive/\\d{4}/\\d{2}/epsilon.psml\".*"), uri(epsilon));
    // URLs are archived by archiveurl
    HttpResponse<String> res = SERVER.admin("POST", G + "/run-batch-action.xml", "object", "uri", "action", "move",
        "ids", gamma);
    // No action.destination-uriid is given here, and the request is refused with 400.
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void archiveURLs() throws InterruptedException {
    // External URIs are created under the admin member, not the group, and their IDs come from the
    // externaluri element.
    String one = id("externaluri", SERVER.admin("POST", "/members/admin/create-external-uri.xml", "url", "https://example.org/batch/one", "title", "One").body());
    String two = id("externaluri", SERVER.admin("POST", "/members/admin/create-external-uri.xml", "url", "https://example.org/batch/two", "title", "Two").body());
    batch("uri", "archiveurl", one + "," + two);
    waitFor(() -> uri(one), "archived=\"true\"");
    waitFor(() -> uri(two), "archived=\"true\"");
    // archive, the action for documents, is refused with 400 on a URL.
    HttpResponse<String> res = SERVER.admin("POST", G + "/run-batch-action.xml", "object", "uri", "action", "archive", "ids", one);
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void commentLabels() throws InterruptedException {
    String doc = create("comments", "Comments");
    String c1 = id("comment", SERVER.admin("POST", G + "/uris/" + doc + "/create-comment.xml", "title", "First", "content", "one").body());
    String c2 = id("comment", SERVER.admin("POST", G + "/uris/" + doc + "/create-comment.xml", "title", "Second", "content", "two").body());
    // Comments are acted on with object xlink, and their IDs come from the comment element of
    // create-comment.
    batch("xlink", "addlabel", c1 + "," + c2, "action.labels", "urgent");
    waitFor(() -> SERVER.admin("GET", G + "/uris/" + doc + "/get-discussions-for-uri.xml").body(),
        "<comment id=\"" + c1 + "\" contentrole=\"Comment\" labels=\"urgent\"");
    waitFor(() -> SERVER.admin("GET", G + "/uris/" + doc + "/get-discussions-for-uri.xml").body(),
        "<comment id=\"" + c2 + "\" contentrole=\"Comment\" labels=\"urgent\"");
    batch("xlink", "removelabel", c1 + "," + c2, "action.labels", "urgent");
    // With the label gone, the comment element goes straight from contentrole to created, which
    // shows it has no labels attribute left.
    waitFor(() -> SERVER.admin("GET", G + "/uris/" + doc + "/get-discussions-for-uri.xml").body(),
        "<comment id=\"" + c2 + "\" contentrole=\"Comment\" created=");
  }

  @Test
  void threadsCloseTheirDatabase() throws Exception {
    String doc = create("pooled", "Pooled");
    String comment = id("comment", SERVER.admin("POST", G + "/uris/" + doc + "/create-comment.xml", "title", "Pooled", "content", "one").body());
    String url = id("externaluri", SERVER.admin("POST", "/members/admin/create-external-uri.xml", "url", "https://example.org/batch/pooled", "title", "Pooled").body());
    // Document labels, comment labels and URL archiving are each run once, so the connection count
    // below follows all three.
    batch("uri", "addlabel", doc, "action.labels", "pool");
    batch("xlink", "addlabel", comment, "action.labels", "pool");
    batch("uri", "archiveurl", url);
    waitFor(() -> uri(doc), "labels=\"pool\"");
    waitFor(() -> SERVER.admin("GET", G + "/uris/" + doc + "/get-discussions-for-uri.xml").body(), "labels=\"pool\"");
    waitFor(() -> uri(url), "archived=\"true\"");
    // each thread gives its connection back to the pool once done
    waitFor(RunBatchActionTest::idleInTransaction, "idle in transaction: 0");
  }

  private static String idleInTransaction() {
    // Counts connections to the server's database left idle inside an open transaction; waitFor
    // polls it until it reads 0.
    String sql = "select count(*) from pg_stat_activity where datname = ? and state = 'idle in transaction'";
    try (Connection con = DriverManager.getConnection("jdbc:postgresql://localhost/postgres", "postgres",
             System.getenv().getOrDefault("PGPASSWORD", "postgres"));
         PreparedStatement s = con.prepareStatement(sql)) {
      // The name follows TestServer's pattern, obvavik_test_ and this JVM's pid, as the server
      // runs in the same process.
      s.setString(1, "obvavik_test_" + ProcessHandle.current().pid());
      try (ResultSet rs = s.executeQuery()) {
        // count(*) always returns one row, so the result of next() is not checked.
        rs.next();
        return "idle in transaction: " + rs.getInt(1);
      }
    } catch (SQLException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Test
  void onSearchResults() throws InterruptedException {
    String doc = create("searched", "Zebra crossing");
    // The search index catches up after creation, so the test waits until the title search finds
    // exactly one result.
    waitFor(() -> SERVER.admin("GET", G + "/search.xml", "question", "zebra", "questionfields", "pstitle").body(), "total-results=\"1\"");
    // "zebra OR crossing" still finds only this document, whose ID must be the only value of ids
    // in the answer.
    HttpResponse<String> res = SERVER.admin("POST", G + "/run-batch-action-on-search-results.xml", "object", "uri",
        "action", "addlabel", "question", "zebra OR crossing", "questionfields", "pstitle", "action.labels", "found");
    assertTrue(res.statusCode() == 200 || res.statusCode() == 202, res.body());
    assertTrue(res.body().contains("ids=\"" + doc + "\""), res.body());
    waitFor(() -> uri(doc), "labels=\"found\"");
    // the comments found
    String c1 = id("comment", SERVER.admin("POST", G + "/uris/" + doc + "/create-comment.xml", "title", "Zebra one", "content", "one").body());
    String c2 = id("comment", SERVER.admin("POST", G + "/uris/" + doc + "/create-comment.xml", "title", "Zebra two", "content", "two").body());
    waitFor(() -> SERVER.admin("GET", G + "/search.xml", "filters", "pstype:comment", "question", "zebra", "questionfields", "pstitle").body(),
        "total-results=\"2\"");
    res = SERVER.admin("POST", G + "/run-batch-action-on-search-results.xml", "object", "xlink", "action", "addlabel",
        "filters", "pstype:comment", "question", "zebra", "questionfields", "pstitle", "action.labels", "striped");
    assertTrue(res.statusCode() == 200 || res.statusCode() == 202, res.body());
    // The search may list the two comments in either order, so both orders of ids are accepted.
    assertTrue(res.body().contains("ids=\"" + c1 + "," + c2 + "\"") || res.body().contains("ids=\"" + c2 + "," + c1 + "\""), res.body());
    waitFor(() -> SERVER.admin("GET", G + "/uris/" + doc + "/get-discussions-for-uri.xml").body(),
        "<comment id=\"" + c2 + "\" contentrole=\"Comment\" labels=\"striped\"");
    // a search result that is not a comment
    res = SERVER.admin("POST", G + "/run-batch-action-on-search-results.xml", "object", "xlink", "action", "addlabel",
        "question", "zebra", "questionfields", "pstitle", "action.labels", "found", "filters", "pstype:document");
    // With object xlink, a search limited to documents is refused with 400.
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void mistakes() {
    // An unknown action, a non-numeric ID in the list and an object other than uri or xlink each
    // give 400.
    HttpResponse<String> res = SERVER.admin("POST", G + "/run-batch-action.xml", "object", "uri", "action", "explode", "ids", alpha);
    assertEquals(400, res.statusCode(), res.body());
    res = SERVER.admin("POST", G + "/run-batch-action.xml", "object", "uri", "action", "addlabel", "ids", alpha + ",x", "action.labels", "a");
    assertEquals(400, res.statusCode(), res.body());
    res = SERVER.admin("POST", G + "/run-batch-action.xml", "object", "group", "action", "addlabel", "ids", alpha, "action.labels", "a");
    assertEquals(400, res.statusCode(), res.body());
  }

}
