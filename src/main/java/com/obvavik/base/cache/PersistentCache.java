package com.obvavik.base.cache;

import org.ehcache.Cache;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named cache whose entries survive a restart, with the metadata of its entries.
 *
 * <p>The Ehcache cache is looked up at each call, so an instance stays usable after the cache
 * manager restarts.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public final class PersistentCache<K, V> {

  private static final Logger LOGGER = LoggerFactory.getLogger(PersistentCache.class);

  private final CacheSpec<K, V> spec;

  /**
   * Holds only the spec. Instances with the same name share the same Ehcache cache and metadata.
   */
  private PersistentCache(CacheSpec<K, V> spec) {
    this.spec = spec;
  }

  /**
   * @param spec the spec of the cache
   * @param <K> the key type
   * @param <V> the value type
   *
   * @return the cache of this spec.
   */
  public static <K, V> PersistentCache<K, V> getInstance(CacheSpec<K, V> spec) {
    return new PersistentCache<>(spec);
  }

  /**
   * @param key the key
   *
   * @return the value, or null if not cached (or unreadable, in which case it is dropped).
   */
  public @Nullable V get(K key) {
    // Kept outside the try so that a failure to create the cache reaches the caller rather than
    // being treated as an unreadable entry.
    Cache<K, V> cache = cache();
    try {
      V value = cache.get(key);
      // Metadata is touched only on a hit.
      if (value != null) metadata().accessed(key);
      return value;
    } catch (RuntimeException ex) {
      LOGGER.warn("Unable to read {} from cache {}: {}", key, this.spec.name(), ex.getMessage());
      // The unreadable entry is dropped so the next read misses instead of failing again.
      remove(key);
      return null;
    }
  }

  /**
   * @param key   the key
   * @param value the value to keep
   */
  public void put(K key, V value) {
    cache().put(key, value);
    metadata().created(key);
  }

  /**
   * @param key the key whose value is dropped
   */
  public void remove(K key) {
    cache().remove(key);
    metadata().removed(key);
  }

  private Cache<K, V> cache() {
    return CacheProvider.getOrCreateCache(this.spec);
  }

  @SuppressWarnings("unchecked")
  private CacheMetadataStore<K> metadata() {
    CacheMetadataStore<?> store = CacheProvider.getCacheMetadataStore(this.spec.name());
    // With no registered store, a new one is returned each time and the update is not kept.
    // Normally cache() has already registered one.
    return store == null ? new CacheMetadataStore<>() : (CacheMetadataStore<K>) store;
  }

}
