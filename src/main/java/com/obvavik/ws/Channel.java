package com.obvavik.ws;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * A channel for subscribers to subscribe to.
 */
public final class Channel {

  /**
   * Types of channel
   */
  public enum Type {
    URI_EDITING,
    LOGS
  }

  /**
   * Channel Id
   */
  private final ChannelId id;

  /**
   * List of subscribers
   */
  private final Map<Long,Subscriber<?>> subscribers = new ConcurrentHashMap<>();

  /**
   * Creates a new instance.
   *
   * @param id The id for this channel.
   */
  public Channel(ChannelId id) {
    this.id = id;
  }

  /**
   * @return The channel id.
   */
  public ChannelId getId() {
    return this.id;
  }

  /**
   * Add the new subscriber
   *
   * @param subscriber The new subscriber
   */
  public void subscribe(Subscriber<?> subscriber) {
    // The first subscriber registered under an id is kept, and a later subscriber with the same id
    // is ignored.
    this.subscribers.putIfAbsent(subscriber.getId(), subscriber);
  }

  /**
   * Remove the subscriber
   *
   * @param subscriberId The ID of the subscriber to remove
   */
  public void unsubscribe(@Nullable Long subscriberId) {
    if (subscriberId == null) return;
    this.subscribers.remove(subscriberId);
  }

  /**
   * Send the message to all subscribers.
   *
   * @param message The message to send
   */
  public void post(JsonMessage message) {
    // Subscribers may be added or removed during this loop; those that change mid-loop may or may
    // not receive the message.
    this.subscribers.forEach((subscriberId, subscriber) -> subscriber.post(message));
  }

  /**
   * If there are no more subscribers, it should be unregistered.
   *
   * @return <code>true</code> if we can safely unregister
   */
  public boolean isEmpty() {
    // ChannelManager checks this after an unsubscribe and drops the channel once its last
    // subscriber has left.
    return this.subscribers.isEmpty();
  }

}
