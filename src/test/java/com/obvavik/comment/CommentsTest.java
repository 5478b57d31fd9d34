package com.obvavik.comment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * comments, replies and tasks on a document and on a group, the discussions read back in
 * every way, and the Markdown preview.
 */
class CommentsTest {

  private final TestServer server = Fixture.server();

  private String comment(String path, String... params) {
    HttpResponse<String> res = this.server.admin("POST", path + "/create-comment.xml", params);
    assertEquals(200, res.statusCode(), res.body());
    return Fixture.attribute(res.body(), "<comment ", "id");
  }

  @Test
  void commentsRepliesAndTasks() {
    String doc = "/members/admin/groups/" + Fixture.GROUP + "/uris/" + Fixture.document("comments-doc", "Commented");
    String task = comment(doc, "title", "Check the figures", "content", "Please check", "status", "Open",
        "priority", "High", "assignedto", "1", "labels", "urgent");
    String reply = comment(doc, "reply", task, "content", "Done", "status", "Resolved");
    String note = comment(doc, "title", "A note", "content", "**bold**", "contenttype", "text/markdown", "fragment", "2");
    String general = comment("/members/admin/groups/" + Fixture.GROUP, "title", "Welcome", "content", "Hello all");
    // a mistake: a new comment needs a title; an unknown assignee
    assertEquals(400, this.server.admin("POST", doc + "/create-comment.xml", "content", "untitled").statusCode());
    assertEquals(400, this.server.admin("POST", doc + "/create-comment.xml", "title", "T", "content", "c",
        "status", "Open", "assignedto", "999999").statusCode());

    // the thread: root and reply
    HttpResponse<String> res = this.server.admin("GET", "/members/admin/groups/" + Fixture.GROUP + "/get-discussion.xml", "id", reply);
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().startsWith("<discussion id=\"" + task + "\""), res.body());
    assertTrue(res.body().contains("replies=\"1\"") && res.body().contains("<comment id=\"" + reply + "\""), res.body());
    assertEquals(404, this.server.admin("GET", "/members/admin/groups/" + Fixture.GROUP + "/get-discussion.xml", "id", "999999").statusCode());

    // on the document, by fragment
    res = this.server.admin("GET", doc + "/get-discussions-for-uri.xml");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<locator fragment=\"default\"><discussion id=\"" + task + "\""), res.body());
    assertTrue(res.body().contains("<locator fragment=\"2\"><discussion id=\"" + note + "\""), res.body());
    assertFalse(res.body().contains("<discussion id=\"" + general + "\""), res.body());

    // in the group, for the member, by filter
    for (String path : new String[] {"/members/admin/groups/" + Fixture.GROUP + "/get-discussions-for-group.xml",
        "/members/admin/get-discussions.xml", "/members/admin/get-discussions-by-filter.xml?groups=" + Fixture.GROUP}) {
      res = this.server.admin("GET", path);
      assertEquals(200, res.statusCode(), path + ": " + res.body());
      assertTrue(res.body().contains("<discussion id=\"" + task + "\"") && res.body().contains("<discussion id=\"" + note + "\""), path + ": " + res.body());
    }
    res = this.server.admin("GET", "/members/admin/get-discussions-by-filter.xml", "groups", Fixture.GROUP, "context", "uri");
    assertTrue(res.body().contains("<discussion id=\"" + task + "\"") && !res.body().contains("<discussion id=\"" + general + "\""), res.body());
    res = this.server.admin("GET", "/members/admin/get-discussions-by-filter.xml", "groups", Fixture.GROUP, "title", "welcome");
    assertTrue(res.body().contains("<discussion id=\"" + general + "\"") && !res.body().contains("<discussion id=\"" + task + "\""), res.body());
    assertEquals(400, this.server.admin("GET", "/members/admin/get-discussions-by-filter.xml", "groups", "no-such-group").statusCode());

    // the general discussion of the group
    res = this.server.admin("GET", "/groups/" + Fixture.GROUP + "/get-discussion-for-group.xml", "id", general);
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("com.obvavik.general/") && res.body().contains("Hello all"), res.body());

    // each comment
    res = this.server.admin("GET", "/members/admin/groups/" + Fixture.GROUP + "/get-comments-by-filter.xml", "groups", Fixture.GROUP);
    assertEquals(200, res.statusCode(), res.body());
    for (String id : new String[] {task, reply, note, general}) assertTrue(res.body().contains("<comment id=\"" + id + "\""), res.body());
    // by their own status, and by their labels, which they show
    res = this.server.admin("GET", "/members/admin/groups/" + Fixture.GROUP + "/get-comments-by-filter.xml", "groups", Fixture.GROUP,
        "statuses", "Resolved");
    assertTrue(res.body().contains("<comment id=\"" + reply + "\"") && !res.body().contains("<comment id=\"" + task + "\""), res.body());
    res = this.server.admin("GET", "/members/admin/groups/" + Fixture.GROUP + "/get-comments-by-filter.xml", "groups", Fixture.GROUP,
        "labels", "urgent");
    assertTrue(res.body().contains("<comment id=\"" + task + "\"") && res.body().contains("urgent")
        && !res.body().contains("<comment id=\"" + reply + "\""), res.body());

    // tasks, by the status of their last comment
    res = this.server.admin("GET", "/members/admin/get-tasks-by-filter.xml", "groups", Fixture.GROUP, "statuses", "Resolved");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<task id=\"" + task + "\""), res.body());
    assertFalse(res.body().contains("<task id=\"" + note + "\""), res.body());
    res = this.server.admin("GET", "/members/admin/get-tasks-by-filter.xml", "groups", Fixture.GROUP, "statuses", "Open");
    assertFalse(res.body().contains("<task id=\"" + task + "\""), res.body());
    assertEquals(400, this.server.admin("GET", "/members/admin/get-tasks-by-filter.xml", "duebefore", "tomorrow").statusCode());
  }

  @Test
  void archiveAndUnarchive() {
    String doc = "/members/admin/groups/" + Fixture.GROUP + "/uris/" + Fixture.document("comments-archive", "Archived comments");
    String first = comment(doc, "title", "Old", "content", "old");
    String second = comment(doc, "title", "Older", "content", "older");
    for (String id : new String[] {first, second}) {
      HttpResponse<String> res = this.server.admin("POST", "/members/admin/archive-comment.xml", "xlink", id);
      assertEquals(200, res.statusCode(), res.body());
      assertTrue(res.body().contains("contentrole=\"archive-Comment\""), res.body());
    }
    assertEquals(400, this.server.admin("POST", "/members/admin/archive-comment.xml", "xlink", first).statusCode());
    HttpResponse<String> res = this.server.admin("GET", doc + "/get-discussions-for-uri.xml");
    assertFalse(res.body().contains("<discussion id=\"" + first + "\""), res.body());

    res = this.server.admin("POST", "/members/admin/unarchive-comment.xml", "xlink", first);
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("contentrole=\"Comment\""), res.body());
    assertEquals(400, this.server.admin("POST", "/members/admin/unarchive-comment.xml", "xlink", first).statusCode());
    res = this.server.admin("GET", doc + "/get-discussions-for-uri.xml");
    assertTrue(res.body().contains("<discussion id=\"" + first + "\"") && !res.body().contains("<discussion id=\"" + second + "\""), res.body());
  }

  @Test
  void previewMarkdown() {
    HttpResponse<String> res = this.server.admin("POST", "/groups/" + Fixture.GROUP + "/preview-markdown.xml", "text", "# Title\n\nSome *text*");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<h1>Title</h1>") && res.body().contains("<em>text</em>"), res.body());
    res = this.server.admin("POST", "/groups/" + Fixture.GROUP + "/preview-markdown.json", "text", "**a** and **b**");
    assertTrue(res.body().contains("<strong>a</strong> and <strong>b</strong>"), res.body());
    assertEquals(400, this.server.admin("POST", "/groups/" + Fixture.GROUP + "/preview-markdown.xml").statusCode());
  }

  @Test
  void workflows() {
    String id = Fixture.document("workflow-doc", "In workflow");
    String doc = "/members/admin/groups/" + Fixture.GROUP + "/uris/" + id;
    HttpResponse<String> res = this.server.admin("POST", doc + "/create-workflow.xml", "status", "Initiated", "priority", "Low",
        "description", "Start", "due", "2030-06-01");
    assertEquals(200, res.statusCode(), res.body());
    String root = Fixture.attribute(res.body(), "<comment ", "id");
    res = this.server.admin("POST", doc + "/create-workflow.xml", "status", "In Progress", "assignedto", "1");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("due=\"2030-06-01"), res.body());
    String step = Fixture.attribute(res.body(), "<comment ", "id");
    assertEquals(400, this.server.admin("POST", doc + "/create-workflow.xml", "status", "In Progress", "due", "someday").statusCode());
    res = this.server.admin("GET", "/groups/" + Fixture.GROUP + "/uris/" + id + "/get-uri-workflow.xml");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<comment id=\"" + root + "\" contentrole=\"Workflow\" status=\"Initiated\""), res.body());
    res = this.server.admin("GET", "/members/admin/groups/" + Fixture.GROUP + "/get-discussion.xml", "id", root);
    assertTrue(res.body().contains("<comment id=\"" + step + "\" contentrole=\"Workflow\" status=\"In Progress\""), res.body());

    // on a folder, a background thread gives each document in it the workflow
    String folder = Fixture.folder("workflow-folder");
    String inside = Fixture.document("workflow-folder/", "inside", "Inside");
    // a current workflow with a due date, which the step made by the thread copies
    String first = Fixture.attribute(this.server.admin("POST", "/members/admin/groups/" + Fixture.GROUP + "/uris/" + inside
        + "/create-workflow.xml", "status", "Initiated", "due", "2030-06-01").body(), "<comment ", "id");
    res = this.server.admin("POST", "/members/admin/groups/" + Fixture.GROUP + "/uris/" + folder + "/create-workflow.xml",
        "status", "Approved");
    assertEquals(202, res.statusCode(), res.body());
    assertEquals(400, this.server.admin("POST", "/members/admin/groups/" + Fixture.GROUP + "/uris/" + folder + "/create-workflow.xml")
        .statusCode());
    Fixture.await(() -> this.server.admin("GET", "/members/admin/groups/" + Fixture.GROUP + "/get-discussion.xml", "id", first).body()
        .contains("status=\"Approved\""));
  }

}
