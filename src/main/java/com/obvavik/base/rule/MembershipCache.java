package com.obvavik.base.rule;

import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.cache.CacheSpec;

import java.util.UUID;

import org.ehcache.Cache;

/**
 * Caches a tag of the memberships of each member, that changes whenever they may have changed, so
 * that lists of memberships can be answered with an ETag.
 */
public final class MembershipCache {

  /** The cache of membership tags, by member ID. */
  public static final CacheSpec<Long, String> CACHE_SPEC = CacheSpec.of("memberships", Long.class, String.class, 10000, 10);

  /**
   * A tag changes only when its entry is removed, cleared or evicted. Any of these makes the next
   * ETag differ, so clients fetch again.
   */
  private final Cache<Long, String> cache = CacheProvider.getOrCreateCache(CACHE_SPEC);

  /**
   * @param memberId a member ID
   * @return the current tag of the member's memberships
   */
  public String getETag(Long memberId) {
    String tag = this.cache.get(memberId);
    if (tag == null) {
      tag = UUID.randomUUID().toString();
      // putIfAbsent makes concurrent first callers return the same tag instead of each its own.
      String existing = this.cache.putIfAbsent(memberId, tag);
      if (existing != null) tag = existing;
    }
    return tag;
  }

  /**
   * Marks the memberships of a member as changed.
   *
   * @param memberId a member ID
   */
  public void remove(Long memberId) {
    this.cache.remove(memberId);
  }

  /**
   * Marks the memberships of every member as changed.
   */
  public void removeAll() {
    this.cache.clear();
  }
}
