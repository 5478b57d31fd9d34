package com.obvavik.base.cache;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * What a cache knows of its entries beyond their values: when each was stored, last read and how
 * often it was read. Kept in memory, since Ehcache 3 does not expose it.
 *
 * @param <K> the key type
 */
public final class CacheMetadataStore<K> {

  /**
   * The metadata of one entry.
   *
   * @param created      when the value was stored
   * @param lastAccessed when the value was last read (or stored)
   * @param hits         how many times it was read
   */
  public record Metadata(long created, long lastAccessed, long hits) {
  }

  private final Map<K, Metadata> entries = new ConcurrentHashMap<>();

  /**
   * @param key the key whose value was stored
   */
  public void created(K key) {
    long now = System.currentTimeMillis();
    // Storing again resets the creation time and the hit count.
    this.entries.put(key, new Metadata(now, now, 0));
  }

  /**
   * @param key the key whose value was read
   */
  public void accessed(K key) {
    long now = System.currentTimeMillis();
    // Atomic for each key. A read of a key with no metadata, e.g. one stored before this store
    // existed, starts at 1 hit with both times set to now.
    this.entries.compute(key, (k, m) -> m == null ? new Metadata(now, now, 1)
        : new Metadata(m.created(), now, m.hits() + 1));
  }

  /**
   * @param key the key whose value was removed
   */
  public void removed(K key) {
    this.entries.remove(key);
  }

  /**
   * Forgets every entry.
   */
  public void clear() {
    this.entries.clear();
  }

  /**
   * @param key a key
   *
   * @return its metadata, or null if unknown.
   */
  public @Nullable Metadata get(K key) {
    return this.entries.get(key);
  }

  /**
   * @return the metadata of every entry, sorted by key as text.
   */
  public Map<String, Metadata> snapshot() {
    // Keys are sorted as text, so "10" comes before "9"; keys with the same text keep only one
    // entry.
    Map<String, Metadata> copy = new TreeMap<>();
    this.entries.forEach((k, v) -> copy.put(String.valueOf(k), v));
    return copy;
  }

  /**
   * @return the number of entries known.
   */
  public int size() {
    return this.entries.size();
  }

}
