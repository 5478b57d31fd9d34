package com.obvavik.base;

/**
 * Thrown when a business rule refuses or fails to change the model: an invalid name, a
 * missing parent, a folder that cannot be created and the like.
 */
public class FoundationException extends Exception {

  /**
   * Fixed, so the serialized form stays the same while the fields are unchanged.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message what was refused or failed
   */
  public FoundationException(String message) {
    super(message);
  }

  /**
   * @param message what failed
   * @param cause   the underlying failure
   */
  public FoundationException(String message, Throwable cause) {
    super(message, cause);
  }
}
