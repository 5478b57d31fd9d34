package com.obvavik.base.cache;

import com.obvavik.base.serial.OutputPrinter;

import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.Map;

import org.ehcache.Cache;
import org.ehcache.expiry.ExpiryPolicy;
import org.jspecify.annotations.Nullable;

/**
 * Prints caches and the metadata of their entries.
 */
public final class CachePrinter {

  private CachePrinter() {
  }

  /**
   * Prints {@code <cache name=".." status=".." count=".." heap-entries=".." disk-mb=".."
   * time-to-idle="..">}; a null cache prints its name with status "unavailable".
   *
   * @param name  the cache name
   * @param cache the cache
   * @param out   the printer
   */
  public static void print(String name, @Nullable Cache<?, ?> cache, OutputPrinter out) {
    out.startObject("cache");
    out.field("name", name);
    if (cache == null) {
      out.field("status", "unavailable");
    } else {
      // The status of the cache manager, which is the same for every cache.
      out.field("status", CacheProvider.manager().getStatus().toString().toLowerCase());
      int count = 0;
      // Counting walks every entry, so the time grows with the size of the cache.
      for (Iterator<?> it = cache.iterator(); it.hasNext(); it.next()) count++;
      out.field("count", count);
      CacheSpec<?, ?> spec = CacheProvider.spec(name);
      if (spec != null) {
        out.field("heap-entries", spec.heapEntries());
        out.field("disk-mb", spec.diskMB());
        Duration tti = spec.timeToIdle();
        if (tti != null) out.field("time-to-idle", tti.toString());
      }
    }
    out.endObject();
  }

  /**
   * Prints {@code <cache-metadata name=".." count="..">} with one {@code <element key=".."
   * created=".." last-accessed=".." hits=".." expires="..">} per entry known; "expires" is left
   * out for entries that do not expire.
   *
   * @param name   the cache name
   * @param store  the metadata of its entries
   * @param expiry its expiry policy
   * @param out    the printer
   */
  @SuppressWarnings("unchecked")
  public static void print(String name, CacheMetadataStore<?> store, ExpiryPolicy<?, ?> expiry, OutputPrinter out) {
    // The cast lets the keys be passed as their text, so the policy receives strings rather than
    // the original keys.
    ExpiryPolicy<Object, Object> policy = (ExpiryPolicy<Object, Object>) expiry;
    Map<String, CacheMetadataStore.Metadata> entries = store.snapshot();
    out.startObject("cache-metadata");
    out.field("name", name);
    out.field("count", entries.size());
    out.startCollection("elements", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Map.Entry<String, CacheMetadataStore.Metadata> e : entries.entrySet()) {
      CacheMetadataStore.Metadata m = e.getValue();
      out.startObject("element");
      out.field("key", e.getKey());
      out.field("created", Instant.ofEpochMilli(m.created()).toString());
      out.field("last-accessed", Instant.ofEpochMilli(m.lastAccessed()).toString());
      out.field("hits", m.hits());
      // A null duration for a read means reading does not reset expiry, so the time runs from
      // creation; otherwise it runs from the last read.
      Duration access = policy.getExpiryForAccess(e.getKey(), () -> null);
      Duration creation = policy.getExpiryForCreation(e.getKey(), e.getKey());
      long from = access != null ? m.lastAccessed() : m.created();
      Duration ttl = access != null ? access : creation;
      // Entries that never expire are written with no "expires" field.
      if (ttl != null && !ttl.equals(ExpiryPolicy.INFINITE)) {
        out.field("expires", Instant.ofEpochMilli(from).plus(ttl).toString());
      }
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

}
