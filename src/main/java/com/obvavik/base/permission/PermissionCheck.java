package com.obvavik.base.permission;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import org.jspecify.annotations.Nullable;

/**
 * A check of what the requester may do; {@link PermissionManager} runs it.
 *
 * <p>A check may record in the {@link Permissions} what else the requester may do, for example
 * that they may set the groups of what they create.
 */
public abstract class PermissionCheck {

  /**
   * Decides whether the requester passes this check.
   *
   * @param memberId the ID of the requester, null when not signed in
   * @param details  the requester's memberships (the default details when not signed in)
   * @param db       the database
   * @param perm     the permissions to record what the requester may do
   *
   * @return true if the requester passes
   *
   * @throws DatabaseException if the database fails
   */
  public abstract boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException;

}
