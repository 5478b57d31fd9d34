/*
 * Stand-in for the PSML library's processing exception.
 */
package org.obvavik.psml.process;

/**
 * A failure to process PSML.
 */
public class ProcessException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what went wrong.
   * @param cause   the underlying failure.
   */
  public ProcessException(String message, Throwable cause) {
    super(message, cause);
  }
}
