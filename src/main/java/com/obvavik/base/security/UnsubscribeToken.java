package com.obvavik.base.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import org.jspecify.annotations.Nullable;

/**
 * A signed token that lets the holder of an email address change or stop the notifications of a
 * group without signing in, until it expires.
 *
 * <p>Its string form is <code>{payload}.{signature}</code>: the payload (email, group ID and
 * expiry) in Base64url, and its HMAC-SHA256 with the server's token key.
 */
public final class UnsubscribeToken {

  /** How long a token is valid. */
  public static final Duration VALIDITY = Duration.ofDays(60);

  private final String email;

  private final long groupId;

  private final Instant expires;

  private UnsubscribeToken(String email, long groupId, Instant expires) {
    this.email = email;
    this.groupId = groupId;
    this.expires = expires;
  }

  /**
   * Makes a token, for example for the links of notification emails.
   *
   * @param email   the email address of the member
   * @param groupId the ID of the group
   *
   * @return a token valid for {@link #VALIDITY}
   */
  public static UnsubscribeToken create(String email, Long groupId) {
    // Truncated to seconds because the string form stores epoch seconds. A parsed token then has
    // the same expiry as the one created.
    return new UnsubscribeToken(email, groupId.longValue(), Instant.now().plus(VALIDITY).truncatedTo(java.time.temporal.ChronoUnit.SECONDS));
  }

  /**
   * Reads a token made for a group. An expired token is returned; check {@link #hasExpired()}.
   *
   * @param token   the string form of the token
   * @param groupId the ID of the group it must be for
   *
   * @return the token, or <code>null</code> if it is malformed, forged or for another group
   */
  public static @Nullable UnsubscribeToken parse(String token, @Nullable Long groupId) {
    int dot = token.indexOf('.');
    // The first dot splits the token. The Base64url payload has no dots, and an empty payload is
    // refused.
    if (dot <= 0 || groupId == null) return null;
    String payload = token.substring(0, dot);
    // The signature is checked before the payload is decoded, so unsigned data is never parsed.
    String expected = ServerKeys.sign(ServerKeys.persistentKey(), payload);
    if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), token.substring(dot + 1).getBytes(StandardCharsets.UTF_8)))
      return null;
    try {
      String[] parts = new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8).split("\n");
      // An email containing a newline would give more than 3 parts and is refused.
      if (parts.length != 3) return null;
      long group = Long.parseLong(parts[1]);
      // A valid token for another group is treated like a forged one.
      if (group != groupId.longValue()) return null;
      return new UnsubscribeToken(parts[0], group, Instant.ofEpochSecond(Long.parseLong(parts[2])));
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  /**
   * @return the email address the token is for
   */
  public String email() {
    return this.email;
  }

  /**
   * @return whether the token has expired
   */
  public boolean hasExpired() {
    // A token is already expired at the exact instant of its expiry.
    return !Instant.now().isBefore(this.expires);
  }

  /**
   * @return the string form of the token
   */
  @Override
  public String toString() {
    // Lines are email, group ID and expiry in epoch seconds, in the order parse reads them.
    String data = this.email + "\n" + this.groupId + "\n" + this.expires.getEpochSecond();
    String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    return payload + "." + ServerKeys.sign(ServerKeys.persistentKey(), payload);
  }
}
