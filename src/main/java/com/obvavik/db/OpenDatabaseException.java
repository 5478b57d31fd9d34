package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when the database cannot be opened (not configured, disabled or unreachable).
 */
public class OpenDatabaseException extends DatabaseException {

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
  public OpenDatabaseException(String message) {
    super(message);
  }

  /**
   * Creates a new exception.
   *
   * @param message the reason
   * @param cause   the underlying exception
   */
  public OpenDatabaseException(String message, @Nullable Throwable cause) {
    // The cause may be null when the database was found disabled or unconfigured without an
    // exception.
    super(message, cause);
  }
}
