package com.obvavik.base.cache;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.PersistentCacheManager;
import org.ehcache.Status;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.expiry.ExpiryPolicy;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cache manager of the application: named caches kept in memory and persisted to disk by
 * Ehcache 3, in {@code WEB-INF/state/cache}.
 *
 * <p>Settings: {@code cacheMaxDiskSizeMB} caps the disk size of each cache (default 1024); the
 * system property {@code obvavik.cache.directory} replaces the persistence folder.
 */
public final class CacheProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(CacheProvider.class);

  /**
   * A cache with the types it was created with.
   *
   * @param cache     the cache, null if the manager no longer has it
   * @param keyType   the key type
   * @param valueType the value type
   */
  public record RawCache(@Nullable Cache<?, ?> cache, Class<?> keyType, Class<?> valueType) {
  }

  /**
   * Keyed by cache name. A name is added only once its cache exists, so getOrCreateCache can use
   * it to tell whether the lock-free lookup is allowed.
   */
  private static final Map<String, CacheSpec<?, ?>> SPECS = new ConcurrentHashMap<>();

  private static final Map<String, CacheMetadataStore<?>> METADATA = new ConcurrentHashMap<>();

  private static final Map<String, ExpiryPolicy<Object, Object>> EXPIRY = new ConcurrentHashMap<>();

  /**
   * Volatile so that getOrCreateCache can read it without taking the class lock.
   */
  private static volatile @Nullable PersistentCacheManager manager = null;

  private CacheProvider() {
  }

  /**
   * @return the cache manager, created and started on first use.
   */
  public static synchronized CacheManager manager() {
    PersistentCacheManager m = manager;
    // A closed Ehcache manager reports UNINITIALIZED, so a manager that was closed is replaced
    // rather than reused.
    if (m == null || m.getStatus() == Status.UNINITIALIZED) {
      Path dir = getPersistenceDirectory();
      LOGGER.info("Starting cache manager with persistence in {}", dir);
      m = CacheManagerBuilder.newCacheManagerBuilder()
          .with(CacheManagerBuilder.persistence(dir.toFile()))
          .build(true);
      manager = m;
    }
    return m;
  }

  /**
   * @return the folder where the caches are persisted.
   */
  public static Path getPersistenceDirectory() {
    String override = System.getProperty("obvavik.cache.directory");
    // An empty property is ignored and treated like an absent one.
    if (override != null && !override.isEmpty()) return Path.of(override);
    try {
      return Path.of(Settings.getContextPath(), "WEB-INF", "state", "cache");
    } catch (IllegalStateException ex) {
      return Path.of(System.getProperty("java.io.tmpdir"), "obvavik-cache");
    }
  }

  /**
   * @return the maximum size on disk of a cache, in megabytes.
   */
  public static long getMaxCacheDiskSizeMB() {
    return GlobalSettings.getLong("cacheMaxDiskSizeMB", 1024L);
  }

  /**
   * Returns the cache of this spec, creating it if needed.
   *
   * @param spec the cache spec
   * @param <K> the key type
   * @param <V> the value type
   *
   * @return the cache.
   */
  public static <K, V> Cache<K, V> getOrCreateCache(CacheSpec<K, V> spec) {
    PersistentCacheManager current = manager;
    // Lock-free path, taken only when the manager is running and this name was registered by
    // createCache. Anything else goes through the synchronized createCache.
    if (current != null && current.getStatus() == Status.AVAILABLE && SPECS.containsKey(spec.name())) {
      Cache<K, V> cache = current.getCache(spec.name(), spec.keyType(), spec.valueType());
      if (cache != null) return cache;
    }
    return createCache(spec);
  }

  private static synchronized <K, V> Cache<K, V> createCache(CacheSpec<K, V> spec) {
    CacheManager m = manager();
    // Built before the lookup so that EXPIRY is refreshed even when the cache already exists.
    ExpiryPolicy<Object, Object> expiry = spec.timeToIdle() == null ? ExpiryPolicyBuilder.noExpiration()
        : ExpiryPolicyBuilder.timeToIdleExpiration(spec.timeToIdle());
    Cache<K, V> cache = m.getCache(spec.name(), spec.keyType(), spec.valueType());
    if (cache == null) {
      // Clamped between 1 MB and the global maximum. For example, diskMB 4096 with the default of
      // 1024 gives 1024, and diskMB 0 gives 1.
      long disk = Math.max(1, Math.min(spec.diskMB(), getMaxCacheDiskSizeMB()));
      ResourcePoolsBuilder pools = ResourcePoolsBuilder.newResourcePoolsBuilder()
          .heap(spec.heapEntries(), EntryUnit.ENTRIES)
          .disk(disk, MemoryUnit.MB, true);
      CacheConfiguration<K, V> config = CacheConfigurationBuilder
          .newCacheConfigurationBuilder(spec.keyType(), spec.valueType(), pools)
          .withExpiry(expiry)
          .build();
      try {
        cache = m.createCache(spec.name(), config);
      } catch (IllegalStateException | IllegalArgumentException ex) {
        // A persisted cache whose configuration changed: start it again empty
        LOGGER.warn("Recreating cache {}: {}", spec.name(), ex.getMessage());
        if (m instanceof PersistentCacheManager pm) {
          try {
            pm.destroyCache(spec.name());
          } catch (Exception e) {
            LOGGER.warn("Unable to destroy cache {}", spec.name(), e);
          }
        }
        // The second attempt is not caught, so a failure here reaches the caller.
        cache = m.createCache(spec.name(), config);
      }
    }
    // Registered only after the cache exists. putIfAbsent keeps the metadata of a cache that is
    // recreated after the manager restarts.
    SPECS.put(spec.name(), spec);
    METADATA.putIfAbsent(spec.name(), new CacheMetadataStore<K>());
    EXPIRY.put(spec.name(), expiry);
    return cache;
  }

  /**
   * @return the names of the caches created, sorted.
   */
  public static List<String> cacheNames() {
    List<String> names = new ArrayList<>(SPECS.keySet());
    // A null comparator sorts names in natural order.
    names.sort(null);
    return names;
  }

  /**
   * Empties the named cache.
   *
   * @param name the cache name
   *
   * @return false if there is no such cache.
   */
  public static boolean clearCache(String name) {
    RawCache raw = getRawCache(name);
    // cache() is null when the manager no longer has a cache under a registered name.
    if (raw == null || raw.cache() == null) return false;
    raw.cache().clear();
    CacheMetadataStore<?> metadata = METADATA.get(name);
    if (metadata != null) metadata.clear();
    return true;
  }

  /**
   * @param name the cache name
   *
   * @return the cache and its types, or null if no cache has that name.
   */
  public static @Nullable RawCache getRawCache(String name) {
    CacheSpec<?, ?> spec = SPECS.get(name);
    if (spec == null) return null;
    // manager() starts a new manager if the previous one was shut down.
    Cache<?, ?> cache = manager().getCache(name, spec.keyType(), spec.valueType());
    return new RawCache(cache, spec.keyType(), spec.valueType());
  }

  /**
   * @param name the cache name
   *
   * @return the metadata of the entries of the cache, or null if no cache has that name.
   */
  @SuppressWarnings("unchecked")
  public static @Nullable CacheMetadataStore<Object> getCacheMetadataStore(String name) {
    return (CacheMetadataStore<Object>) METADATA.get(name);
  }

  /**
   * @param name the cache name
   *
   * @return the expiry policy of the cache, or null if no cache has that name.
   */
  public static @Nullable ExpiryPolicy<?, ?> getExpiryPolicy(String name) {
    return EXPIRY.get(name);
  }

  /**
   * @param name the cache name
   *
   * @return the spec the cache was created with, or null.
   */
  static @Nullable CacheSpec<?, ?> spec(String name) {
    return SPECS.get(name);
  }

  /**
   * Closes the manager, which writes the caches to disk.
   */
  public static synchronized void shutdown() {
    PersistentCacheManager m = manager;
    if (m != null) {
      try {
        m.close();
      } catch (RuntimeException ex) {
        LOGGER.warn("Error closing the cache manager", ex);
      }
      // Cleared even when close failed, so the next manager() builds a new one.
      manager = null;
    }
  }

}
