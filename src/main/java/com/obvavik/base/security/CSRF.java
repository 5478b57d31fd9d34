package com.obvavik.base.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Protection against cross-site request forgery for requests made with the session cookie: the
 * request must carry the session's anti-CSRF token in the parameter {@value #PARAMETER} or the
 * header {@value #HEADER}.
 */
public final class CSRF {

  private static final Logger LOGGER = LoggerFactory.getLogger(CSRF.class);

  /** The request parameter that carries the token. */
  static final String PARAMETER = "anti-csrf-token";

  /** The request header that carries the token. */
  static final String HEADER = "X-Anti-CSRF-Token";

  private CSRF() {
  }

  /**
   * @param session the HTTP session, may be null
   *
   * @return the anti-CSRF token of the session, or an empty string without a session
   */
  public static String getAntiCSRFToken(@Nullable HttpSession session) {
    // Callers get an empty token without a session; validateAntiCSRFToken passes every request
    // that has no session, so an empty token is never compared.
    if (session == null) return "";
    return AntiCSRFToken.generateToken(session.getId());
  }

  /**
   * Checks the anti-CSRF token of a request. A request without a session carries no cookie
   * credentials that a forged request could use, so it passes.
   *
   * @param req the HTTP request
   *
   * @return <code>true</code> if the request has no session or carries the token of its session
   */
  public static boolean validateAntiCSRFToken(HttpServletRequest req) {
    // Passing false keeps the check from creating a session, which would make later requests need
    // a token.
    HttpSession session = req.getSession(false);
    if (session == null) return true;
    String token = req.getHeader(HEADER);
    // The header wins. The parameter is read only when the header is absent or empty.
    if (token == null || token.isEmpty()) token = req.getParameter(PARAMETER);
    if (token == null || token.isEmpty()) {
      LOGGER.debug("Missing anti-CSRF token for {}", req.getRequestURI());
      return false;
    }
    // The expected token is recomputed from the current session ID. login changes that ID, so a
    // token taken before sign-in no longer matches.
    String expected = AntiCSRFToken.generateToken(session.getId());
    // Compares the bytes without stopping at the first difference, so the time taken does not show
    // how much of the token was right.
    return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
  }
}
