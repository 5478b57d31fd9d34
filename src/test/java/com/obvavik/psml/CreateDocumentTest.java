package com.obvavik.psml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * CreateDocument, DuplicateDocument and GetConfig.
 */
class CreateDocumentTest {

  private final TestServer server = TestServer.get();

  @Test
  void createDocument() {
    Docs.group(this.server);
    HttpResponse<String> res = this.server.admin("POST", Docs.MEMBER_GROUP + "/create-document.xml",
        "name", "cd-one", "title", "First", "docid", "cd-one", "labels", "alpha,beta");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("path=\"/ps/acme/docs/cd-one.psml\""), res.body());
    // the size of its file
    assertTrue(Integer.parseInt(Docs.find(res.body(), " size=\"(\\d+)\"")) > 0, res.body());
    res = this.server.admin("POST", Docs.MEMBER_GROUP + "/create-document.json",
        "name", "cd-two", "title", "Second", "parentfolder", "sub");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("/ps/acme/docs/sub/cd-two.psml"), res.body());
    // the content comes from the template, with the title
    res = this.server.admin("GET", Docs.on("cd-one") + "get-fragment.xml", "fragment", "1");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<heading level=\"1\">First</heading>"), res.body());
    // the same document ID twice
    res = this.server.admin("POST", Docs.MEMBER_GROUP + "/create-document.xml", "name", "cd-three", "docid", "cd-one");
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void contributorCreatesDocuments() {
    Docs.group(this.server);
    HttpResponse<String> res = this.server.admin("POST", "/groups/" + Docs.GROUP + "/create-membership.xml", "username", "cd_cora",
        "email", "cora@docs.test", "password", "Cora!Passw0rd#Strong", "auto-activate", "true", "welcome-email", "false",
        "role", "contributor");
    assertEquals(200, res.statusCode(), res.body());
    res = this.server.call("POST", "/service/members/cd_cora/groups/" + Docs.GROUP + "/create-document.xml",
        "cd_cora:Cora!Passw0rd#Strong", "name", "cd-cora", "title", "By a contributor");
    assertEquals(200, res.statusCode(), res.body());
    res = this.server.call("POST", "/service/members/cd_cora/groups/" + Docs.GROUP + "/create-document.xml",
        "cd_cora:Cora!Passw0rd#Strong", "name", "cd-cora-sub", "title", "In a subfolder", "parentfolder", "sub");
    assertEquals(200, res.statusCode(), res.body());
  }

  @Test
  void duplicateDocument() {
    Docs.create(this.server, "cd-original");
    this.server.admin("POST", Docs.on("cd-original") + "put-fragment.xml", "fragment", "2",
        "content", "<fragment id=\"2\"><para>Edited before the copy</para></fragment>");
    HttpResponse<String> res = this.server.admin("POST", Docs.on("cd-original") + "duplicate-document.xml",
        "filename", "cd-copy", "docid", "cd-copy", "title", "Copy");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("path=\"/ps/acme/docs/cd-copy.psml\"") && res.body().contains(" size=\""), res.body());
    res = this.server.admin("POST", Docs.on("cd-original") + "duplicate-document.xml", "filename", "cd-copy-2");
    assertEquals(200, res.statusCode(), res.body());
    res = this.server.admin("GET", Docs.on("cd-copy") + "get-fragment.xml", "fragment", "2");
    assertTrue(res.body().contains("Edited before the copy"), res.body());
    // no file name
    res = this.server.admin("POST", Docs.on("cd-original") + "duplicate-document.xml", "title", "No name");
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void getConfig() {
    Docs.create(this.server, "cd-config");
    HttpResponse<String> res = this.server.admin("GET", Docs.MEMBER_GROUP + "/get-config.xml", "documenttype", "default");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<document-type definedby=\"default\" name=\"default\">"), res.body());
    assertTrue(res.body().contains("<document-template type=\"psml\">"), res.body());
    res = this.server.admin("GET", Docs.on("cd-config") + "get-config.xml");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("name=\"default\""), res.body());
    res = this.server.admin("GET", Docs.MEMBER_GROUP + "/get-config.xml", "url", "http://a b/c");
    assertEquals(400, res.statusCode(), res.body());
  }

}
