package com.obvavik.ws;

import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.URI;

import java.io.IOException;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An endpoint for a URI.
 *
 * <p>A URI endpoint allows to post events to other subscribers to the same URI
 * such as indicating that they are editing a fragment.
 */
@ServerEndpoint(value = "/ws/uris/{uriid}", configurator = EndpointConfigurator.class)
public class URIEndpoint extends Endpoint {

  private static final Logger LOGGER = LoggerFactory.getLogger(URIEndpoint.class);

  /**
   * Stores the channel ID of the URI
   */
  private @Nullable ChannelId channelId = null;

  /**
   * The new connection is established.
   */
  @OnOpen
  public void onOpen(Session session, @PathParam("uriid") String param) {
    // The session is set first because hasEditPermission reads the member id from it and closes
    // the connection through it.
    LOGGER.debug("Open Sub#{}", getConnectionId());

    // Set the session for future reference
    setSession(session);

    try {
      // A non-numeric id throws NumberFormatException, which is an IllegalArgumentException and is
      // answered below with BAD_REQUEST.
      long uriid = Long.parseLong(param);

      // Check we have permission for the member
      if (!hasEditPermission(uriid)) {
        closeSilently(session, new CloseReason(UNAUTHORIZED, "No permission URI ID"));
        return;
      }

      // Add a new subscriber
      ChannelId id = ChannelManager.get().getId(Channel.Type.URI_EDITING, uriid);
      // The id is stored before subscribing so that end and the unsent handler later unsubscribe
      // from this same channel.
      this.channelId = id;
      ChannelManager.get().registerAndSubscribe(id, new Subscriber<>(this));
      LOGGER.debug("Created subscriber {} for channel {}", getConnectionId(), id);

    } catch (IllegalArgumentException ex) {
      closeSilently(session, new CloseReason(BAD_REQUEST, "Invalid URI ID"));
    } catch (Exception ex) {
      // Any other failure is only logged, and the connection is left open.
      LOGGER.error("Error opening Sub#{}: {}", getConnectionId(), ex.getMessage(), ex);
    }
  }

  /**
   * The connection has been closed.
   */
  @OnClose
  public void end(CloseReason reason) {
    try {
      LOGGER.debug("Close Sub#{} ({}) due to {}", getConnectionId(), getUsername(), reason);
      // If onOpen never subscribed, channelId is still null and unsubscribe does nothing.
      ChannelManager.get().unsubscribe(this.channelId, getConnectionId());
    } catch (Exception ex) {
      LOGGER.error("Error closing Sub#{}: {}", getConnectionId(), ex.getMessage(), ex);
    }
  }

  /**
   * Message received on the socket.
   *
   * @param message The message
   */
  @OnMessage
  public void incoming(final String message) {
    try {
      LOGGER.debug("Incoming Sub#{} ({}): {}", getConnectionId(), getUsername(), message);
      FragmentEditingEvent event = FragmentEditingEvent.parse(message);
      if (event != null) {
        // A valid event goes to every subscriber of this URI's channel, including the sender;
        // messages that fail to parse are dropped.
        ChannelManager.get().post(this.channelId, event);
      }
    } catch (Exception ex) {
      // Just ignore any message that is not valid
      LOGGER.warn("Error Sub#{}: Unable to parse message", getConnectionId(), ex);
    }
  }

  /**
   * An error has occurred and has been captured.
   *
   * @param t The exception
   */
  @OnError
  public void onError(Throwable t) {
    // Errors without a message are not logged.
    if (t.getMessage() != null)
      LOGGER.warn("Error Sub#{}: {}", getConnectionId(), t.getMessage());
  }

  @Override
  public synchronized void post(JsonMessage message) {
    LOGGER.debug("Post Sub#{} ({}): {}", getConnectionId(), getUsername(), message);
    // If delivery fails, the endpoint removes itself from its channel.
    sendAsync(message, () -> ChannelManager.get().unsubscribe(this.channelId, getConnectionId()));
  }

  private boolean hasEditPermission(long uriid) throws IOException {
    Long memberId = getMemberId();
    if (memberId == null) {
      this.close(UNAUTHORIZED, "Unauthorized");
      return false;
    }
    // The database is opened for this check only and is closed by try-with-resources.
    try (Database db = Database.open()) {
      URI uri = DatabaseQuery.getURIById(db, uriid);
      if (uri == null) {
        this.close(BAD_REQUEST, "Invalid URI ID");
        return false;
      }
      UserDetails userdetails = new UserDetailsManager().get(db, memberId);
      Permissions perm = new Permissions();
      // Editing rights are decided by EditURICheck on the URI that was found.
      if (PermissionManager.check(memberId, userdetails, db, perm, new EditURICheck(uri))) {
        return true;
      } else {
        this.close(FORBIDDEN, "Forbidden");
        return false;
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Database error: {}", ex.getMessage(), ex);
      // The connection is not closed here; the caller then closes it with UNAUTHORIZED.
      return false;
    }
  }

  /**
   * Close the connection silently and log any unexpected exception.
   *
   * @param session The session
   * @param reason The reason to close
   */
  private void closeSilently(Session session, CloseReason reason) {
    try {
      LOGGER.debug("Closing Sub#{}: {}", getConnectionId(), reason);
      // Exceptions while closing are logged rather than rethrown, so onOpen always returns
      // normally.
      session.close(reason);
    } catch (Exception ex) {
      LOGGER.error("Error closing Sub#{}: {}", getConnectionId(), ex.getMessage(), ex);
    }
  }

}
