package com.obvavik.base.security;

/**
 * Makes the anti-CSRF token of a session: a signature of the session ID with a key of this run,
 * so that only this server can make it and it is only valid for that session.
 */
public final class AntiCSRFToken {

  private AntiCSRFToken() {
  }

  /**
   * @param sessionId the ID of an HTTP session
   *
   * @return the anti-CSRF token of that session
   */
  public static String generateToken(String sessionId) {
    // The prefix keeps this signature apart from any other signature made with the run key.
    return ServerKeys.sign(ServerKeys.runKey(), "csrf:" + sessionId);
  }
}
