package com.obvavik.service;

import com.obvavik.db.Database;

import org.jspecify.annotations.Nullable;
import org.obvavik.furi.VariableResolver;

/**
 * Resolve tokens typically coming from URLs using a DB connection.
 * 
 * Resolver any {@link T} based on an identifier.
 * 
 * This request caches the resolved object so that it is looked up as few times as possible.
 * 
 * The primary use case for this class is to resolve a token to a {@link T}.
 * 
 * To resolve a token, a typical implementation looks like this:
 * 
 * <code><pre>
 * private final class GroupResolver extends DBResolverBase<Group> {
 *   public GroupResolver(Database db) {
 *     super(db);
 *   }
 * 
 *   protected @Nullable Group get(Database db, String value) {
 *     ...
 *   }
 * }
 * </pre></code>
 */
public abstract class DBResolverBase<T> implements VariableResolver {

  /**
   * The database object.
   */
  private final Database db;

  /**
   * Cached object.
   */
  private @Nullable T cached = null;

  /**
   * A new resolver.
   * 
   * @param db the database.
   */
  protected DBResolverBase(Database db) {
    // The same connection is used for every lookup this resolver makes.
    this.db = db;
  }

  /**
   * Always performs a fresh lookup and replaces the cached object, even with null when nothing
   * matches, so a later resolve sees this result.
   */
  public final boolean exists(@Nullable String value) {
    if (value == null)
      return false;
    this.cached = get(this.db, value);
    return this.cached != null;
  }

  /**
   * Reuses any non-null object cached by an earlier call whatever value is passed, so one resolver
   * instance should handle a single token.
   */
  @Override
  public final @Nullable T resolve(String value) {
    // Because exists() might have been used before
    if (this.cached == null) {
      this.cached = get(this.db, value);
    }
    return this.cached;
  }

  /**
   * Retrieve the object matching the specified value.
   * 
   * @param db The database.
   * @param value The value to resolve.
   * 
   * @return The matching object or <code>null</code>.
   */
  protected abstract @Nullable T get(Database db, String value);
}
