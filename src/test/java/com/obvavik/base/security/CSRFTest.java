/*
 * Checks that the anti-CSRF token is tied to the session. The token equals
 * AntiCSRFToken.generateToken of the session id and can arrive as the CSRF.PARAMETER request
 * parameter or the CSRF.HEADER header. Sessions and requests are built with
 * java.lang.reflect.Proxy. They answer only the methods listed in the helpers and throw
 * UnsupportedOperationException for any other, so a new call in CSRF shows up as that exception.
 */
package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;

/**
 * Anti-CSRF tokens of sessions.
 */
class CSRFTest {

  @Test
  void tokenOfTheSessionRequired() {
    HttpSession session = session("session-1");
    String token = CSRF.getAntiCSRFToken(session);
    // The token depends only on the session id: the same id gives the same token, another id gives
    // another.
    assertEquals(token, AntiCSRFToken.generateToken("session-1"));
    assertNotEquals(token, AntiCSRFToken.generateToken("session-2"));

    // With no token anywhere, validation fails.
    assertFalse(CSRF.validateAntiCSRFToken(request(session, Map.of(), Map.of())));
    assertTrue(CSRF.validateAntiCSRFToken(request(session, Map.of(CSRF.PARAMETER, token), Map.of())));
    assertTrue(CSRF.validateAntiCSRFToken(request(session, Map.of(), Map.of(CSRF.HEADER, token))));
    String other = AntiCSRFToken.generateToken("session-2");
    assertFalse(CSRF.validateAntiCSRFToken(request(session, Map.of(CSRF.PARAMETER, other), Map.of())));
    // One extra character fails too, so the whole value must match.
    assertFalse(CSRF.validateAntiCSRFToken(request(session, Map.of(CSRF.PARAMETER, token + "x"), Map.of())));
  }

  @Test
  void noSessionNoCookieToForge() {
    assertEquals("", CSRF.getAntiCSRFToken(null));
    // Without a session the token is "" and the request passes: there is no session to protect.
    assertTrue(CSRF.validateAntiCSRFToken(request(null, Map.of(), Map.of())));
  }

  private static HttpSession session(String id) {
    return (HttpSession) Proxy.newProxyInstance(CSRFTest.class.getClassLoader(), new Class<?>[] {HttpSession.class},
        (proxy, method, args) -> {
          // Only getId is answered, because the token is computed from it alone.
          if ("getId".equals(method.getName())) return id;
          throw new UnsupportedOperationException(method.getName());
        });
  }

  private static HttpServletRequest request(@Nullable HttpSession session, Map<String, String> parameters,
      Map<String, String> headers) {
    return (HttpServletRequest) Proxy.newProxyInstance(CSRFTest.class.getClassLoader(),
        new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
          // Every getSession call returns the same session, whatever its arguments, and null
          // stands for a request without one.
          case "getSession" -> session;
          case "getParameter" -> parameters.get((String) args[0]);
          case "getHeader" -> headers.get((String) args[0]);
          case "getRequestURI" -> "/ps/test";
          default -> throw new UnsupportedOperationException(method.getName());
        });
  }
}
