package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when a collection of persistent objects cannot be loaded.
 */
public class GetCollectionException extends DatabaseException {

  /**
   * Throwable is Serializable; keep this value fixed so instances serialized earlier can still be
   * read.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Creates a new exception.
   *
   * @param message the reason
   */
  public GetCollectionException(String message) {
    super(message);
  }

  /**
   * Creates a new exception.
   *
   * @param message the reason
   * @param cause   the underlying exception
   */
  public GetCollectionException(String message, @Nullable Throwable cause) {
    // The cause may be null, for a failure that has no underlying exception to carry.
    super(message, cause);
  }
}
