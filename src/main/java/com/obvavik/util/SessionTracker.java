package com.obvavik.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

/**
 * Tracks active sessions in a ObvaVik Cloud server.
 *
 */
public final class SessionTracker {

  private SessionTracker() {}
  /**
   * Map of the actively tracked sessions, and their user.
   *
   * <p>Associates the hash of the session identifier to the session username and reference.
   */
  private static final Map<String, TrackedSession> trackedSessions = new ConcurrentHashMap<>();

  /**
   * Listener to update the map of tracked sessions for safety.
   */
  public static class Listener implements HttpSessionAttributeListener {

    /**
     * Add the session to the tracked sessions.
     *
     * {@inheritDoc}
     */
    @Override
    public void attributeAdded(HttpSessionBindingEvent event) {
      // Only the "ps-username" attribute marks a signed-in session; adding it starts tracking and
      // removing it stops.
      if ("ps-username".equals(event.getName())) {
        HttpSession session = event.getSession();
        String username = event.getValue().toString();
        trackedSessions.put(asKey(session.getId()),
            new TrackedSession(username, session.getCreationTime(), session.getMaxInactiveInterval()));
      }
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent event) {
      if ("ps-username".equals(event.getName())) {
        HttpSession session = event.getSession();
        trackedSessions.remove(asKey(session.getId()));
      }
    }

    @Override
    public void attributeReplaced(HttpSessionBindingEvent event) {
      // Nothing to do here.
    }

    /**
     * @return the hashed session id
     */
    private static String asKey(String sessionId) {
      try {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return Base64.getEncoder().encodeToString(md.digest(sessionId.getBytes(StandardCharsets.UTF_8)));
      } catch (NoSuchAlgorithmException ex) {
        // Falls back to the raw id if SHA-256 is unavailable.
        return sessionId;
      }
    }

  }

  /**
   * @return the collection of tracked (and signed-in) sessions
   */
  public static Collection<TrackedSession> getTrackedSessions() {
    // A live view backed by the concurrent map; it changes as sessions sign in and out.
    return trackedSessions.values();
  }

  /**
   * A tracked session represents a signed-in HTTP session at a given time and with (optional)
   * contextual information.
   *
   */
  public static class TrackedSession implements Serializable {

    /**
     * The username of this session.
     */
    private final String username;

    /**
     * Creation time of this session
     */
    private final long since;

    /**
     * sessions timeout, in seconds
     */
    private final int timeout;

    TrackedSession(String username, long since, int timeout) {
      this.username = username;
      this.since = since;
      this.timeout = timeout;
    }

    public String username() {
      return this.username;
    }

    public long since() {
      return this.since;
    }

    public int timeout() {
      return this.timeout;
    }

  }
}
