package com.obvavik.ws;

/**
 * An event that can be posted to the subscribers of a channel.
 */
public interface Event {

  /**
   * @return The message to send to the subscribers for this event.
   */
  JsonMessage toMessage();

}
