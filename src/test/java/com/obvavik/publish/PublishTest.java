package com.obvavik.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * publishing through the publish-engine stand-in at /ps/servlet/publisher: start, check,
 * cancel, the jobs of a group, the publish configuration, the ticket and daily logs, the session
 * files, and the scheduled events.
 */
class PublishTest {

  private static final TestServer SERVER = TestServer.get();

  private static final String G = "/members/admin/groups/acme-publish";

  private static final String CREDENTIALS = TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD;

  private static String doc;

  @BeforeAll
  static void group() throws IOException {
    SERVER.admin("POST", "/members/admin/create-group.xml", "shortname", "acme", "description", "Acme", "project", "true");
    HttpResponse<String> res = SERVER.admin("POST", "/members/admin/create-group.xml", "shortname", "publish",
        "description", "Acme publish", "projectname", "acme");
    assertEquals(200, res.statusCode(), res.body());
    res = SERVER.admin("POST", G + "/create-document.xml", "type", "default", "name", "alpha", "title", "Alpha");
    assertEquals(200, res.statusCode(), res.body());
    doc = find("<uri id=\"(\\d+)\"", res.body());
    // the project's publishing configuration, as a developer puts it in the project's template
    Path config = SERVER.webapp.resolve("WEB-INF/config/template/acme/publish/publish-config.xml");
    Files.createDirectories(config.getParent());
    Files.writeString(config, "<publish-config>"
        + "<action type=\"publish\" source=\"group\" target=\"site\"/>"
        + "<action type=\"export\" source=\"document\" target=\"pdf\" extensions=\"psml\"/>"
        + "<action type=\"export\" source=\"document\" target=\"word\" roles=\"approver\"/>"
        + "</publish-config>");
  }

  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

  private static String waitFor(Supplier<String> call, String text) throws InterruptedException {
    String body = call.get();
    for (int i = 0; i < 150 && !body.contains(text); i++) {
      Thread.sleep(100);
      body = call.get();
    }
    assertTrue(body.contains(text), body);
    return body;
  }

  @Test
  void publishConfig() {
    HttpResponse<String> res = SERVER.admin("GET", "/groups/acme-publish/get-publish-config.xml");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<action type=\"publish\" source=\"group\" target=\"site\"/>"), res.body());
    res = SERVER.admin("GET", G + "/uris/" + doc + "/get-publish-config.xml");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("target=\"pdf\"") && !res.body().contains("target=\"site\""), res.body());
    assertFalse(res.body().contains("target=\"word\""), res.body());
    res = SERVER.admin("GET", "/groups/acme-publish/get-publish-config.xml", "uri", doc);
    assertTrue(res.body().contains("target=\"pdf\""), res.body());
    assertEquals(404, SERVER.admin("GET", "/groups/acme-nowhere/get-publish-config.xml").statusCode());
  }

  @Test
  void startCheckAndLogs() throws InterruptedException {
    HttpResponse<String> res = SERVER.admin("POST", G + "/start.xml", "project", "acme", "type", "publish", "target", "site",
        "ps-param-color", "blue");
    assertEquals(200, res.statusCode(), res.body());
    String group = find("<publish id=\"([^\"]+)\"", res.body());
    assertTrue(res.body().contains("<param name=\"ps-param-color\" value=\"blue\"/>"), res.body());
    res = SERVER.admin("POST", G + "/uris/" + doc + "/start.xml", "project", "acme", "type", "export", "target", "pdf");
    assertEquals(200, res.statusCode(), res.body());
    String document = find("<publish id=\"([^\"]+)\"", res.body());
    assertTrue(res.body().contains("<param name=\"ps-uriPath\" value=\"/ps/acme/publish/alpha.psml\"/>"), res.body());
    assertTrue(res.body().contains("<param name=\"ps-uriExtension\" value=\"psml\"/>"), res.body());

    // the group's jobs while they run, the job until it is complete
    res = SERVER.admin("GET", "/groups/acme-publish/check-group.xml");
    assertTrue(res.body().contains("<job id=\"" + group + "\"") && res.body().contains("<job id=\"" + document + "\""), res.body());
    waitFor(() -> SERVER.admin("GET", "/members/admin/check.xml", "jobid", group).body(), "<status>complete</status>");
    assertFalse(SERVER.admin("GET", "/groups/acme-publish/check-group.xml").body().contains(group));
    assertEquals(404, SERVER.admin("GET", "/members/admin/check.xml", "jobid", group).statusCode());

    // the logs of the ticket and of the day
    res = SERVER.admin("GET", "/groups/acme-publish/get-ticket-log.xml", "ticket", group);
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<parameter name=\"color\" value=\"blue\"/>"), res.body());
    assertTrue(res.body().contains("<publish type=\"complete\""), res.body());
    res = SERVER.admin("GET", "/groups/acme-publish/get-daily-publish-log.xml");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("ticket=\"" + group + "\"") && res.body().contains("ticket=\"" + document + "\""), res.body());
    assertEquals(400, SERVER.admin("GET", "/get-daily-publish-log.xml", "date", "yesterday").statusCode());

    // the session file that the job left
    res = SERVER.call("GET", "/service/publish-file/session/" + group + "/result.xml", CREDENTIALS);
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<publish-result id=\"" + group + "\">"), res.body());
    assertEquals(400, SERVER.call("GET", "/service/publish-file/working/" + group + "/result.xml", CREDENTIALS).statusCode());

    // start needs a target
    assertEquals(400, SERVER.admin("POST", G + "/start.xml", "project", "acme", "type", "publish").statusCode());
  }

  @Test
  void cancel() {
    HttpResponse<String> res = SERVER.admin("POST", G + "/start.xml", "project", "acme", "type", "publish", "target", "site");
    String job = find("<publish id=\"([^\"]+)\"", res.body());
    res = SERVER.admin("POST", "/members/admin/cancel.xml", "jobid", job);
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<status>cancel</status>"), res.body());
    assertFalse(SERVER.admin("GET", "/groups/acme-publish/check-group.xml").body().contains(job));
    assertEquals(403, SERVER.admin("POST", "/members/admin/cancel.xml", "jobid", "id-none").statusCode());
  }

  @Test
  void scheduledEvents() throws IOException, InterruptedException {
    // a schedule in the project's template, loaded as the process module loads it at start
    Path schedule = SERVER.webapp.resolve("WEB-INF/config/template/acme/publish/schedule-config.xml");
    Files.createDirectories(schedule.getParent());
    Files.writeString(schedule, "<schedule-config>"
        + "<event><description>Soon</description><start datetime=\"" + Instant.now().plus(2, ChronoUnit.SECONDS) + "\"/>"
        + "<repeat days=\"1\"/><target name=\"site\" username=\"admin\"><param name=\"color\" value=\"red\"/></target></event>"
        + "<event><description>Next year</description><start datetime=\"" + Instant.now().plus(365, ChronoUnit.DAYS) + "\"/>"
        + "<target name=\"site\"/></event>"
        + "</schedule-config>");
    PublishScheduler.reloadAllEvents(SERVER.webapp.resolve("WEB-INF").toFile());
    PublishEvent soon = null, later = null;
    for (PublishEvent e : PublishScheduler.getInstance().getEvents()) {
      if ("Soon".equals(e.getDescription())) soon = e;
      if ("Next year".equals(e.getDescription())) later = e;
    }
    assertNotNull(soon);
    assertNotNull(later);
    String soonID = soon.getID(), laterID = later.getID();

    // the scheduler thread publishes the event that is due
    waitFor(() -> SERVER.admin("GET", "/get-daily-publish-log.xml").body(), "<parameter name=\"color\" value=\"red\"/>");

    // an event started, paused and continued by an administrator
    HttpResponse<String> res = SERVER.admin("POST", "/publish-event-action.xml", "eventid", laterID, "action", "start");
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<event id=\"" + laterID + "\"") && res.body().contains("<project>acme</project>"), res.body());
    res = SERVER.admin("POST", "/publish-event-action.xml", "eventid", laterID, "action", "pause");
    assertTrue(res.body().contains("paused=\"true\""), res.body());
    res = SERVER.admin("POST", "/publish-event-action.xml", "eventid", laterID, "action", "continue");
    assertFalse(res.body().contains("paused=\"true\""), res.body());
    assertEquals(400, SERVER.admin("POST", "/publish-event-action.xml", "eventid", soonID, "action", "stop").statusCode());
    assertEquals(404, SERVER.admin("POST", "/publish-event-action.xml", "eventid", "none", "action", "start").statusCode());
  }

}
