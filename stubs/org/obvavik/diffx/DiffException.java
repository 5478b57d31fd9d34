/*
 * Stand-in for the Diff-X library's exception: raised when two contents cannot be compared or the
 * result of a comparison cannot be written.
 */
package org.obvavik.diffx;

/**
 * A failure to compute or write a diff.
 */
public class DiffException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What went wrong.
   */
  public DiffException(String message) {
    super(message);
  }

  /**
   * @param message What went wrong.
   * @param cause   The underlying failure.
   */
  public DiffException(String message, Throwable cause) {
    super(message, cause);
  }
}
