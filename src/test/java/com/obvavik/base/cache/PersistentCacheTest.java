/*
 * Checks the persistent cache against a temporary folder: reading, writing and removing entries
 * with their hit metadata, expiry of idle entries, clearing by name, and reading back after the
 * provider is shut down. @BeforeAll shuts the provider down and sets the cache-directory property
 * before any cache is built, and @AfterAll shuts it down again and clears the property.
 */
package com.obvavik.base.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistentCacheTest {

  @TempDir
  static Path dir;

  @BeforeAll
  static void persistIn() {
    CacheProvider.shutdown();
    System.setProperty("obvavik.cache.directory", dir.toString());
  }

  @AfterAll
  static void close() {
    CacheProvider.shutdown();
    System.clearProperty("obvavik.cache.directory");
  }

  @Test
  void keepsAndRemoves() {
    PersistentCache<String, String> cache = PersistentCache.getInstance(CacheSpec.of("test-keep", String.class, String.class, 10, 1));
    cache.put("a", "alpha");
    assertEquals("alpha", cache.get("a"));
    assertNull(cache.get("b"));
    CacheMetadataStore<Object> metadata = CacheProvider.getCacheMetadataStore("test-keep");
    assertNotNull(metadata);
    // The single successful get on a counts as one hit; the miss on b is for another key.
    assertEquals(1, metadata.get("a").hits());
    cache.remove("a");
    assertNull(cache.get("a"));
    // Removing the entry removes its metadata as well.
    assertNull(metadata.get("a"));
  }

  @Test
  void evictsIdleEntries() throws InterruptedException {
    PersistentCache<String, String> cache = PersistentCache.getInstance(
        CacheSpec.of("test-idle", String.class, String.class, 10, 1).withTimeToIdle(Duration.ofMillis(200)));
    cache.put("a", "alpha");
    assertEquals("alpha", cache.get("a"));
    // Sleeping twice the 200 ms idle time, the entry is gone even though it was read once before.
    Thread.sleep(400);
    assertNull(cache.get("a"));
  }

  @Test
  void clearsByName() {
    PersistentCache<Long, String> cache = PersistentCache.getInstance(CacheSpec.of("test-clear", Long.class, String.class, 10, 1));
    cache.put(1L, "one");
    assertTrue(CacheProvider.clearCache("test-clear"));
    assertNull(cache.get(1L));
    // An unknown name gives false from clearCache and null from getRawCache, not an error.
    assertFalse(CacheProvider.clearCache("no-such-cache"));
    assertNull(CacheProvider.getRawCache("no-such-cache"));
  }

  @Test
  void persistsAcrossRestart() {
    CacheSpec<Long, String> spec = CacheSpec.of("test-persist", Long.class, String.class, 10, 1);
    PersistentCache.getInstance(spec).put(42L, "answer");
    // After shutdown, getInstance with the same spec must read the value back from the directory,
    // and the cache name is still listed.
    CacheProvider.shutdown();
    assertEquals("answer", PersistentCache.getInstance(spec).get(42L));
    assertTrue(CacheProvider.cacheNames().contains("test-persist"));
  }

}
