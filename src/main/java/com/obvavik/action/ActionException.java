package com.obvavik.action;

/**
 * An exception thrown by an action.
 */
public final class ActionException extends Exception {

  /**
   * Bump this when the serialized form changes, so older serialized instances fail to deserialize
   * instead of loading wrongly.
   */
  private static final long serialVersionUID = 3L;

  /**
   * Whether this exception should be treated as a client (4xx) error.
   */
  private final boolean clientError;

  /**
   * As {@link #ActionException(String, boolean)}, but sets clientError false.
   */
  public ActionException(String message) {
    this(message, false);
  }

  /**
   * Constructor.
   *
   * @param message The message.
   */
  public ActionException(String message, boolean clientError) {
    // The flag is fixed at construction; callers map true to a 400 response and false to a 500
    // response.
    super(message);
    this.clientError = clientError;
  }

  /**
   * As {@link #ActionException(String, boolean, Throwable)}, but sets clientError false.
   */
  public ActionException(String message, Throwable cause) {
    this(message, false, cause);
  }

  /**
   * Constructor.
   *
   * @param message  The message.
   * @param cause    The cause.
   */
  public ActionException(String message, boolean clientError, Throwable cause) {
    // The cause is kept for logging, but callers expose only the message to the client.
    super(message, cause);
    this.clientError = clientError;
  }

  /**
   *
   * @return Whether this exception should be treated as a client (4xx) error.
   *         Defaults to false.
   */
  public boolean isClientError() {
    return this.clientError;
  }

}
