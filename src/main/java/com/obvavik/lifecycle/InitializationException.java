package com.obvavik.lifecycle;

/**
 * Thrown when a module fails to initialize; the initialization thread reports it and keeps the
 * database disabled.
 */
public final class InitializationException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The reason the module could not be initialized
   */
  public InitializationException(String message) {
    super(message);
  }

  /**
   * @param message The reason the module could not be initialized
   * @param cause   The underlying error
   */
  public InitializationException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * @param cause The underlying error
   */
  public InitializationException(Throwable cause) {
    // With only a cause, Throwable uses the cause's toString() as the message, or no message for a
    // null cause.
    super(cause);
  }

}
