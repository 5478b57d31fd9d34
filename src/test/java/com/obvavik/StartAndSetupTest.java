/*
 * Checks the shared test server end to end: the database monitor servlet, the Setup form and its
 * refusal of bad input, the Query servlet, and the service API in XML, JSON and error cases. Every
 * test uses the single server from TestServer.get(), and so relies on the database and the
 * administrator that Setup created.
 */
package com.obvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * start, Setup, the SQL read-out and the API itself, from the program's start.
 */
class StartAndSetupTest {

  private final TestServer server = TestServer.get();

  @Test
  void startReportsTheDatabase() throws InterruptedException {
    HttpResponse<String> res = this.server.call("GET", "/servlet/com.obvavik.DBMonitor", null);
    // The monitor may answer before the database is connected, so it is polled up to 100 times,
    // 100 ms apart, about ten seconds, before asserting.
    for (int i = 0; i < 100 && !res.body().contains("Connected"); i++) {
      Thread.sleep(100);
      res = this.server.call("GET", "/servlet/com.obvavik.DBMonitor", null);
    }
    assertTrue(res.body().contains("Connected to database"), res.body());
  }

  @Test
  void setupShowsAndRefuses() {
    HttpResponse<String> res = this.server.call("GET", "/servlet/com.obvavik.Setup", TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD);
    assertEquals(200, res.statusCode());
    assertTrue(res.body().contains("<dbname>obvavik_test_"), res.body());
    // A non-numeric SMTP port makes Setup answer 400.
    res = this.server.call("POST", "/servlet/com.obvavik.Setup", TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD,
        "smtpserveraddress", "localhost", "smtpserverport", "twenty-five");
    assertEquals(400, res.statusCode());
  }

  @Test
  void queryForAdministratorsOnly() {
    HttpResponse<String> res = this.server.call("POST", "/servlet/com.obvavik.Query", TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD,
        "mode", "jdo", "sql", "select version from database_metadata");
    assertEquals(200, res.statusCode(), res.body());
    // In jdo mode the stored metadata gives the schema version 6.30, the same version
    // get-version.json reports.
    assertTrue(res.body().contains("6.30"), res.body());
    // a raw query written over two lines
    res = this.server.call("POST", "/servlet/com.obvavik.Query", TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD,
        "mode", "sql", "sql", "select version\nfrom database_metadata");
    assertTrue(res.body().startsWith("version"), res.body());
    // Without credentials the Query servlet answers 401.
    res = this.server.call("POST", "/servlet/com.obvavik.Query", null, "mode", "jdo", "sql", "select 1");
    assertEquals(401, res.statusCode());
  }

  @Test
  void apiAnswersXmlAndJsonAndErrors() {
    HttpResponse<String> res = this.server.admin("GET", "/get-version.json");
    assertEquals(200, res.statusCode());
    assertTrue(res.body().contains("\"string\":\"6.30\""), res.body());
    assertTrue(this.server.admin("GET", "/self-member.xml").body().contains("username=\"admin\""));
    assertEquals(404, this.server.admin("GET", "/no-such-service").statusCode());
    // An unknown service path gives 404, while a wrong password over Basic auth gives 401.
    assertEquals(401, this.server.call("GET", "/service/self-member.json", "admin:wrong").statusCode());
  }

}
