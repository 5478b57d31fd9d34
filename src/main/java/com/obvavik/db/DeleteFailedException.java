package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when a persistent object cannot be deleted.
 */
public class DeleteFailedException extends DatabaseException {

  /**
   * Throwable is Serializable; changing this value makes instances serialized earlier unreadable
   * by this class.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Creates a new exception.
   *
   * @param message the reason
   */
  public DeleteFailedException(String message) {
    super(message);
  }

  /**
   * Creates a new exception.
   *
   * @param message the reason
   * @param cause   the underlying exception
   */
  public DeleteFailedException(String message, @Nullable Throwable cause) {
    // The cause may be null, for a failure that has no underlying exception to carry.
    super(message, cause);
  }
}
