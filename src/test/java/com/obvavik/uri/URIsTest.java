/*
 * Takes the documents and folders of one group, acme-uris, through the URI service. It covers
 * creation, lookup by ID and URL, listing, inspection of loading-zone files, properties and
 * history, then moves, archiving and deletion. group() makes the group before any test and sets
 * base, the group folder's URL. folder() and document() prefix base to the parent path they get,
 * and they return the new URI's ID through id(), which also requires a 2xx status. Moves,
 * archiving and deletion run in server threads, so the tests poll with await() until a URI's
 * output shows the new path or "URI not found".
 */
package com.obvavik.uri;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;
import com.obvavik.load.LoadingZone;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * folders and documents' URIs, created, read, inspected, changed, moved, archived and
 * deleted through the API; the background threads are followed through the URIs they change.
 */
class URIsTest {

  private static final TestServer SERVER = TestServer.get();

  /** The calls of the group as the administrator. */
  private static final String G = "/members/admin/groups/acme-uris/";

  /**
   * Set once in group() and read by folder() and document(), so it must be set before any test
   * runs.
   */
  private static String base;

  @BeforeAll
  static void group() {
    SERVER.admin("POST", "/members/admin/create-group.xml", "shortname", "acme", "description", "Acme", "project", "true");
    // Only the group's creation is asserted.
    HttpResponse<String> res = SERVER.admin("POST", "/members/admin/create-group.xml", "shortname", "uris", "projectname", "acme", "description", "URIs");
    assertEquals(200, res.statusCode(), res.body());
    base = "http://localhost:" + SERVER.port + "/ps/acme/uris";
  }

  static String id(HttpResponse<String> res) {
    // Integer division maps every 2xx status to 2: 201 / 100 is 2, while 404 / 100 is 4.
    assertEquals(2, res.statusCode() / 100, res.body());
    Matcher m = Pattern.compile("<uri id=\"(\\d+)\"").matcher(res.body());
    assertTrue(m.find(), res.body());
    return m.group(1);
  }

  static String folder(String parent, String name) {
    // parent is a path under base, "" for the group's root: folder("/books", "novels") posts
    // parenturl base + "/books".
    return id(SERVER.admin("POST", G + "create-folder.xml", "parenturl", base + parent, "name", name));
  }

  static String document(String parent, String name, String title) {
    // Like folder(), with a title as well; the new document answers under its name plus ".psml".
    return id(SERVER.admin("POST", G + "create-document.xml", "parenturl", base + parent, "name", name, "title", title));
  }

  /** Waits for the background thread: reads the URI until its output holds the text (or, with absent, no longer holds it). */
  static String await(String path, String text, boolean absent) throws InterruptedException {
    // Reads up to 100 times, 100 ms apart, which is about ten seconds. It returns as soon as
    // contains(text) differs from absent: with absent false once the text is there, with absent
    // true once it is gone. When time runs out it returns the last body, so the caller's own
    // contains check then fails with it in hand.
    String body = "";
    for (int i = 0; i < 100; i++) {
      body = SERVER.admin("GET", path).body();
      if (body.contains(text) != absent) return body;
      Thread.sleep(100);
    }
    return body;
  }

  @Test
  void createFoldersAndReadURIs() {
    // Without parenturl the folder is made at the group's root, which gives the path
    // /ps/acme/uris/books.
    HttpResponse<String> res = SERVER.admin("POST", G + "create-folder.xml", "name", "books", "title", "Books", "labels", "shelf");
    String books = id(res);
    assertTrue(res.body().contains("path=\"/ps/acme/uris/books\"") && res.body().contains("folder=\"true\""), res.body());
    String novels = folder("/books", "novels");
    String poems = folder("/books", "poems");
    // A parenturl that is not a full URL is refused.
    assertEquals(400, SERVER.admin("POST", G + "create-folder.xml", "parenturl", "/books", "name", "x").statusCode());
    String doc = document("/books", "dune", "Dune");

    res = SERVER.admin("GET", "/uris/" + books + "/get-uri.json");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("\"title\":\"Books\""), res.body());
    // sharing=true adds a sharing element to the document's output.
    res = SERVER.admin("GET", G + "uris/" + doc + "/get-uri.xml", "sharing", "true");
    assertTrue(res.body().contains("title=\"Dune\"") && res.body().contains("<sharing"), res.body());
    res = SERVER.admin("GET", G + "uris/" + doc + "/get-uri.json", "sharing", "true");
    // In JSON the sharing block is an object with a group count and a list of groups.
    assertTrue(res.body().contains("\"sharing\":{\"groupcount\":2,\"groups\":[{"), res.body());
    assertEquals(404, SERVER.admin("GET", "/uris/999999/get-uri.xml").statusCode());

    res = SERVER.admin("GET", G + "get-uri-with-url.xml", "url", base + "/books/novels");
    assertEquals(novels, id(res));
    // The document created with the name "dune" is found at "dune.psml", through a path with no
    // group prefix.
    res = SERVER.admin("GET", "/get-uri-with-url.xml", "url", base + "/books/dune.psml");
    assertEquals(doc, id(res));
    assertEquals(404, SERVER.admin("GET", G + "get-uri-with-url.xml", "url", base + "/books/nothing").statusCode());

    // A folder's URL lists the URIs inside it: the two subfolders and the document.
    res = SERVER.admin("GET", "/groups/acme-uris/get-ur-is-for-url.xml", "url", base + "/books");
    assertEquals(200, res.statusCode(), res.body());
    for (String id : new String[] {novels, poems, doc}) assertTrue(res.body().contains("<uri id=\"" + id + "\""), res.body());
    res = SERVER.admin("GET", "/groups/acme-uris/get-ur-is-for-url.xml", "url", base + "/books", "pagesize", "1");
    assertTrue(res.body().contains("limitreached=\"true\""), res.body());
    // Scoped to the books URI, type=folder keeps the subfolders and leaves out the document.
    res = SERVER.admin("GET", "/groups/acme-uris/uris/" + books + "/get-ur-is-for-url.xml", "type", "folder");
    assertTrue(res.body().contains("<uri id=\"" + novels + "\"") && !res.body().contains("<uri id=\"" + doc + "\""), res.body());
    assertEquals(400, SERVER.admin("GET", "/groups/acme-uris/get-ur-is-for-url.xml", "url", "not a url").statusCode());
  }

  @Test
  void inspectAndSchemas() throws Exception {
    String reports = folder("", "reports");
    String doc = document("/reports", "annual", "Annual");
    String self = SERVER.admin("GET", "/self-member.xml").body();
    Matcher m = Pattern.compile("<member id=\"(\\d+)\"").matcher(self);
    assertTrue(m.find(), self);
    // The loading zone of this group for the administrator's member ID, read from self-member; the
    // files written there are what inspect-uri reads.
    File zone = new LoadingZone("acme-uris", null, Long.valueOf(m.group(1)), null).baseDirectory();
    Files.createDirectories(zone.toPath());
    Files.writeString(new File(zone, "notes.txt").toPath(), "Some notes\n");
    Files.writeString(new File(zone, "data.xml").toPath(), "<data/>");
    Files.writeString(new File(zone, "doc.psml").toPath(), "<document level=\"portable\"/>");

    // path is relative to the loading zone, not to the document.
    HttpResponse<String> res = SERVER.admin("GET", G + "uris/" + doc + "/inspect-uri.xml", "path", "notes.txt");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("name=\"notes.txt\""), res.body());
    // The same inspection works at group level without a URI, here in JSON.
    res = SERVER.admin("GET", G + "inspect-uri.json", "path", "data.xml");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("data.xml"), res.body());
    // The PSML file is refused for inspection with 400.
    assertEquals(400, SERVER.admin("GET", G + "uris/" + doc + "/inspect-uri.xml", "path", "doc.psml").statusCode());
    // A path that climbs out of the zone with ".." is refused.
    assertEquals(400, SERVER.admin("GET", G + "uris/" + doc + "/inspect-uri.xml", "path", "../notes.txt").statusCode());
    assertEquals(404, SERVER.admin("GET", G + "uris/" + doc + "/inspect-uri.xml", "path", "missing.txt").statusCode());

    // Schemas can be asked for on a document and on a folder alike.
    res = SERVER.admin("GET", "/groups/acme-uris/uris/" + doc + "/available-schemas.xml");
    assertEquals(200, res.statusCode(), res.body());
    res = SERVER.admin("GET", "/groups/acme-uris/uris/" + reports + "/available-schemas.json");
    assertEquals(200, res.statusCode(), res.body());
  }

  @Test
  void propertiesAndHistory() {
    folder("", "notes");
    String one = document("/notes", "one", "One");
    String two = document("/notes", "two", "Two");
    HttpResponse<String> res = SERVER.admin("POST", G + "uris/" + one + "/save-uri-properties.xml", "title", "First", "labels", "a,b", "description", "The first");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("title=\"First\"") && res.body().contains("<labels>a,b</labels>"), res.body());
    // Document ID and publication fields are set together on the second document.
    res = SERVER.admin("POST", G + "uris/" + two + "/save-uri-properties.xml", "title", "Second", "documentid", "notes-two",
        "publicationid", "notes-pub", "publicationtype", "default");
    assertEquals(200, res.statusCode(), res.body());
    // The saved document ID shows as the docid attribute.
    assertTrue(SERVER.admin("GET", "/uris/" + two + "/get-uri.xml").body().contains("docid=\"notes-two\""));
    assertEquals(400, SERVER.admin("POST", G + "uris/" + one + "/save-uri-properties.xml", "publicationid", "not valid!").statusCode());
    // The document ID already given to the second document cannot be reused on the first.
    assertEquals(400, SERVER.admin("POST", G + "uris/" + one + "/save-uri-properties.xml", "documentid", "notes-two").statusCode());

    res = SERVER.admin("GET", "/groups/acme-uris/uris/" + one + "/get-uri-history.xml");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("type=\"creation\""), res.body());
    // The history also holds the new title from the save above.
    assertTrue(res.body().contains("First"), res.body());
    res = SERVER.admin("GET", "/groups/acme-uris/uris/" + one + "/get-uri-history.xml", "events", "structure");
    // Filtered to structure events, the creation event is no longer listed.
    assertFalse(res.body().contains("type=\"creation\""), res.body());

    // Events of every document under the folder are gathered into one history.
    res = SERVER.admin("GET", "/groups/acme-uris/get-ur-is-history.xml", "events", "creation,modification", "folder", "/ps/acme/uris/notes");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<uri id=\"" + one + "\"") && res.body().contains("<uri id=\"" + two + "\""), res.body());
    // of the documents of a publication
    res = SERVER.admin("GET", "/groups/acme-uris/get-ur-is-history.xml", "events", "creation,modification", "publicationid", "notes-pub");
    // Only the second document belongs to publication notes-pub, so only it appears, with a
    // creation event whose author has ID 1.
    assertTrue(res.body().contains("type=\"creation\"><author id=\"1\"") && res.body().contains("<uri id=\"" + two + "\"")
        && !res.body().contains("<uri id=\"" + one + "\""), res.body());
    // An unknown event type gets 400.
    assertEquals(400, SERVER.admin("GET", "/groups/acme-uris/get-ur-is-history.xml", "events", "nothing").statusCode());
  }

  @Test
  void moveArchiveAndDelete() throws InterruptedException {
    folder("", "drafts");
    String target = folder("", "final");
    String a = document("/drafts", "alpha", "Alpha");
    String b = document("/drafts", "beta", "Beta");
    String c = document("/drafts", "gamma", "Gamma");

    // destination-uri takes the target folder's ID, not a URL.
    HttpResponse<String> res = SERVER.admin("POST", G + "uris/" + a + "/move-uri.xml", "destination-uri", target);
    assertEquals(2, res.statusCode() / 100, res.body());
    // The move is handed to a thread, whose ID is in the answer.
    assertTrue(res.body().contains("threadid="), res.body());
    assertTrue(await("/uris/" + a + "/get-uri.xml", "/ps/acme/uris/final/alpha.psml", false).contains("/ps/acme/uris/final/alpha.psml"));
    // the same URI again, once the first move has let go of it, renamed on the way
    res = SERVER.admin("POST", G + "uris/" + a + "/move-uri.xml", "destination-uri", target, "name", "first.psml");
    // name renames the URI during the move, so alpha ends up as first.psml.
    assertEquals(2, res.statusCode() / 100, res.body());
    assertTrue(await("/uris/" + a + "/get-uri.xml", "/ps/acme/uris/final/first.psml", false).contains("/ps/acme/uris/final/first.psml"));
    res = SERVER.admin("POST", G + "uris/" + b + "/move-uri.xml", "destination-uri", target);
    assertEquals(2, res.statusCode() / 100, res.body());
    assertTrue(await("/uris/" + b + "/get-uri.xml", "/ps/acme/uris/final/beta.psml", false).contains("/ps/acme/uris/final/beta.psml"));
    // The destination is a document, not a folder, so the move is refused.
    assertEquals(400, SERVER.admin("POST", G + "uris/" + b + "/move-uri.xml", "destination-uri", a).statusCode());

    res = SERVER.admin("POST", G + "uris/" + b + "/archive-uri.xml");
    assertEquals(2, res.statusCode() / 100, res.body());
    // Archiving moves the document into the group's archive folder.
    assertTrue(await("/uris/" + b + "/get-uri.xml", "/ps/acme/uris/archive/beta.psml", false).contains("/ps/acme/uris/archive/beta.psml"));
    // A URI that is already archived cannot be archived again.
    assertEquals(400, SERVER.admin("POST", G + "uris/" + b + "/archive-uri.xml").statusCode());
    res = SERVER.admin("POST", G + "uris/" + b + "/unarchive-uri.xml");
    assertEquals(2, res.statusCode() / 100, res.body());
    // Unarchiving puts it back in final, the folder it was archived from.
    assertTrue(await("/uris/" + b + "/get-uri.xml", "/ps/acme/uris/final/beta.psml", false).contains("/ps/acme/uris/final/beta.psml"));
    assertEquals(400, SERVER.admin("POST", G + "uris/" + b + "/unarchive-uri.xml").statusCode());
    // a contributor brings a document back to the group's own folder
    String login = "uris-contributor:Tr0ub4dor&3#Horse!";
    // Creates the member inside the group with the role contributor.
    SERVER.admin("POST", "/groups/acme-uris/create-membership.xml", "username", "uris-contributor", "email", "uris-contributor@example.org",
        "firstname", "Con", "surname", "Tributor", "password", "Tr0ub4dor&3#Horse!", "auto-activate", "true", "welcome-email", "false",
        "role", "contributor");
    // Made by the administrator at the group's root, so unarchiving later brings it back there.
    String d = document("", "delta", "Delta");
    // The member's own route to the document; call() sends it with "username:password".
    String own = "/service/members/uris-contributor/groups/acme-uris/uris/" + d;
    assertEquals(2, SERVER.call("POST", own + "/archive-uri.xml", login).statusCode() / 100);
    assertTrue(await("/uris/" + d + "/get-uri.xml", "/ps/acme/uris/archive/delta.psml", false).contains("/ps/acme/uris/archive/delta.psml"));
    res = SERVER.call("POST", own + "/unarchive-uri.xml", login);
    assertEquals(2, res.statusCode() / 100, res.body());
    assertTrue(await("/uris/" + d + "/get-uri.xml", "/ps/acme/uris/delta.psml", false).contains("/ps/acme/uris/delta.psml"));

    for (String id : new String[] {b, c}) {
      res = SERVER.admin("DELETE", G + "uris/" + id + "/delete-uri.xml");
      assertEquals(2, res.statusCode() / 100, res.body());
      // Deletion also runs in a thread, so the test waits until the URI is reported missing.
      assertTrue(await("/uris/" + id + "/get-uri.xml", "URI not found", false).contains("URI not found"));
    }
    // c is already deleted, so deleting it again gets 404.
    assertEquals(404, SERVER.admin("DELETE", G + "uris/" + c + "/delete-uri.xml").statusCode());
  }

  @Test
  void foldersMovedAndDeletedInTheBackground() throws InterruptedException {
    String box = folder("", "box");
    String inner = folder("/box", "inner");
    String x = document("/box", "x", "X");
    String y = document("/box/inner", "y", "Y");
    String shelf = folder("", "shelf");

    HttpResponse<String> res = SERVER.admin("POST", G + "uris/" + box + "/move-uri.xml", "destination-uri", shelf);
    assertEquals(2, res.statusCode() / 100, res.body());
    // Moving a folder answers with a thread element, not a threadid attribute.
    assertTrue(res.body().contains("<thread id="), res.body());
    // The test waits on the deepest document; x and inner are read once only after y shows its new
    // path.
    assertTrue(await("/uris/" + y + "/get-uri.xml", "/ps/acme/uris/shelf/box/inner/y.psml", false).contains("/ps/acme/uris/shelf/box/inner/y.psml"));
    assertTrue(SERVER.admin("GET", "/uris/" + x + "/get-uri.xml").body().contains("/ps/acme/uris/shelf/box/x.psml"));
    // The closing quote makes the match end at inner, so a longer path under inner does not count.
    assertTrue(SERVER.admin("GET", "/uris/" + inner + "/get-uri.xml").body().contains("/ps/acme/uris/shelf/box/inner\""));
    // a hidden name
    assertEquals(400, SERVER.admin("POST", G + "uris/" + box + "/move-uri.xml", "destination-uri", shelf, "name", ".box").statusCode());

    // a folder is archived and brought back in the background too
    res = SERVER.admin("POST", G + "uris/" + box + "/archive-uri.xml");
    assertEquals(2, res.statusCode() / 100, res.body());
    // Archiving the folder moves its whole subtree under archive, including the nested document.
    assertTrue(await("/uris/" + y + "/get-uri.xml", "/ps/acme/uris/archive/box/inner/y.psml", false).contains("/ps/acme/uris/archive/box/inner/y.psml"));
    res = SERVER.admin("POST", G + "uris/" + box + "/unarchive-uri.xml");
    assertEquals(2, res.statusCode() / 100, res.body());
    // Unarchiving brings the subtree back under shelf, where box was archived from.
    assertTrue(await("/uris/" + y + "/get-uri.xml", "/ps/acme/uris/shelf/box/inner/y.psml", false).contains("/ps/acme/uris/shelf/box/inner/y.psml"));

    // Deleting shelf also removes everything moved into it.
    res = SERVER.admin("DELETE", G + "uris/" + shelf + "/delete-uri.xml");
    assertEquals(2, res.statusCode() / 100, res.body());
    // Each URI, from the deepest up to shelf itself, is awaited until it is reported missing.
    for (String id : new String[] {y, x, inner, box, shelf})
      assertTrue(await("/uris/" + id + "/get-uri.xml", "URI not found", false).contains("URI not found"), id);
  }

}
