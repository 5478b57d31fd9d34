package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when a persistent object cannot be created.
 */
public class CreateFailedException extends DatabaseException {

  /**
   * The exception adds no fields of its own. Changing this value stops earlier serialized
   * instances from being read back.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Creates a new exception.
   *
   * @param message the reason
   */
  public CreateFailedException(String message) {
    super(message);
  }

  /**
   * Creates a new exception.
   *
   * @param message the reason
   * @param cause   the underlying exception
   */
  public CreateFailedException(String message, @Nullable Throwable cause) {
    super(message, cause);
  }
}
