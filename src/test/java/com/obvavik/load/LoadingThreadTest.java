package com.obvavik.load;

import static com.obvavik.load.Uploads.GROUP;
import static com.obvavik.load.Uploads.awaitEnd;
import static com.obvavik.load.Uploads.psml;
import static com.obvavik.load.Uploads.threadId;
import static com.obvavik.load.Uploads.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.obvavik.clamd.ClamdStandIn;
import org.junit.jupiter.api.Test;

/**
 * loading the files of a zone into the folders of the group (LoadingZoneStart and the
 * loading thread: validation, registration, edits, workflow, index, sync, notification, scripts),
 * and the manifest of the URIs created (GetCreatedURIs). The load runs in the background: the tests
 * wait for its end in the process log.
 */
class LoadingThreadTest {

  private final TestServer server = TestServer.get();

  @BeforeEach
  void group() {
    Uploads.createGroup(this.server);
  }

  private HttpResponse<String> service(String service, String... params) {
    return this.server.admin("GET", "/members/admin/groups/" + GROUP + "/" + service, params);
  }

  /** Starts a load and returns its entries in the process log once it has ended. */
  private String load(String... params) {
    HttpResponse<String> res = service("loading-zone-start.xml", params);
    assertEquals(202, res.statusCode(), res.body());
    return awaitEnd(this.server, threadId(res.body()));
  }

  /** The URI in a folder of the group, as XML. */
  private HttpResponse<String> uri(String path) {
    return service("get-uri-with-url.xml", "url", "http://localhost:" + this.server.port + "/ps/acme/docs/" + path);
  }

  private static String id(String xml) {
    Matcher m = Pattern.compile("<uri id=\"(\\d+)\"").matcher(xml);
    assertTrue(m.find(), xml);
    return m.group(1);
  }

  @Test
  void loadingZoneStart() {
    upload(this.server, "?group=" + GROUP + "&uploadid=start-1", "one.psml", psml("One"), "two.psml", psml("Two"), "notes.txt", "Notes");
    String log = load("uploadid", "start-1", "folder", "start", "notify", "normal", "notification-subject", "Acme load",
        "notification-content", "Two documents and notes", "notification-labels", "batch");
    assertTrue(log.contains("File one.psml is valid.") && log.contains("File two.psml is valid."), log);
    assertTrue(log.contains("Indexed URI"), log);
    assertTrue(log.contains("Notification message sent: Acme load - batch"), log);
    assertTrue(log.contains("Loaded 3 files into /ps/acme/docs/start"), log);
    for (String path : new String[] {"start/one.psml", "start/two.psml", "start/notes.txt"}) {
      HttpResponse<String> res = uri(path);
      assertEquals(200, res.statusCode(), path + ": " + res.body());
    }
    assertTrue(uri("start/one.psml").body().contains("title=\"One\""));
    // the zone of an upload ID is removed once loaded
    assertFalse(service("loading-zone.xml", "uploadid", "start-1").body().contains("one.psml"));
    assertEquals(400, service("loading-zone-start.xml", "uploadid", "start/1").statusCode());
  }

  @Test
  void getCreatedURIs() {
    upload(this.server, "?group=" + GROUP + "&uploadid=created-1", "a.psml", psml("A"), "b.psml", psml("B"), "c.txt", "C");
    load("uploadid", "created-1", "folder", "created");
    HttpResponse<String> res = service("get-created-ur-is.xml", "uploadid", "created-1", "max", "2");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().startsWith("<uris>"), res.body());
    assertEquals(2, res.body().split("<uri ").length - 1, res.body());
    // read once only
    assertEquals(404, service("get-created-ur-is.xml", "uploadid", "created-1").statusCode());
    upload(this.server, "?group=" + GROUP + "&uploadid=created-2", "d.psml", psml("D"), "e.txt", "E");
    load("uploadid", "created-2", "folder", "created");
    res = service("get-created-ur-is.xml", "uploadid", "created-2", "max", "-1");
    assertTrue(res.body().contains("/ps/acme/docs/created/d.psml") && res.body().contains("/ps/acme/docs/created/e.txt"), res.body());
  }

  @Test
  void validatePSML() {
    String invalid = "<?xml version=\"1.0\"?><document><section id=\"s\"/></document>";
    upload(this.server, "?group=" + GROUP + "&uploadid=valid-1", "good.psml", psml("Good"), "bad.psml", invalid);
    String log = load("uploadid", "valid-1", "folder", "valid");
    assertTrue(log.contains("bad.psml has level \"null\"") && log.contains("status=\"failed\""), log);
    assertEquals(404, uri("valid/good.psml").statusCode());
    // an invalid heading level fails the schematron
    upload(this.server, "?group=" + GROUP + "&uploadid=valid-2", "level.psml",
        psml("Level").replace("<heading level=\"1\">", "<heading level=\"9\">"));
    log = load("uploadid", "valid-2", "folder", "valid");
    assertTrue(log.contains("The level of a heading must be from 1 to 6"), log);
    // errors only warn when the load does not validate
    log = load("uploadid", "valid-1", "folder", "valid", "validate", "false");
    assertTrue(log.contains("status=\"warning\"") && log.contains("Loaded 2 files"), log);
    assertEquals(200, uri("valid/good.psml").statusCode());
  }

  @Test
  void overwriteSummaryAndEdits() {
    upload(this.server, "?group=" + GROUP + "&uploadid=over-1", "doc.psml", psml("First"), "note.txt", "First");
    load("uploadid", "over-1", "folder", "over");
    String doc = id(uri("over/doc.psml").body());
    upload(this.server, "?group=" + GROUP + "&uploadid=over-2", "doc.psml", psml("Second"), "note.txt", "Second");
    // the files exist: a summary of what would be overwritten, and the load stops
    String log = load("uploadid", "over-2", "folder", "over", "summary", "true");
    assertTrue(log.contains("Overwrite summary ready"), log);
    log = load("uploadid", "over-2", "folder", "over", "overwrite", "false");
    assertTrue(log.contains("status=\"failed\""), log);
    log = load("uploadid", "over-2", "folder", "over", "overwrite", "true");
    assertTrue(log.contains("Loaded 2 files"), log);
    assertEquals(doc, id(uri("over/doc.psml").body()));
    // the fragment changed is an edit of the document, the original kept
    HttpResponse<String> res = this.server.call("POST", "/servlet/com.obvavik.Query", TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD,
        "mode", "sql", "sql", "select x.contentrole, c.data from xlink x join content c on c.xlinkid = x.xlinkid where x.uriid = " + doc
        + " and x.contentrole in ('Documentation', 'Documentation-Original') order by x.xlinkid");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().matches("(?s).*Documentation-Original,<fragment id=\"1\"><heading level=\"1\">First</heading></fragment>.*"
        + "Documentation,<fragment id=\"1\"><heading level=\"1\">Second</heading></fragment>.*"), res.body());
  }

  @Test
  void workflowAndSyncFolder() throws InterruptedException {
    upload(this.server, "?group=" + GROUP + "&uploadid=sync-1", "x.psml", psml("X"), "y.psml", psml("Y"));
    String log = load("uploadid", "sync-1", "folder", "sync", "status", "Initial", "priority", "High", "description", "Check it");
    assertTrue(log.contains("Loaded 2 files"), log);
    String x = id(uri("sync/x.psml").body());
    HttpResponse<String> res = this.server.admin("GET", "/groups/" + GROUP + "/uris/" + x + "/get-uri-workflow.xml");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("Initial"), res.body());
    // only z in the folder now: x and y are archived
    upload(this.server, "?group=" + GROUP + "&uploadid=sync-2", "z.psml", psml("Z"));
    res = service("loading-zone-start.xml", "uploadid", "sync-2", "folder", "sync", "syncfolder", "true");
    assertEquals(202, res.statusCode(), res.body());
    log = Uploads.awaitEntry(this.server, threadId(res.body()), "Loaded 1 file");
    assertTrue(log.contains("Successfully archived 2 files/folders"), log);
    for (int i = 0; i < 50 && uri("archive/sync/x.psml").statusCode() != 200; i++) Thread.sleep(100);
    assertEquals(x, id(uri("archive/sync/x.psml").body()));
    res = uri("sync/z.psml");
    assertTrue(res.body().contains("archived=\"false\""), res.body());
    assertEquals(400, service("loading-zone-start.xml", "folder", "sync", "status", "Not/valid").statusCode());
  }

  @Test
  void xmlSpecScriptsAndPreview() {
    String spec = "<upload-request version=\"3.0\">"
        + "<file path=\"s.psml\" title=\"Spec title\" labels=\"acme,spec\">"
        + "<action project=\"acme\" target=\"convert\" delay=\"200\"><param name=\"style\" value=\"plain\"/></action></file>"
        + "<file path=\"t.psml\" title=\"Other title\"/>"
        + "<index>true</index><validate>true</validate></upload-request>";
    upload(this.server, "?group=" + GROUP + "&uploadid=spec-1", "s.psml", psml("S"), "t.psml", psml("T"));
    String log = load("uploadid", "spec-1", "folder", "spec", "xmlspec", spec);
    assertTrue(log.contains("Running script on document s.psml"), log);
    assertTrue(log.contains("Loaded 2 files"), log);
    assertTrue(uri("spec/s.psml").body().contains("Spec title"));
    // a preview runs the script only
    upload(this.server, "?group=" + GROUP + "&uploadid=spec-2", "p.psml", psml("P"));
    log = load("uploadid", "spec-2", "mode", "preview", "xmlspec",
        "<upload-request version=\"3.0\"><file path=\"p.psml\"><action project=\"acme\" target=\"preview\" delay=\"200\"/></file></upload-request>");
    assertTrue(log.contains("Running script on document p.psml") && log.contains("Success"), log);
    assertEquals(404, uri("spec/p.psml").statusCode());
    // a request that starts with its XML declaration
    log = load("uploadid", "spec-2", "mode", "preview", "xmlspec", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<upload-request version=\"3.0\"><file path=\"p.psml\"><action project=\"acme\" target=\"preview\"/></file></upload-request>");
    assertTrue(log.contains("Running script on document p.psml") && log.contains("Success"), log);
    // an invalid request, and a preview without one
    assertEquals(400, service("loading-zone-start.xml", "uploadid", "spec-2", "xmlspec", "<upload-request><unknown/></upload-request>").statusCode());
    assertEquals(400, service("loading-zone-start.xml", "uploadid", "spec-2", "mode", "preview").statusCode());
  }

  @Test
  void malwareScan() throws IOException {
    Path global = this.server.webapp.resolve("WEB-INF/config/global.properties");
    String settings = Files.readString(global);
    try (ClamdStandIn clamd = ClamdStandIn.start(0)) {
      Files.writeString(global, settings + "\nmalwareScanner=localhost:" + clamd.port() + "\n");
      this.server.admin("GET", "/get-server-properties.xml", "reload", "true");
      upload(this.server, "?group=" + GROUP + "&uploadid=scan-1", "clean.txt", "Clean");
      String log = load("uploadid", "scan-1", "folder", "scan");
      assertTrue(log.contains("Loaded 1 file"), log);
      // the standard EICAR anti-virus test file
      upload(this.server, "?group=" + GROUP + "&uploadid=scan-2", "eicar.com",
          "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*");
      log = load("uploadid", "scan-2", "folder", "scan");
      assertTrue(log.contains("File eicar.com refused by the malware scanner: stream: Eicar-Test-Signature FOUND"), log);
      assertEquals(404, uri("scan/eicar.com").statusCode());
    } finally {
      Files.writeString(global, settings);
      this.server.admin("GET", "/get-server-properties.xml", "reload", "true");
    }
  }

  @Test
  void urlsFromTheZone() {
    String[] pages = {"url-a.html", "url-b.html"};
    Object[] files = new Object[4];
    for (int i = 0; i < pages.length; i++) {
      files[2 * i] = pages[i] + ".psml";
      files[2 * i + 1] = "<?xml version=\"1.0\"?><document level=\"metadata\"><documentinfo><uri title=\"Page " + i
          + "\" scheme=\"http\" host=\"127.0.0.1\" port=\"" + this.server.port + "\" decodedpath=\"/ps/ext-load/" + pages[i]
          + "\" external=\"true\"><displaytitle>Page " + i + "</displaytitle><labels>loaded</labels></uri></documentinfo></document>";
    }
    upload(this.server, "?group=" + GROUP + "&uploadid=urls-1&folder=META-INF/_urls", files);
    String log = load("uploadid", "urls-1", "folder", "urls");
    assertTrue(log.contains("Loaded 2 files"), log);
    for (int i = 0; i < pages.length; i++) {
      HttpResponse<String> res = this.server.admin("GET", "/members/admin/get-external-uri-with-url.xml",
          "url", "http://127.0.0.1:" + this.server.port + "/ps/ext-load/" + pages[i]);
      assertEquals(200, res.statusCode(), res.body());
      assertTrue(res.body().contains("title=\"Page " + i + "\""), res.body());
    }
    // a URL without its host fails the load
    upload(this.server, "?group=" + GROUP + "&uploadid=urls-2&folder=META-INF/_urls", "bad.psml",
        "<?xml version=\"1.0\"?><document level=\"metadata\"><documentinfo><uri scheme=\"http\" decodedpath=\"/x\"/></documentinfo></document>");
    log = load("uploadid", "urls-2", "folder", "urls");
    assertTrue(log.contains("status=\"failed\">Missing URL for url META-INF/_urls/bad.psml"), log);
  }

}
