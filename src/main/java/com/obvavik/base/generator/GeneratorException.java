package com.obvavik.base.generator;

/**
 * Thrown when a generator cannot complete its job for a reason other than the database or I/O.
 */
public final class GeneratorException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message the reason
   */
  public GeneratorException(String message) {
    super(message);
  }

  /**
   * @param cause the cause
   */
  public GeneratorException(Throwable cause) {
    // The message becomes the cause's toString(), as with Throwable(Throwable).
    super(cause);
  }

  /**
   * @param message the reason
   * @param cause   the cause
   */
  public GeneratorException(String message, Throwable cause) {
    super(message, cause);
  }

}
