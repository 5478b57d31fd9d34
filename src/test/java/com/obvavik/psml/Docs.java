package com.obvavik.psml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.TestServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test data made through the API: the project "acme", its group "acme-docs" and PSML documents in
 * it, created as the administrator.
 */
public final class Docs {

  /** The group of the documents. */
  public static final String GROUP = "acme-docs";

  /** The path of the API for the administrator in the group. */
  public static final String MEMBER_GROUP = "/members/~admin/groups/" + GROUP;

  private static boolean created = false;

  private Docs() {
  }

  /**
   * Creates the project and its group, once per test run.
   *
   * @param server the server
   */
  public static synchronized void group(TestServer server) {
    if (created) return;
    HttpResponse<String> res = server.admin("POST", "/members/~admin/create-group.xml", "project", "true",
        "shortname", "acme", "description", "Acme");
    assertEquals(200, res.statusCode(), res.body());
    res = server.admin("POST", "/members/~admin/create-group.xml", "projectname", "acme", "shortname", "docs",
        "description", "Acme documents");
    assertEquals(200, res.statusCode(), res.body());
    created = true;
  }

  /**
   * Creates a PSML document of the default type in the group's folder.
   *
   * @param server the server
   * @param name   its file name (without .psml), also its document ID
   * @return its URI ID
   */
  public static String create(TestServer server, String name) {
    group(server);
    HttpResponse<String> res = server.admin("POST", MEMBER_GROUP + "/create-document.xml", "name", name,
        "title", "Title of " + name, "docid", name);
    assertEquals(200, res.statusCode(), res.body());
    return find(res.body(), "<uri id=\"(\\d+)\"");
  }

  /**
   * @param docid a document
   * @return the path of the API for the administrator on the document in the group
   */
  public static String on(String docid) {
    return MEMBER_GROUP + "/uris/" + docid + "/";
  }

  /**
   * @param text    a text
   * @param pattern a pattern with a group
   * @return the first group of the first match
   */
  public static String find(String text, String pattern) {
    Matcher m = Pattern.compile(pattern).matcher(text);
    if (!m.find()) throw new AssertionError("No " + pattern + " in " + text);
    return m.group(1);
  }

  /**
   * Posts XML in the body of the request, the parameters in the query.
   *
   * @param server the server
   * @param path   the path after "/ps/service"
   * @param xml    the body
   * @param query  the query, without "?"
   * @return the response
   */
  public static HttpResponse<String> postXML(TestServer server, String path, String xml, String query) {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.port + "/ps/service" + path
        + (query.isEmpty() ? "" : "?" + query)))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
            (TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8)))
        .header("Content-Type", "application/xml")
        .POST(HttpRequest.BodyPublishers.ofString(xml)).build();
    try {
      return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(ex);
    }
  }

}
