/*
 * Drives a test server through its admin HTTP endpoints to create, list and archive versions,
 * checking status codes and searching the XML replies as plain text. Each test makes its own
 * documents or folder through the shared fixture, writes through paths under GROUP and reads back
 * through the shorter group paths. Folder and publication versions are answered with 202 and a
 * thread, so their effects are polled with Fixture.await rather than asserted at once.
 */
package com.obvavik.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;
import com.obvavik.comment.Fixture;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * versions of a document, of a folder and of a publication (by their threads), listed and
 * archived.
 */
class VersionsTest {

  /**
   * Prefix for write requests only; the read helpers below use the /groups path instead.
   */
  private static final String GROUP = "/members/admin/groups/" + Fixture.GROUP;

  private final TestServer server = Fixture.server();

  /**
   * Fails the test on any status but 200, with the body as message, so callers can search the
   * returned XML without checking again.
   */
  private String versions(String uri) {
    HttpResponse<String> res = this.server.admin("GET", "/groups/" + Fixture.GROUP + "/uris/" + uri + "/get-uri-versions.xml");
    assertEquals(200, res.statusCode(), res.body());
    return res.body();
  }

  /**
   * Unlike versions, the status is not checked; the body is only searched for the count lines
   * written once background version threads finish.
   */
  private String log() {
    return this.server.admin("GET", "/groups/" + Fixture.GROUP + "/get-daily-process-log.xml").body();
  }

  @Test
  void versionsOfADocument() {
    String doc = Fixture.document("versions-doc", "Versioned");
    HttpResponse<String> res = this.server.admin("POST", GROUP + "/uris/" + doc + "/create-version.xml", "name", "v1.0",
        "description", "First release");
    assertEquals(200, res.statusCode(), res.body());
    // Takes the id attribute of the first version element in the reply, which is kept for the
    // archive step below.
    String first = Fixture.attribute(res.body(), "<version ", "id");
    res = this.server.admin("POST", GROUP + "/uris/" + doc + "/create-version.xml", "name", "v2.0", "labels", "final");
    assertEquals(200, res.statusCode(), res.body());
    String second = Fixture.attribute(res.body(), "<version ", "id");
    // The name current is refused with 400, while names such as v1.0 and v2.0 are accepted.
    assertEquals(400, this.server.admin("POST", GROUP + "/uris/" + doc + "/create-version.xml", "name", "current").statusCode());
    // no mail server here: the version is added all the same, with a warning
    res = this.server.admin("POST", GROUP + "/uris/" + doc + "/create-version.xml", "name", "v2.1", "notify", "announce", "notify_async", "false");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("warning=\"Your version has been added") && res.body().contains("name=\"v2.1\""), res.body());

    String list = versions(doc);
    // Newer versions come first: v2.0 must appear before v1.0, and the description given at
    // creation is listed.
    assertTrue(list.indexOf("name=\"v2.0\"") < list.indexOf("name=\"v1.0\"") && list.contains("<description>First release</description>"), list);
    res = this.server.admin("GET", "/groups/" + Fixture.GROUP + "/list-group-versions.xml");
    assertEquals(200, res.statusCode(), res.body());
    // The group-wide list carries only the names of versions, without their ids.
    assertTrue(res.body().contains("<version name=\"v1.0\"/>") && res.body().contains("<version name=\"v2.0\"/>"), res.body());

    res = this.server.admin("POST", GROUP + "/uris/" + doc + "/archive-version.xml", "versionid", first);
    assertEquals(200, res.statusCode(), res.body());
    // Archiving the same id a second time is refused with 400.
    assertEquals(400, this.server.admin("POST", GROUP + "/uris/" + doc + "/archive-version.xml", "versionid", first).statusCode());
    list = versions(doc);
    // Only the archived id leaves the listing; the second version stays.
    assertTrue(list.contains("<version id=\"" + second + "\"") && !list.contains("<version id=\"" + first + "\""), list);
  }

  @Test
  void versionsOfAFolder() {
    String folder = Fixture.folder("versions-folder");
    String one = Fixture.document("versions-folder", "one", "One");
    String two = Fixture.document("versions-folder", "two", "Two");
    // the notifications fail (no mail server here), the versions are still counted
    HttpResponse<String> res = this.server.admin("POST", GROUP + "/uris/" + folder + "/create-version.xml", "name", "batch-1", "notify", "announce");
    // A folder version runs on a thread, answered with 202 instead of the 200 given for a single
    // document.
    assertEquals(202, res.statusCode(), res.body());
    assertTrue(res.body().contains("<thread "), res.body());
    Fixture.await(() -> versions(one).contains("name=\"batch-1\"") && versions(two).contains("name=\"batch-1\""));
    // The count of 2 matches the two documents, one and two, made inside the folder.
    Fixture.await(() -> log().contains("2 versions were successfully created"));
  }

  @Test
  void versionsOfAPublication() {
    String root = Fixture.document("versions-pub", "Versioned publication");
    // Saving publicationid on the root document is what ties it to the publication used below.
    HttpResponse<String> res = this.server.admin("POST", GROUP + "/uris/" + root + "/save-uri-properties.xml", "publicationid", "versions-pub");
    assertEquals(200, res.statusCode(), res.body());

    res = this.server.admin("POST", GROUP + "/create-version-for-publication.xml", "publicationid", "versions-pub", "name", "edition-1",
        "notify", "announce");
    assertEquals(202, res.statusCode(), res.body());
    // An unknown publication is refused at once with 400, before any thread is started.
    assertEquals(400, this.server.admin("POST", GROUP + "/create-version-for-publication.xml", "publicationid", "no-such-pub",
        "name", "edition-1").statusCode());
    Fixture.await(() -> versions(root).contains("name=\"edition-1\""));
    Fixture.await(() -> log().contains("1 version was successfully created"));
    // The 202 reply holds a thread rather than a version, so the id is read from the listing.
    String version = Fixture.attribute(versions(root), "<version ", "id");

    res = this.server.admin("POST", GROUP + "/archive-version-for-publication.xml", "publicationid", "versions-pub", "versionid", version);
    assertEquals(202, res.statusCode(), res.body());
    Fixture.await(() -> !versions(root).contains("name=\"edition-1\""));
    // a version of no publication
    String doc = Fixture.document("versions-alone", "Alone");
    res = this.server.admin("POST", GROUP + "/uris/" + doc + "/create-version.xml", "name", "alone");
    String alone = Fixture.attribute(res.body(), "<version ", "id");
    // A version that belongs to no publication cannot be archived through the publication path.
    assertEquals(400, this.server.admin("POST", GROUP + "/archive-version-for-publication.xml", "publicationid", "versions-pub",
        "versionid", alone).statusCode());
    assertFalse(versions(doc).isEmpty());
  }

}
