package com.obvavik.ws;

/**
 * A subscriber to a channel, receiving the messages posted to it through its endpoint.
 *
 * @param <T> The type of endpoint
 */
public final class Subscriber<T extends Endpoint> {

  /**
   * The endpoint that receives the messages.
   */
  private final T endpoint;

  /**
   * Creates a new subscriber.
   *
   * @param endpoint The endpoint that receives the messages.
   */
  public Subscriber(T endpoint) {
    this.endpoint = endpoint;
  }

  /**
   * @return The ID of the subscriber, that is the connection ID of its endpoint.
   */
  public long getId() {
    // Read from the endpoint on every call, not kept. Two subscribers on the same endpoint have
    // the same ID.
    return this.endpoint.getConnectionId();
  }

  /**
   * Post a message to the endpoint.
   *
   * @param message The message to post
   */
  public void post(JsonMessage message) {
    this.endpoint.post(message);
  }

}
