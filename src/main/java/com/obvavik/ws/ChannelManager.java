package com.obvavik.ws;

import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * A singleton managing the channels.
 */
public final class ChannelManager {

  /**
   * The list of registered channels.
   */
  private final Map<ChannelId, Channel> channels = new ConcurrentHashMap<>();

  /**
   * The singleton instance.
   */
  private static final ChannelManager SINGLETON = new ChannelManager();

  /**
   * @return The singleton of the channel manager.
   */
  public static ChannelManager get() {
    return SINGLETON;
  }

  /**
   * Creates a new instance.
   */
  private ChannelManager() {
  }

  /**
   * Returns the ID for the channel.
   *
   * @param type The type of channel
   * @param id The id of the channel
   *
   * @return The id of the registered channel if there is one, otherwise a new id
   */
  public ChannelId getId(Channel.Type type, long id) {
    final ChannelId channelId = new ChannelId(type, id);
    Channel channel = this.channels.get(channelId);
    // Returns the registered channel's own id instance when one exists; as a record, it equals the
    // new one either way.
    return channel != null ? channel.getId() : channelId;
  }

  /**
   * Register a channel for a topic URI.
   *
   * <p>If a channel has already been registered for this URI, it is just returned.
   *
   * @param id The id to register
   *
   * @return The channel for the ID.
   */
  public Channel register(ChannelId id) {
    // computeIfAbsent creates the channel atomically, so concurrent callers with the same id
    // always get the same channel.
    return this.channels.computeIfAbsent(id, Channel::new);
  }

  /**
   * Register a channel for a topic URI and subscribe the associated subscriber.
   *
   * <p>If a channel has already been registered for this URI, it is just returned.
   *
   * @param id The id to register
   * @param subscriber The subscriber
   *
   * @return The channel for the ID.
   */
  public Channel registerAndSubscribe(ChannelId id, Subscriber<?> subscriber) {
    Channel channel = register(id);
    channel.subscribe(subscriber);
    return channel;
  }

  /**
   * Unregisters a particular channel.
   *
   * @param id The id of the channel to unregister
   *
   * @return The channel we unregistered, where possible
   */
  public Channel unregister(ChannelId id) {
    // Returns null when no channel was registered for the id.
    return this.channels.remove(id);
  }

  /**
   * Returns the channel using the ID or <code>null</code> if not available.
   *
   * @param id The ID to check for
   *
   * @return The channel, or <code>null</code> if not present
   */
  public Channel getChannel(ChannelId id) {
    return this.channels.get(id);
  }

  /**
   * Post a message for the channel.
   *
   * @param id      The URI id of the channel
   * @param message The message
   */
  public void post(ChannelId id, Event message) {
    Channel channel = this.channels.get(id);
    // Messages for ids with no registered channel are dropped, and toMessage is never called for
    // them.
    if (channel != null)
      channel.post(message.toMessage());
  }

  /**
   * Unsubscribe a connection from a channel.
   *
   * @param channelId The ID of the channel to unsubscribe from
   * @param connectionId The connection ID of the subscriber
   */
  public void unsubscribe(@Nullable ChannelId channelId, Long connectionId) {
    // A null channel id means the endpoint never subscribed, so there is nothing to remove.
    if (channelId == null) return;
    Channel channel = this.channels.get(channelId);
    if (channel != null) {
      channel.unsubscribe(connectionId);
      // Removing emptied channels stops them building up for URIs nobody is watching.
      if (channel.isEmpty()) {
        this.channels.remove(channelId);
      }
    }
  }

  /**
   * Publish an event to all subscribers of a URI.
   *
   * @param uriId The URI ID
   * @param fragment The fragment
   * @param user The member
   * @param xlink The xlink of the edit
   * @param action The type of action (open, edit...)
   */
  public void publishFragmentEvent(long uriId, String fragment, Member user, XLink xlink, String action) {
    // Only the URI_EDITING channel for this URI receives the event, and the event is built only
    // when that channel exists.
    Channel channel = this.channels.get(new ChannelId(Channel.Type.URI_EDITING, uriId));
    if (channel != null) {
      FragmentEditingEvent message = new FragmentEditingEvent(uriId, fragment, user, xlink, action);
      channel.post(message.toMessage());
    }
  }

}
