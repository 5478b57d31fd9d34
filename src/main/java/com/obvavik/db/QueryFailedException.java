package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when a query cannot be executed.
 */
public class QueryFailedException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a new exception.
   *
   * @param message the reason
   */
  public QueryFailedException(String message) {
    super(message);
  }

  /**
   * Creates a new exception.
   *
   * @param message the reason
   * @param cause   the underlying exception
   */
  public QueryFailedException(String message, @Nullable Throwable cause) {
    super(message, cause);
  }
}
