package com.obvavik.db.util;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Authenticator;
import org.jspecify.annotations.Nullable;

import javax.jdo.JDOException;
import javax.jdo.Query;
import java.util.List;

/**
 * Finds authenticators.
 */
public final class Authenticators {

  private Authenticators() {
  }

  /**
   * @param db       the open database
   * @param memberId the id of the member
   * @param publicId the public id of the authenticator
   * @return the member's authenticator with that public id that is not verified yet, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Authenticator getUnverifiedAuthenticator(Database db, @Nullable Long memberId, @Nullable String publicId)
      throws QueryFailedException {
    // A null member id or public id cannot match anything, so no query runs.
    if (memberId == null || publicId == null) return null;
    Query<Authenticator> q = db.getPersistenceManager().newQuery(Authenticator.class,
        "this.member.id == :m && this.publicId == :p && this.verified == false");
    try {
      // Values are bound by position, in the order the parameters appear in the filter: member id,
      // then public id.
      q.setParameters(memberId, publicId);
      List<Authenticator> list = q.executeList();
      // No ordering is set here, so with several unverified matches the one returned is not fixed.
      return list.isEmpty() ? null : list.getFirst();
    } catch (JDOException ex) {
      throw new QueryFailedException("Unable to find authenticator: " + ex.getMessage(), ex);
    } finally {
      q.closeAll();
    }
  }

  /**
   * @param db       the open database
   * @param memberId the id of the member
   * @param publicId the public id of the authenticator
   * @return the member's authenticator with that public id, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Authenticator getAuthenticator(Database db, @Nullable Long memberId, @Nullable String publicId)
      throws QueryFailedException {
    if (memberId == null || publicId == null) return null;
    // Rows come in ascending id order, so with duplicate public ids the lowest id wins.
    List<Authenticator> list = query(db, "this.member.id == :m && this.publicId == :p", memberId, publicId);
    return list.isEmpty() ? null : list.getFirst();
  }

  /**
   * @param db       the open database
   * @param memberId the id of the member
   * @return the member's authenticators
   * @throws QueryFailedException if the query fails
   */
  public static List<Authenticator> listAuthenticatorsForMember(Database db, @Nullable Long memberId) throws QueryFailedException {
    // A null member id is bound as -1 rather than null. The method still returns a list, never
    // null.
    return query(db, "this.member.id == :m", memberId == null ? -1L : memberId);
  }

  /**
   * @param db       the open database
   * @param memberId the id of the member
   * @param type     a type of authenticator
   * @return the member's authenticators of that type
   * @throws QueryFailedException if the query fails
   */
  public static List<Authenticator> listAuthenticatorsForMemberType(Database db, @Nullable Long memberId, @Nullable String type)
      throws QueryFailedException {
    return query(db, "this.member.id == :m && this.type == :t", memberId == null ? -1L : memberId, type);
  }

  private static List<Authenticator> query(Database db, String filter, Object... params) throws QueryFailedException {
    Query<Authenticator> q = db.getPersistenceManager().newQuery(Authenticator.class, filter);
    try {
      // params must follow the order in which the parameters appear in the filter.
      q.setParameters(params);
      q.setOrdering("this.id ascending");
      // Copied before closeAll in the finally block closes the query's results.
      return new java.util.ArrayList<>(q.executeList());
    } catch (JDOException ex) {
      throw new QueryFailedException("Unable to find authenticators: " + ex.getMessage(), ex);
    } finally {
      q.closeAll();
    }
  }
}
