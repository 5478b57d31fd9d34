package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when a persistent object is not in the state a query or operation expects, for example when a unique result is not unique.
 */
public class ObjectStateException extends DatabaseException {

  /**
   * Throwable is Serializable; keep this value unchanged so instances serialized earlier still
   * deserialize.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Creates a new exception.
   *
   * @param message the reason
   */
  public ObjectStateException(String message) {
    super(message);
  }

  /**
   * Creates a new exception.
   *
   * @param message the reason
   * @param cause   the underlying exception
   */
  public ObjectStateException(String message, @Nullable Throwable cause) {
    // The cause may be null when the wrong state was detected directly rather than caught from
    // another exception.
    super(message, cause);
  }
}
