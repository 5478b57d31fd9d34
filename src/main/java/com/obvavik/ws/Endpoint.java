package com.obvavik.ws;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.websocket.CloseReason;
import javax.websocket.Session;

import org.jspecify.annotations.Nullable;

/**
 * A basic class for an endpoint.
 *
 * <p>Subclasses will need to listen to events and handle differently.
 */
public abstract class Endpoint {

  /**
   * To create a unique ID for each connection.
   */
  private static final AtomicLong CONNECTION_IDS = new AtomicLong(1);

  /**
   * The connection ID for this endpoint that is unique
   */
  private final long connectionId = CONNECTION_IDS.getAndIncrement();

  /**
   * The websockets session.
   */
  private @Nullable Session session;

  /**
   * Creates a new instance.
   */
  Endpoint() {
  }

  /**
   * @return The unique id of the connection for this endpoint
   */
  public long getConnectionId() {
    // Ids start at 1 and grow by one per instance across all endpoints, so no two endpoints in the
    // JVM share an id.
    return this.connectionId;
  }

  /**
   * WebSocket close codes 4000 to 4999 are reserved for application use; the last three digits
   * follow the HTTP status of the same name.
   */
  public static final CloseReason.CloseCode BAD_REQUEST  = CloseReason.CloseCodes.getCloseCode(4000);
  public static final CloseReason.CloseCode UNAUTHORIZED = CloseReason.CloseCodes.getCloseCode(4001);
  public static final CloseReason.CloseCode FORBIDDEN    = CloseReason.CloseCodes.getCloseCode(4003);

  /**
   * @return The websockets session.
   */
  public @Nullable Session getSession() {
    return this.session;
  }

  /**
   * Get the user ID information from the session.
   *
   * @return The corresponding ID of the user, if any.
   */
  public @Nullable Long getMemberId() {
    if (this.session == null) return null;
    Map<String, Object> userProperties = this.session.getUserProperties();
    Object memberId = userProperties.get("ps-memberid");
    // The stored attribute must be a Long, or this cast throws ClassCastException.
    return memberId != null ? (Long) memberId : null;
  }

  /**
   * Get the user information from the session.
   *
   * @return The username of the user, if any.
   */
  public @Nullable String getUsername() {
    if (this.session == null) return null;
    Map<String, Object> userProperties = this.session.getUserProperties();
    Object username = userProperties.get("ps-username");

    // Any non-null attribute is turned into a string with toString.
    return username != null ? username.toString() : null;
  }

  /**
   * Sets the session.
   *
   * @param session The session to set
   */
  public void setSession(Session session) {
    this.session = session;
  }

  /**
   * Close the connection with a particular reason.
   *
   * <p>Silently ignored if there is no session.
   *
   * @param code The reason for closure
   * @param message The message that comes with the closure
   *
   * @throws IOException Should there be an error closing the connection
   */
  public void close(CloseReason.CloseCode code, String message) throws IOException {
    if (this.session == null) return;
    // The code and message are both sent to the client in the close frame.
    this.session.close(new CloseReason(code, message));
  }

  /**
   * Post a message to the endpoint.
   *
   * @param message The message
   */
  public abstract void post(JsonMessage message);

  /**
   * Sends a message.
   *
   * <p>Closes the connection silently if an error occurs.
   *
   * @param message The message to send
   * @return <code>true</code> is the send operation is successful
   */
  protected final boolean send(JsonMessage message) {
    boolean sent = false;
    // With no session or a closed one, nothing is sent, nothing is closed, and false is returned.
    if (this.session != null && this.session.isOpen()) {
      try {
        this.session.getBasicRemote().sendText(message.toString());
        sent = true;
      } catch (Exception ex) {
        // Any exception during the send closes the session; the exception itself is not reported
        // to the caller.
        closeSilently();
      }
    }
    return sent;
  }

  /**
   * Sends a message using an async thread and invoke an error handler in case of problems.
   *
   * <p>If the session is not open, the handler is invoked; if an unexpected exception occurs,
   * the connection is closed silently.
   *
   * @param message The message to send
   * @param handler The handler to invoke when we are unable to post the message
   */
  protected final void sendAsync(JsonMessage message, UnsentHandler handler) {
    try {
      if (this.session == null || !this.session.isOpen()) {
        // With no open session, the handler runs at once on the caller's thread.
        handler.onError();
      } else {
        // This callback runs after the send completes; a failed result only calls the handler and
        // does not close the session.
        this.session.getAsyncRemote().sendText(message.toString(), result -> {
          if (!result.isOK()) {
            handler.onError();
          }
        });
      }
    } catch (Exception ex) {
      // Exceptions from starting the send or from the handler itself close the session.
      closeSilently();
    }
  }

  /**
   * Close the endpoint, ignoring any exceptions.
   */
  private void closeSilently() {
    try {
      if (this.session != null) {
        // The session is closed without a reason, and any IOException is ignored.
        this.session.close();
      }
    } catch (IOException ex) {
      // we tried...
    }
  }

  /**
   * An interface to called by a handler when an unexpected error occurs during post.
   */
  public interface UnsentHandler {

    /**
     * Method called when an error occurs sending.
     */
    void onError();

  }
}
