package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Base class of the checked exceptions of the persistence layer.
 */
public class DatabaseException extends Exception {

  /**
   * Subclasses add no fields. Changing this value stops earlier serialized instances of this class
   * from being read back.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Creates a new exception.
   *
   * @param message the reason
   */
  public DatabaseException(String message) {
    super(message);
  }

  /**
   * Creates a new exception.
   *
   * @param message the reason
   * @param cause   the underlying exception
   */
  public DatabaseException(String message, @Nullable Throwable cause) {
    super(message, cause);
  }
}
