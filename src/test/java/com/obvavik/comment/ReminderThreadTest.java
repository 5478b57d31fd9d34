package com.obvavik.comment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;
import com.obvavik.member.MailTrap;

import java.net.http.HttpResponse;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/**
 * the reminder thread mails the members their open workflows that are due, and not the
 * closed ones.
 */
class ReminderThreadTest {

  @Test
  void openWorkflowsDueAreReminded() throws InterruptedException {
    TestServer server = Fixture.server();
    MailTrap.start(server);
    String doc = "/members/admin/groups/" + Fixture.GROUP + "/uris/" + Fixture.document("reminded", "Reminded");
    String tomorrow = LocalDate.now().plusDays(1).toString();
    String open = member(server, "rem-open");
    String closed = member(server, "rem-closed");
    HttpResponse<String> res = server.admin("POST", doc + "/create-workflow.xml", "status", "In Progress", "assignedto", open, "due", tomorrow);
    assertEquals(200, res.statusCode(), res.body());
    res = server.admin("POST", doc + "/create-workflow.xml", "status", "Closed", "assignedto", closed, "due", tomorrow);
    assertEquals(200, res.statusCode(), res.body());

    assertEquals(1, ReminderThread.sendReminders());
    String mail = MailTrap.waitFor("rem-open@example.org");
    assertTrue(mail != null && mail.contains("Reminded"), String.valueOf(mail));
    assertNull(MailTrap.waitFor("rem-closed@example.org"));
  }

  private static String member(TestServer server, String username) {
    HttpResponse<String> res = server.admin("POST", "/create-member.xml", "username", username, "email", username + "@example.org",
        "firstname", "Rem", "surname", "Inder", "auto-activate", "true", "welcome-email", "false");
    assertEquals(200, res.statusCode(), res.body());
    return Fixture.attribute(res.body(), "<member ", "id");
  }

}
