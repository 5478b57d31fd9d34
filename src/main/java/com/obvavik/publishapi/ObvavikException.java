package com.obvavik.publishapi;

/**
 * Thrown when a publishing transformation fails.
 */
public class ObvavikException extends Exception {

  /**
   * Fixed value, so serialized instances stay compatible while the class fields are unchanged.
   */
  private static final long serialVersionUID = 20261212L;

  /**
   * @param message what went wrong
   */
  public ObvavikException(String message) {
    super(message);
  }

  /**
   * @param message what went wrong
   * @param cause   the underlying error
   */
  public ObvavikException(String message, Throwable cause) {
    super(message, cause);
  }

}
