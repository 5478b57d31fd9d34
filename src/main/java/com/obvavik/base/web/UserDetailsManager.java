package com.obvavik.base.web;

import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.PersistentCache;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the {@link UserDetails} of members and caches those of live groups; callers remove a
 * member's entry when their memberships change.
 */
public final class UserDetailsManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(UserDetailsManager.class);

  private static final String CACHE_NAME = "user-details";

  /**
   * The cache of user details by member ID.
   */
  public static final CacheSpec<Long, UserDetails> CACHE_SPEC =
      CacheSpec.of(CACHE_NAME, Long.class, UserDetails.class, 1000L, 16L);

  /**
   * Returns the details of the member's memberships of live groups.
   *
   * @param db       the database
   * @param memberId the ID of the member
   *
   * @return the details, empty if the member cannot be found
   */
  public UserDetails get(Database db, Long memberId) {
    return get(db, memberId, false);
  }

  /**
   * Returns the details of the member's memberships of live or of archived groups. Only those of
   * live groups are cached.
   *
   * @param db       the database
   * @param memberId the ID of the member
   * @param archived true for the memberships of archived groups
   *
   * @return the details, empty if the member cannot be found
   */
  public UserDetails get(Database db, Long memberId, boolean archived) {
    // Only the member ID keys the cache, so archived details neither read nor write it. Otherwise
    // they would be mixed up with the live ones.
    if (!archived) {
      UserDetails cached = cached(memberId);
      if (cached != null) return cached;
    }
    Map<String, String> flags = new LinkedHashMap<>();
    try {
      Member member = DatabaseQuery.getMemberById(db, memberId);
      // An unknown member gets empty details that are not cached, so the database is read again on
      // the next call.
      if (member == null) return new UserDetails(flags);
      Collection<MemberForGroup> mfgs = member.getGroupsForMemberCol(Predicates.predicateMemberForGroupRegistered(db, archived));
      for (MemberForGroup mfg : mfgs) {
        Group group = mfg.getGroup();
        if (group != null && group.getName() != null) {
          // A membership without editor flags is stored as "", so the map never holds null values.
          flags.put(group.getName(), Objects.toString(mfg.getEditorFlags(), ""));
        }
      }
      // the groups that these are subgroups of, with the role of the subgroup (or the member's own),
      // for active memberships (not deregistered, invited or waiting); a direct membership prevails
      for (MemberForGroup mfg : mfgs) {
        Group group = mfg.getGroup();
        String own = Objects.toString(mfg.getEditorFlags(), "");
        // The regex matches a d, n or s anywhere in the flags. The member's own flags are the
        // fallback role for the parents below.
        if (group == null || own.matches(".*[dns].*")) continue;
        for (GroupForGroup gfg : DatabaseQuery.getGroupForGroupsBySubGroup(db, group.getId())) {
          Group parent = gfg.getGroup();
          if (parent != null && parent.getName() != null) {
            // The first loop has already written every direct membership, so putIfAbsent keeps
            // them. Where several subgroups lead to one parent, the first one in iteration order
            // wins.
            flags.putIfAbsent(parent.getName(), gfg.getRoleFlags() != null ? gfg.getRoleFlags() : own);
          }
        }
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to load the memberships of member {}", memberId, ex);
      // Returns the flags gathered before the failure and caches nothing, so the next call reads
      // the database again.
      return new UserDetails(flags);
    }
    UserDetails details = new UserDetails(flags);
    if (!archived) {
      try {
        // Caching is best effort: if it fails, the details are still returned.
        PersistentCache.getInstance(CACHE_SPEC).put(memberId, details);
      } catch (RuntimeException ex) {
        LOGGER.warn("Unable to cache the details of member {}: {}", memberId, ex.getMessage());
      }
    }
    return details;
  }

  /**
   * A cache that cannot be read counts as a miss.
   */
  private static @Nullable UserDetails cached(Long memberId) {
    try {
      return PersistentCache.getInstance(CACHE_SPEC).get(memberId);
    } catch (RuntimeException ex) {
      LOGGER.warn("Unable to read the cached details of member {}: {}", memberId, ex.getMessage());
      return null;
    }
  }

  /**
   * Removes the cached details of a member.
   *
   * @param memberId the ID of the member
   */
  public void remove(Long memberId) {
    try {
      PersistentCache.getInstance(CACHE_SPEC).remove(memberId);
    } catch (RuntimeException ex) {
      LOGGER.warn("Unable to remove the cached details of member {}: {}", memberId, ex.getMessage());
    }
  }

  /**
   * Removes the cached details of every member.
   */
  public void removeAll() {
    CacheProvider.clearCache(CACHE_NAME);
  }

}
