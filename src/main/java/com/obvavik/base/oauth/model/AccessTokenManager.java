package com.obvavik.base.oauth.model;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Issues, finds and revokes bearer access tokens. Access tokens are short-lived and kept in
 * memory only; the long-lived tokens are persistent tokens in the database (db.oauth).
 */
public final class AccessTokenManager {

  /**
   * Tokens are held only by this single instance, so restarting the application forgets them all.
   */
  private static final AccessTokenManager SINGLETON = new AccessTokenManager();

  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * A concurrent map, because tokens are issued, read and revoked from different request threads.
   */
  private final Map<String, AccessToken> tokens = new ConcurrentHashMap<>();

  private AccessTokenManager() {
  }

  /**
   * @return the single instance
   */
  public static AccessTokenManager singleton() {
    return SINGLETON;
  }

  /**
   * Issues a token to a part of this server acting for a member.
   *
   * @param clientId the internal client, e.g. "publisher"
   * @param memberId the member the token acts for
   * @param hours    how many hours the token is valid
   *
   * @return the new token
   */
  public AccessToken issueInternal(String clientId, Long memberId, long hours) {
    // Expired tokens are otherwise removed only when looked up, so each issue purges them to keep
    // the map from growing.
    purgeExpired();
    byte[] value = new byte[32];
    RANDOM.nextBytes(value);
    // 32 random bytes give 43 URL-safe Base64 characters with no padding.
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    AccessToken access = new AccessToken(token, clientId, memberId, Instant.now().plus(Duration.ofHours(hours)), true);
    this.tokens.put(token, access);
    return access;
  }

  /**
   * @param token a bearer token value
   *
   * @return the token if it is known and has not expired, otherwise <code>null</code>
   */
  public @Nullable AccessToken get(String token) {
    AccessToken access = this.tokens.get(token);
    if (access == null) return null;
    // An expired token is removed on lookup, so later lookups miss it directly.
    if (access.hasExpired()) {
      this.tokens.remove(token);
      return null;
    }
    return access;
  }

  /**
   * Revokes every token acting for a member.
   *
   * @param memberId the member ID
   */
  public void revokeForMember(Long memberId) {
    // Removing through the values view removes the entries from the map itself.
    this.tokens.values().removeIf(t -> t.memberId().equals(memberId));
  }

  /**
   * Revokes every token issued to a client.
   *
   * @param clientId the client identifier
   */
  public void revokeForClient(String clientId) {
    this.tokens.values().removeIf(t -> t.clientId().equals(clientId));
  }

  /**
   * Revokes all tokens, when the application stops.
   */
  public void destroy() {
    this.tokens.clear();
  }

  private void purgeExpired() {
    this.tokens.values().removeIf(AccessToken::hasExpired);
  }
}
