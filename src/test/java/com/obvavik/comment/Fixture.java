package com.obvavik.comment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.net.http.HttpResponse;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The test data of the comment, version, publication and validation tests: the project "acme", its
 * group "acme-docs" and documents in it, made through the API once per run.
 */
public final class Fixture {

  public static final String PROJECT = "acme";

  public static final String GROUP = "acme-docs";

  private static boolean made;

  private Fixture() {
  }

  /**
   * @return the server, with the project and group made
   */
  public static synchronized TestServer server() {
    TestServer server = TestServer.get();
    if (!made) {
      // other tests of the run may have made them already
      HttpResponse<String> res = server.admin("POST", "/members/admin/create-group.xml", "shortname", PROJECT,
          "description", "Acme", "project", "true");
      assertTrue(res.statusCode() == 200 || res.body().contains("already"), res.body());
      res = server.admin("POST", "/members/admin/create-group.xml", "shortname", "docs", "description", "Acme documents",
          "projectname", PROJECT);
      assertTrue(res.statusCode() == 200 || res.body().contains("already"), res.body());
      made = true;
    }
    return server;
  }

  /**
   * Creates a PSML document in the group.
   *
   * @param name  the file name without extension
   * @param title its title
   * @return the URI ID of the document
   */
  public static String document(String name, String title) {
    return document("", name, title);
  }

  /**
   * Creates a PSML document in a folder of the group.
   *
   * @param folder the path of the folder in the group's, "" for the group's
   * @param name   the file name without extension
   * @param title  its title
   * @return the URI ID of the document
   */
  public static String document(String folder, String name, String title) {
    HttpResponse<String> res = folder.isEmpty()
        ? server().admin("POST", "/members/admin/groups/" + GROUP + "/create-document.xml", "type", "default",
            "name", name + ".psml", "title", title)
        : server().admin("POST", "/members/admin/groups/" + GROUP + "/create-document.xml", "type", "default",
            "name", name + ".psml", "title", title, "parentfolder", folder);
    assertEquals(200, res.statusCode(), res.body());
    return attribute(res.body(), "<uri ", "id");
  }

  /**
   * Creates a folder in the group's.
   *
   * @param name its name
   * @return the URI ID of the folder
   */
  public static String folder(String name) {
    HttpResponse<String> res = server().admin("POST", "/members/admin/groups/" + GROUP + "/create-folder.xml", "name", name);
    assertEquals(200, res.statusCode(), res.body());
    return attribute(res.body(), "<uri ", "id");
  }

  /**
   * Waits up to 20 seconds for a background thread to be done.
   *
   * @param done whether it is done
   */
  public static void await(BooleanSupplier done) {
    for (int i = 0; i < 100; i++) {
      if (done.getAsBoolean()) return;
      try {
        Thread.sleep(200);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        throw new AssertionError(ex);
      }
    }
    throw new AssertionError("Not done in time");
  }

  /**
   * @return the value of the attribute of the first element starting with the given text
   */
  public static String attribute(String xml, String start, String name) {
    int i = xml.indexOf(start);
    if (i < 0) throw new AssertionError("No " + start + " in " + xml);
    Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(xml.substring(i, xml.indexOf('>', i)));
    if (!m.find()) throw new AssertionError("No " + name + " in " + xml.substring(i));
    return m.group(1);
  }

}
