package com.obvavik.base.state;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Keeps, for each group, when its comments were last modified, so that lists of comments can be
 * answered with an ETag. Until a comment changes, a group's comments count as modified when the
 * manager started.
 */
public final class GroupStateManager {

  /**
   * Volatile so that the instance replaced by init is seen by every thread.
   */
  private static volatile GroupStateManager singleton = new GroupStateManager();

  private final Map<Long, Date> commentsModified = new ConcurrentHashMap<>();

  private final Date started = new Date();

  private GroupStateManager() {
  }

  /**
   * Starts the manager again, forgetting every date.
   */
  public static void init() {
    singleton = new GroupStateManager();
  }

  /**
   * @return the manager
   */
  public static GroupStateManager singleton() {
    return singleton;
  }

  /**
   * @param group    a group
   * @param modified when its comments changed
   */
  public void setCommentsModified(Group group, Date modified) {
    // Keeps the later of the two dates, so a change reported late cannot move the date back.
    // Groups without an ID are ignored.
    if (group.getId() != null) this.commentsModified.merge(group.getId(), modified, (a, b) -> a.after(b) ? a : b);
  }

  /**
   * @param db    the database
   * @param group a group, may be null
   * @return when its comments last changed, null for no group
   * @throws DatabaseException never here; kept for the callers that compute ETags
   */
  public @Nullable Date getCommentsModified(Database db, @Nullable Group group) throws DatabaseException {
    if (group == null || group.getId() == null) return null;
    // Groups with no recorded change share the start date; init sets a new start date, so every
    // such group's date changes.
    return this.commentsModified.getOrDefault(group.getId(), this.started);
  }
}
