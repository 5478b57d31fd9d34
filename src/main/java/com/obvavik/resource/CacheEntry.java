package com.obvavik.resource;

import com.obvavik.common.io.Resource;

import org.jspecify.annotations.Nullable;

/**
 * An entry in the resource cache.
 *
 */
public final class CacheEntry {

  /** Five seconds. */
  private static final int CACHE_TTL = 5000;

  /**
   * The name of the resource.
   *
   * <p>This is likely to be the full path to the resource.
   */
  private final String name;

  /**
   * The timestamp is an expiry time, not a load time, and it stays at -1 until updateTimestamp is
   * called, so a new entry counts as expired.
   */
  private long timestamp = -1;

  public @Nullable ResourceInfo info = null;

  public @Nullable Resource resource = null;

  /**
   * An entry is assumed to exist until a load shows otherwise.
   */
  private boolean exists = true;

  /***
   * The size of the cache entry as a unit of reservation in the cache - how much space to reserve.
   */
  public int size = 1;

  /**
   * The number of times the cache has been accessed - for a potential LIFO cache.
   */
  long accessCount = 0L;

  public CacheEntry(String name) {
    this.name = name;
  }

  public boolean exists() {
    return this.exists;
  }

  public String getName() {
    return this.name;
  }

  public long timestamp() {
    return this.timestamp;
  }

  public void exists(boolean yes) {
    this.exists = yes;
  }

  /**
   * Sets the timestamp to the current time plus the time-to-live.
   */
  public void updateTimestamp() {
    // The entry expires 5000 ms after this call; for example, an update at t=1000 gives an expiry
    // of 6000.
    this.timestamp = System.currentTimeMillis() + CACHE_TTL;
  }

  @Override
  public String toString() {
    return "Cache entry: " + this.name+" (Exists: "+this.exists+") "+info;
  }

}
