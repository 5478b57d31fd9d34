package com.obvavik.base.oauth.model;

import java.time.Instant;

/**
 * A bearer access token issued to a client to act for a member until it expires.
 *
 * @param token    the token value sent in the <code>Authorization: Bearer</code> header
 * @param clientId the identifier of the client it was issued to
 * @param memberId the ID of the member it acts for
 * @param expires  when it stops being valid
 * @param internal whether it was issued to a part of this server (e.g. the publisher) rather than
 *                 to an outside client
 */
public record AccessToken(String token, String clientId, Long memberId, Instant expires, boolean internal) {

  /**
   * @return whether the token has expired
   */
  public boolean hasExpired() {
    // The instant of expiry itself already counts as expired.
    return !Instant.now().isBefore(this.expires);
  }
}
