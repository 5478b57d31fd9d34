package com.obvavik.base.cache;

import java.time.Duration;

import org.jspecify.annotations.Nullable;

/**
 * The specification of a named cache: its key and value types, how many entries it keeps in
 * memory, how many megabytes on disk, and when entries expire.
 *
 * @param name        the cache name
 * @param keyType     the type of the keys
 * @param valueType   the type of the values (serializable)
 * @param heapEntries the number of entries kept in memory
 * @param diskMB      the size on disk in megabytes
 * @param timeToIdle  how long an unused entry is kept, null for no limit
 * @param <K> the key type
 * @param <V> the value type
 */
public record CacheSpec<K, V>(String name, Class<K> keyType, Class<V> valueType, long heapEntries,
    long diskMB, @Nullable Duration timeToIdle) {

  /**
   * @param name        the cache name
   * @param keyType     the type of the keys
   * @param valueType   the type of the values (serializable)
   * @param heapEntries the number of entries kept in memory
   * @param diskMB      the size on disk in megabytes
   * @param <K> the key type
   * @param <V> the value type
   *
   * @return a spec whose entries do not expire.
   */
  public static <K, V> CacheSpec<K, V> of(String name, Class<K> keyType, Class<V> valueType,
      long heapEntries, long diskMB) {
    // A null timeToIdle means entries never expire. CacheProvider maps it to no expiration.
    return new CacheSpec<>(name, keyType, valueType, heapEntries, diskMB, null);
  }

  /**
   * @param duration how long an unused entry is kept
   *
   * @return the same spec with that time to idle.
   */
  public CacheSpec<K, V> withTimeToIdle(Duration duration) {
    // Returns a new spec and leaves this one unchanged. heapEntries and diskMB are not checked
    // here; CacheProvider clamps diskMB when it creates the cache.
    return new CacheSpec<>(this.name, this.keyType, this.valueType, this.heapEntries, this.diskMB, duration);
  }

}
