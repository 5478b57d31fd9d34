package com.obvavik.cache;

import static com.obvavik.MiscFixtures.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import org.junit.jupiter.api.Test;

/**
 * the caches, looked at, emptied element by element and cleared by an administrator.
 */
class CacheAdministrationTest {

  private final TestServer server = TestServer.get();

  @Test
  void inspectAndClearCaches() {
    // signing in puts the administrator in the user details cache
    ok(this.server.admin("GET", "/self-member.xml"));
    String overview = ok(this.server.admin("GET", "/get-caching-overview.xml")).body();
    assertTrue(overview.contains("name=\"user-details\"") && overview.contains("name=\"memberships\""), overview);

    String info = ok(this.server.admin("GET", "/get-cache-info.xml", "name", "user-details")).body();
    assertTrue(info.contains("user-details"), info);
    String metadata = ok(this.server.admin("GET", "/get-cache-metadata.xml", "name", "user-details")).body();
    assertTrue(metadata.contains("user-details"), metadata);
    String elements = ok(this.server.admin("GET", "/get-cache-elements.xml", "name", "user-details")).body();
    assertTrue(elements.contains("key=\"1\""), elements);

    ok(this.server.admin("DELETE", "/remove-cache-element.xml", "name", "user-details", "key", "1"));
    assertEquals(400, this.server.admin("DELETE", "/remove-cache-element.xml", "name", "user-details", "key", "one").statusCode());

    ok(this.server.admin("DELETE", "/clear-cache.xml", "name", "memberships"));
    ok(this.server.admin("DELETE", "/clear-cache.xml"));
    assertEquals(404, this.server.admin("DELETE", "/clear-cache.xml", "name", "no-such-cache").statusCode());
    assertEquals(404, this.server.admin("GET", "/get-cache-info.xml", "name", "no-such-cache").statusCode());
  }

}
