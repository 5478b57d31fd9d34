package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.TestServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.http.HttpResponse;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test data for the member tests, made through the API.
 */
final class Fixtures {

  /** A password strong enough for members and administrators. */
  static final String PASSWORD = "Tr0ub4dor&3#Horse!";

  /**
   * Shared by all member tests, so every call to unique gets a new number.
   */
  private static final AtomicInteger COUNT = new AtomicInteger();

  private static final ObjectMapper JSON = new ObjectMapper();

  private Fixtures() {
  }

  /**
   * @return a name not used before in this run
   */
  static String unique(String prefix) {
    // Joins the process id and a counter, for example "jo4242x7". Names stay distinct between runs
    // against the same server data.
    return prefix + ProcessHandle.current().pid() + "x" + COUNT.incrementAndGet();
  }

  /**
   * Creates an activated member with {@link #PASSWORD}.
   *
   * @return the member as printed by create-member
   */
  static JsonNode createMember(TestServer server, String username) {
    // Auto-activated and with no welcome email, so the member can sign in at once and no mail is
    // needed.
    HttpResponse<String> res = server.admin("POST", "/create-member.json", "username", username,
        "email", username + "@example.org", "firstname", "Jo", "surname", "Member", "password", PASSWORD,
        "auto-activate", "true", "welcome-email", "false");
    assertEquals(200, res.statusCode(), res.body());
    return json(res).path("member");
  }

  /**
   * @return the JSON body of a response
   */
  static JsonNode json(HttpResponse<String> res) {
    try {
      return JSON.readTree(res.body());
    } catch (IOException ex) {
      // The body is the exception's message, so a body that is not JSON shows up in the failure.
      throw new UncheckedIOException(res.body(), ex);
    }
  }

  /**
   * @return "username:password" of a member made by {@link #createMember}
   */
  static String credentials(String username) {
    // Only valid while the member's password is still PASSWORD.
    return username + ":" + PASSWORD;
  }
}
