package com.obvavik.label;

import static com.obvavik.MiscFixtures.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.MiscFixtures;
import com.obvavik.TestServer;

import org.junit.jupiter.api.Test;

/**
 * the labels of a project, saved and read back through the API.
 */
class LabelConfigTest {

  private final TestServer server = TestServer.get();

  @Test
  void saveAndGetLabels() {
    MiscFixtures.acme(this.server);
    String saved = ok(this.server.admin("POST", "/groups/acme-docs/save-label-config.xml",
        "document-label", "draft:Work in progress:red,final:Final\\, approved:green",
        "comment-label", "urgent:Needs action")).body();
    assertTrue(saved.contains("draft") && saved.contains("urgent"), saved);

    String all = ok(this.server.admin("GET", "/groups/acme-docs/get-label-config.xml")).body();
    assertTrue(all.contains("final") && all.contains("Final, approved") && all.contains("urgent"), all);
    String documents = ok(this.server.admin("GET", "/groups/acme-docs/get-label-config.json", "types", "document")).body();
    assertTrue(documents.contains("draft"), documents);
    assertFalse(documents.contains("urgent"), documents);
    assertEquals(400, this.server.admin("GET", "/groups/acme-docs/get-label-config.xml", "types", "document,colour").statusCode());
    // a URI that the path names and that does not exist
    assertEquals(404, this.server.admin("GET", "/groups/acme-docs/uris/99999999/get-label-config.xml").statusCode());

    String reverted = ok(this.server.admin("POST", "/groups/acme-docs/save-label-config.xml", "use-default", "true")).body();
    assertFalse(reverted.contains("urgent"), reverted);
  }

}
