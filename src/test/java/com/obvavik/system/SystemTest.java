package com.obvavik.system;

import static com.obvavik.MiscFixtures.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.MiscFixtures;
import com.obvavik.TestServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * the system's properties, version, sessions, health, logs, threads and help.
 */
class SystemTest {

  private final TestServer server = TestServer.get();

  @Test
  void propertiesVersionSessionsAndHealth() {
    String props = ok(this.server.admin("GET", "/get-server-properties.xml", "reload", "true")).body();
    assertTrue(props.contains("name=\"mailPort\" value=\"" + this.server.mailPort + "\""), props);
    assertTrue(props.contains("[password hidden]") && !props.contains("Obv4vik!Database"), props);
    assertTrue(ok(this.server.admin("GET", "/get-version.json")).body().contains("\"major\":6"));
    assertTrue(ok(this.server.admin("GET", "/list-active-sessions.xml")).body().startsWith("<sessions"));
    String health = ok(this.server.admin("GET", "/run-health-checks.xml")).body();
    assertTrue(health.contains("id=\"cache-status\" status=\"ok\"") && health.contains("id=\"cache-disk-space\""), health);
    String one = ok(this.server.admin("GET", "/run-health-checks.xml", "id", "cache-status")).body();
    assertTrue(one.contains("cache-status") && !one.contains("cache-disk-space"), one);
    assertEquals(401, this.server.call("GET", "/service/get-server-properties.xml", null).statusCode());
  }

  @Test
  void logsAndThreads() {
    MiscFixtures.acme(this.server);
    String log = ok(this.server.admin("GET", "/get-daily-process-log.xml")).body();
    assertTrue(log.contains("Initializing mail module"), log);
    assertTrue(ok(this.server.admin("GET", "/groups/acme-docs/get-daily-process-log.xml", "date", "2026-01-01")).body().startsWith("<daily-log"));
    assertEquals(400, this.server.admin("GET", "/get-daily-process-log.xml", "date", "yesterday").statusCode());

    ok(this.server.admin("GET", "/get-recent-log.xml", "clear", "true"));
    assertEquals(404, this.server.admin("GET", "/get-help-content.xml", "path", "no-such-page").statusCode());
    String recent = ok(this.server.admin("GET", "/get-recent-log.xml")).body();
    assertTrue(recent.startsWith("<recent-log"), recent);

    String started = ok(this.server.admin("POST", "/members/admin/groups/acme-docs/repair-publications.xml")).body();
    Matcher m = Pattern.compile("id=\"([^\"]+)\"").matcher(started.substring(started.indexOf("<thread")));
    assertTrue(m.find(), started);
    String cancelled = ok(this.server.admin("POST", "/groups/acme-docs/cancel-thread.json", "threadid", m.group(1))).body();
    assertTrue(cancelled.contains("\"cancelled\":true"), cancelled);
    assertEquals(404, this.server.admin("POST", "/cancel-thread.xml", "threadid", "no-such-thread").statusCode());
  }

  @Test
  void lastChangeDate() throws InterruptedException {
    MiscFixtures.acme(this.server);
    String folder = ok(this.server.admin("POST", "/members/admin/groups/acme-docs/create-folder.xml", "name", "changes")).body();
    Matcher m = Pattern.compile("<uri id=\"(\\d+)\"").matcher(folder);
    assertTrue(m.find(), folder);
    String id = m.group(1);
    String first = ok(this.server.admin("GET", "/uris/" + id + "/get-last-change-date.xml")).body();
    assertTrue(first.matches("<datetime>\\d{4}-\\d\\d-\\d\\dT.*</datetime>"), first);
    Thread.sleep(1100);
    ok(this.server.admin("POST", "/members/admin/groups/acme-docs/uris/" + id + "/create-comment.xml", "title", "First", "content", "A first remark"));
    String second = ok(this.server.admin("POST", "/members/admin/groups/acme-docs/uris/" + id + "/create-comment.xml", "title", "Second", "content", "A second remark")).body();
    Thread.sleep(1100);
    String comments = ok(this.server.admin("GET", "/groups/acme-docs/uris/" + id + "/get-last-change-date.xml")).body();
    Matcher created = Pattern.compile("<comment id=\"\\d+\"[^>]* created=\"(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)").matcher(second);
    assertTrue(created.find(), second);
    // the date of the latest comment, not the time of the request
    assertEquals("<datetime>" + created.group(1) + "Z</datetime>", comments);
    assertEquals(404, this.server.admin("GET", "/uris/" + id + "/get-last-change-date.xml", "fragment", "no-such-fragment").statusCode());
    assertEquals(404, this.server.admin("GET", "/uris/999999/get-last-change-date.xml").statusCode());
  }

  @Test
  void helpContent() {
    String help = ok(this.server.admin("GET", "/get-help-content.xml", "path", "index")).body();
    assertTrue(help.contains("<help-file path=\"index\"") && help.contains("<heading level=\"1\">Help</heading>"), help);
    assertEquals(400, this.server.admin("GET", "/get-help-content.xml", "path", "../../WEB-INF/web").statusCode());
  }

}
