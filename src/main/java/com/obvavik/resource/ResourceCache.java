package com.obvavik.resource;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * A bounded cache of resource entries, measured in units of reservation (see
 * {@link CacheEntry#size}).
 *
 * <p>When space is needed, the entries accessed the least are evicted first.
 */
final class ResourceCache {

  /** The default capacity of the cache in units. */
  private static final int DEFAULT_CAPACITY = 1000;

  /** The entries by name. */
  private final Map<String, CacheEntry> entries = new ConcurrentHashMap<>();

  /** The capacity of the cache in units. */
  private final int capacity;

  /** The units currently used. */
  private int used = 0;

  /**
   * Creates a cache with the default capacity.
   */
  ResourceCache() {
    this.capacity = DEFAULT_CAPACITY;
  }

  /**
   * @param name The name of the entry
   * @return The entry with that name or <code>null</code> if not in the cache.
   */
  @Nullable CacheEntry lookup(String name) {
    // Not synchronized: reads the concurrent map directly.
    return this.entries.get(name);
  }

  /**
   * Makes room for an entry of the specified size, evicting the least accessed entries if needed.
   *
   * @param size The number of units needed
   * @return <code>true</code> if there is room for it; <code>false</code> if it is larger than the cache.
   */
  synchronized boolean allocate(int size) {
    // Nothing is evicted for an entry that could never fit.
    if (size > this.capacity) return false;
    // Evicts one entry at a time until the entry fits or the cache is empty. For example, with
    // capacity 1000 and 950 used, a size of 100 evicts until at most 900 are used.
    while (this.used + size > this.capacity && !this.entries.isEmpty()) {
      // Each eviction scans all entries for the lowest accessCount.
      this.entries.values().stream()
          .min(Comparator.comparingLong(e -> e.accessCount))
          .ifPresent(e -> unload(e.getName()));
    }
    return true;
  }

  /**
   * @param entry The entry to add to the cache
   */
  synchronized void load(CacheEntry entry) {
    // allocate only frees room. used grows only here.
    CacheEntry previous = this.entries.put(entry.getName(), entry);
    // Replacing an entry of the same name removes its old size, so it is not counted twice.
    if (previous != null) this.used -= previous.size;
    this.used += entry.size;
  }

  /**
   * @param name The name of the entry to remove
   * @return <code>true</code> if the entry was in the cache.
   */
  synchronized boolean unload(String name) {
    CacheEntry entry = this.entries.remove(name);
    if (entry == null) return false;
    this.used -= entry.size;
    return true;
  }

}
