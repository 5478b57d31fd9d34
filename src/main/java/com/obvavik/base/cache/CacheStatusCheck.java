package com.obvavik.base.cache;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;

import org.ehcache.Cache;
import org.ehcache.Status;

/**
 * Health check "cache-status": the cache manager is available and every cache answers.
 */
public final class CacheStatusCheck extends HealthCheck {

  /**
   * @return the ID of this check.
   */
  @Override
  public String id() {
    return "cache-status";
  }

  /**
   * Runs the check; the level makes no difference.
   *
   * @param level the level asked
   */
  @Override
  public void execute(HealthLevel level) {
    try {
      // manager() starts the manager if none is running, so running this check can create it.
      Status s = CacheProvider.manager().getStatus();
      if (s != Status.AVAILABLE) {
        result("error", "The cache manager is " + s.toString().toLowerCase());
        return;
      }
      for (String name : CacheProvider.cacheNames()) {
        CacheProvider.RawCache raw = CacheProvider.getRawCache(name);
        Cache<?, ?> cache = raw == null ? null : raw.cache();
        if (cache == null) {
          result("error", "The cache " + name + " is not available");
          return;
        }
        // Reading the iterator makes the cache reach its stores, and a failure surfaces as the
        // RuntimeException caught below. The result itself does not matter.
        cache.iterator().hasNext();
      }
      // cacheNames is read again, so the count may include caches created while the loop ran.
      result("ok", "The cache manager and its " + CacheProvider.cacheNames().size() + " caches are available");
    } catch (RuntimeException ex) {
      result("error", "Cache error: " + ex.getMessage());
    }
  }

}
