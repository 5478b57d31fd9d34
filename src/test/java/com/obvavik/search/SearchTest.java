package com.obvavik.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * indexing (the IndexingModule's index master, fed by the changes manager) and search.
 */
class SearchTest {

  private static final TestServer SERVER = TestServer.get();

  private static final String G = "/members/admin/groups/acme-search";

  private static String create(String group, String name, String title, String labels) {
    HttpResponse<String> res = SERVER.admin("POST", "/members/admin/groups/" + group + "/create-document.xml",
        "type", "default", "name", name, "title", title, "labels", labels);
    assertEquals(200, res.statusCode(), res.body());
    Matcher m = Pattern.compile("<uri id=\"(\\d+)\"").matcher(res.body());
    assertTrue(m.find());
    return m.group(1);
  }

  private static String search(String... params) {
    HttpResponse<String> res = SERVER.admin("GET", G + "/search.xml", params);
    assertEquals(200, res.statusCode(), res.body());
    return res.body();
  }

  private static String waitFor(String text, String... params) throws InterruptedException {
    String body = search(params);
    for (int i = 0; i < 100 && !body.contains(text); i++) {
      Thread.sleep(100);
      body = search(params);
    }
    assertTrue(body.contains(text), body);
    return body;
  }

  @Test
  void indexedOnChangeAndSearched() throws InterruptedException {
    SERVER.admin("POST", "/members/admin/create-group.xml", "shortname", "acme", "description", "Acme", "project", "true");
    for (String name : new String[] {"search", "find"}) {
      HttpResponse<String> res = SERVER.admin("POST", "/members/admin/create-group.xml", "shortname", name,
          "description", "Acme " + name, "projectname", "acme");
      assertEquals(200, res.statusCode(), res.body());
    }
    String red = create("acme-search", "red", "Red apple guide", "fruit,red");
    String green = create("acme-search", "green", "Green apple guide", "fruit");
    create("acme-search", "pear", "Pear notes", "fruit");
    String other = create("acme-find", "plum", "Plum apple", "fruit");

    // the documents created are indexed, with their type, title and labels
    String body = waitFor("total-results=\"2\"", "question", "apple", "questionfields", "pstitle");
    assertTrue(body.contains("<field name=\"psid\" value=\"" + red + "\"/>"), body);
    assertTrue(body.contains("<field name=\"psid\" value=\"" + green + "\"/>"), body);
    assertTrue(body.contains("<field name=\"pstype\" value=\"document\"/>"), body);
    assertTrue(body.contains("<field name=\"psgroup\" value=\"acme-search\"/>"), body);
    assertTrue(body.contains("last-result=\"2\"><result score="), body);
    String json = SERVER.admin("GET", G + "/search.json", "question", "apple", "questionfields", "pstitle").body();
    assertTrue(json.contains("\"result\":[{"), json);

    // predicates, filters, facets, sort and pages
    body = search("type", "predicate", "predicate", "pstitle:apple AND pslabel:red");
    assertTrue(body.contains("total-results=\"1\"") && body.contains("value=\"" + red + "\""), body);
    body = search("filters", "pslabel:fruit", "facets", "pslabel", "sortfields", "-pscreateddate", "pagesize", "2", "page", "2");
    assertTrue(body.contains("total-results=\"3\"") && body.contains("total-pages=\"2\""), body);
    assertTrue(body.contains("<facet name=\"pslabel\"><terms><term text=\"fruit\" cardinality=\"3\"/>"), body);
    assertTrue(body.contains("value=\"" + red + "\"") && !body.contains("value=\"" + green + "\""), body);

    // another group of the member's
    body = waitFor("total-results=\"3\"", "question", "apple", "questionfields", "pstitle", "groups", "acme-find");
    assertTrue(body.contains("value=\"" + other + "\""), body);

    // a change recorded by the changes manager is indexed again
    HttpResponse<String> res = SERVER.admin("POST", G + "/run-batch-action.xml", "object", "uri", "action", "addlabel",
        "ids", green, "action.labels", "ripe");
    assertTrue(res.statusCode() / 100 == 2, res.body());
    body = waitFor("total-results=\"1\"", "filters", "pslabel:ripe");
    assertTrue(body.contains("value=\"" + green + "\""), body);
    assertFalse(search().contains("<field"), "an empty query finds nothing");

    // the text of an edit is indexed: the current content, not the file as first written
    res = SERVER.admin("POST", G + "/uris/" + red + "/put-fragment.xml", "fragment", "2",
        "content", "<fragment id=\"2\"><para>zebrawombat</para></fragment>");
    assertEquals(200, res.statusCode(), res.body());
    body = waitFor("total-results=\"1\"", "question", "zebrawombat");
    assertTrue(body.contains("value=\"" + red + "\""), body);

    // mistakes
    assertEquals(400, SERVER.admin("GET", G + "/search.xml", "question", "title:(apple").statusCode());
    assertEquals(400, SERVER.admin("GET", G + "/search.xml", "filters", "fruit").statusCode());
    assertEquals(400, SERVER.admin("GET", G + "/search.xml", "question", "apple", "sortfields", "pscontent").statusCode());
  }

}
