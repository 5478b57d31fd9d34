package com.obvavik.db.oauth;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;
import org.jspecify.annotations.Nullable;

import javax.jdo.JDOException;
import javax.jdo.Query;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Queries on OAuth clients and persistent tokens.
 */
public final class OAuthQuery {

  private OAuthQuery() {
  }

  /**
   * @param db     the open database
   * @param token  the token string
   * @param member the member it must belong to
   * @return the token, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable PersistentToken getPersistentToken(Database db, @Nullable String token, @Nullable Member member)
      throws QueryFailedException {
    // Returns early because Map.of rejects null values. A token must match both the string and the
    // member.
    if (token == null || member == null) return null;
    List<PersistentToken> l = list(db, PersistentToken.class, "this.token == :t && this.member == :m", Map.of("t", token, "m", member));
    return l.isEmpty() ? null : l.getFirst();
  }

  /**
   * @param db       the open database
   * @param memberId a member id
   * @return the clients the member owns
   * @throws QueryFailedException if the query fails
   */
  public static List<Client> listClientsByMemberID(Database db, @Nullable Long memberId) throws QueryFailedException {
    // Map.of rejects null, so a null member id is bound as -1. The query still runs and returns a
    // list, never null.
    return list(db, Client.class, "this.member.id == :m", Map.of("m", memberId == null ? -1L : memberId));
  }

  /**
   * @param db       the open database
   * @param clientId a client id
   * @return the tokens of the client
   * @throws QueryFailedException if the query fails
   */
  public static List<PersistentToken> listPersistentTokensByClientID(Database db, @Nullable Long clientId) throws QueryFailedException {
    return list(db, PersistentToken.class, "this.client.id == :c", Map.of("c", clientId == null ? -1L : clientId));
  }

  /**
   * @param db       the open database
   * @param memberId a member id
   * @return the tokens of the member
   * @throws QueryFailedException if the query fails
   */
  public static List<PersistentToken> listPersistentTokensByMemberID(Database db, @Nullable Long memberId) throws QueryFailedException {
    return list(db, PersistentToken.class, "this.member.id == :m", Map.of("m", memberId == null ? -1L : memberId));
  }

  /**
   * @param db the open database
   * @return the tokens whose expiry date is past
   * @throws QueryFailedException if the query fails
   */
  static List<PersistentToken> listExpiredPersistentTokens(Database db) throws QueryFailedException {
    // Tokens with no expiry date are never selected, so the purge keeps them. The cutoff comes
    // from this JVM's clock.
    return list(db, PersistentToken.class, "this.expires != null && this.expires < :now", Map.of("now", new java.util.Date()));
  }

  private static <T> List<T> list(Database db, Class<T> type, String filter, Map<String, ?> params) throws QueryFailedException {
    Query<T> q = db.getPersistenceManager().newQuery(type, filter);
    try {
      q.setNamedParameters(new java.util.HashMap<>(params));
      // With ascending id order, getFirst returns the lowest id when several rows match.
      q.setOrdering("this.id ascending");
      // Copied because closeAll in the finally block closes the query's results, which would
      // invalidate a returned live list.
      return new ArrayList<>(q.executeList());
    } catch (JDOException ex) {
      // Only JDO failures are wrapped; other runtime exceptions pass through unchanged.
      throw new QueryFailedException("Query on " + type.getSimpleName() + " failed: " + ex.getMessage(), ex);
    } finally {
      q.closeAll();
    }
  }
}
