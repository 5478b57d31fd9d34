/*
 * Runs end-to-end against the shared TestServer. The setup creates the project acme and the group
 * acme-export, holding the documents one, labelled keep, and two, labelled drop. Each check asks
 * for an export as admin, reads the zip file name from the XML answer, downloads that file through
 * the member resource servlet, and compares the entry names. The cases are a folder path, a list
 * of URI ids with a context, one document, a whole group, a label search through the index, and
 * cross-references followed forward, backward and in a version.
 */
package com.obvavik.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * exports of a folder, of a list of documents and of one document, as zip files in the
 * member's temporary folder, served by the member resource servlet.
 */
class ExportTest {

  private static final TestServer SERVER = TestServer.get();

  /**
   * The admin's path for the group acme-export, which is the project name and the group short name
   * joined by a dash.
   */
  private static final String G = "/members/admin/groups/acme-export";

  /**
   * The URI ids of the two documents, set once in the setup and shared by both tests.
   */
  private static String one, two;

  @BeforeAll
  static void documents() {
    SERVER.admin("POST", "/members/admin/create-group.xml", "shortname", "acme", "description", "Acme", "project", "true");
    // projectname puts the group inside the acme project created just above, which gives the group
    // name acme-export.
    HttpResponse<String> res = SERVER.admin("POST", "/members/admin/create-group.xml", "shortname", "export",
        "description", "Acme export", "projectname", "acme");
    assertEquals(200, res.statusCode(), res.body());
    one = create("one", "First export", "keep");
    two = create("two", "Second export", "drop");
  }

  private static String create(String name, String title, String labels) {
    HttpResponse<String> res = SERVER.admin("POST", G + "/create-document.xml", "type", "default", "name", name,
        "title", title, "labels", labels);
    assertEquals(200, res.statusCode(), res.body());
    // The id is the digits of the first <uri id="..."> in the answer.
    Matcher m = Pattern.compile("<uri id=\"(\\d+)\"").matcher(res.body());
    assertTrue(m.find());
    return m.group(1);
  }

  /** The names of the files in the zip named by the export's answer. */
  private static Set<String> zip(String answer) throws IOException, InterruptedException {
    // The zip file name is taken from the name attribute of the <export> element.
    Matcher m = Pattern.compile("<export [^>]*name=\"([^\"]+)\"").matcher(answer);
    assertTrue(m.find(), answer);
    // The zip is fetched from the admin's temporary area for the group acme-export, using Basic
    // authentication with the admin's user name and password.
    HttpRequest get = HttpRequest.newBuilder(URI.create("http://localhost:" + SERVER.port
        + "/ps/servlet/com.obvavik.resource.MemberResourceServlet/acme-export/" + m.group(1)))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
            (TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8))).build();
    HttpResponse<byte[]> res = HttpClient.newHttpClient().send(get, HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(200, res.statusCode(), new String(res.body(), StandardCharsets.UTF_8));
    Set<String> names = new TreeSet<>();
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(res.body()))) {
      // Only entry names are collected. The TreeSet sorts them and merges duplicates.
      for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) names.add(e.getName());
    }
    return names;
  }

  @Test
  void folderDocumentsAndOne() throws IOException, InterruptedException {
    // A folder export is asked for by path, without the /ps prefix, and the answer reports
    // status="completed".
    HttpResponse<String> res = SERVER.admin("GET", "/members/admin/export.xml", "path", "/acme/export");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("status=\"completed\""), res.body());
    Set<String> names = zip(res.body());
    assertTrue(names.contains("one.psml") && names.contains("two.psml"), names.toString());

    // A list of URI ids is exported together with the context of their folder.
    res = SERVER.admin("GET", "/members/admin/export.xml", "uris", one + "," + two, "context", "/ps/acme/export");
    assertEquals(200, res.statusCode(), res.body());
    names = zip(res.body());
    assertTrue(names.contains("one.psml") && names.contains("two.psml"), names.toString());

    res = SERVER.admin("GET", G + "/uris/" + two + "/export.xml");
    assertEquals(200, res.statusCode(), res.body());
    names = zip(res.body());
    assertTrue(names.contains("two.psml") && !names.contains("one.psml"), names.toString());

    // An export of the group itself, with a context.
    res = SERVER.admin("GET", G + "/export.xml", "context", "/ps/acme/export");
    assertEquals(200, res.statusCode(), res.body());
    names = zip(res.body());
    assertTrue(names.contains("one.psml") && names.contains("two.psml"), names.toString());

    // the documents of the folder that the index finds with a label
    res = SERVER.admin("GET", "/members/admin/export.xml", "path", "/acme/export", "with", "pslabel:keep");
    // The index catches up with new documents in the background, so the request is repeated up to
    // 50 times, 100 ms apart, until total="1". If it never gets there, the check on the zip's
    // contents fails.
    for (int i = 0; i < 50 && !res.body().contains("total=\"1\""); i++) {
      Thread.sleep(100);
      res = SERVER.admin("GET", "/members/admin/export.xml", "path", "/acme/export", "with", "pslabel:keep");
    }
    assertEquals(200, res.statusCode(), res.body());
    names = zip(res.body());
    assertTrue(names.contains("one.psml") && !names.contains("two.psml"), names.toString());

    // documents need a context
    res = SERVER.admin("GET", "/members/admin/export.xml", "uris", one + "," + two);
    // The same list of ids without a context is refused with 400.
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void followsCrossReferences() throws IOException, InterruptedException {
    String from = create("from", "From", "xref"), to = create("to", "To", "xref");
    // Fragment 2 of from gets an xref to to. Exporting from with forward-depth 1 then also brings
    // in to.
    HttpResponse<String> res = SERVER.admin("POST", G + "/uris/" + from + "/put-fragment.xml", "fragment", "2", "content",
        "<fragment id=\"2\"><para><xref uriid=\"" + to + "\" frag=\"default\" display=\"document\" type=\"none\">To</xref></para></fragment>");
    assertEquals(200, res.statusCode(), res.body());
    Set<String> names = zip(SERVER.admin("GET", G + "/uris/" + from + "/export.xml", "forward-depth", "1").body());
    assertTrue(names.contains("from.psml") && names.contains("to.psml"), names.toString());
    // a cross-reference is a reverse link unless it says otherwise
    String aside = create("aside", "Aside", "xref");
    // The xref from aside says reverselink="false". An export of to with reverse-depth 1 must
    // therefore take in from but not aside.
    SERVER.admin("POST", G + "/uris/" + aside + "/put-fragment.xml", "fragment", "2", "content",
        "<fragment id=\"2\"><para><xref uriid=\"" + to + "\" frag=\"default\" display=\"document\" type=\"none\" reverselink=\"false\">To</xref></para></fragment>");
    names = zip(SERVER.admin("GET", G + "/uris/" + to + "/export.xml", "reverse-depth", "1").body());
    assertTrue(names.contains("from.psml") && names.contains("to.psml") && !names.contains("aside.psml"), names.toString());
    // and those of a version
    assertEquals(200, SERVER.admin("POST", G + "/uris/" + from + "/create-version.xml", "name", "1.0").statusCode());
    names = zip(SERVER.admin("GET", G + "/uris/" + from + "/export.xml", "forward-depth", "1", "version", "1.0").body());
    assertTrue(names.contains("from.psml") && names.contains("to.psml"), names.toString());
  }

}
