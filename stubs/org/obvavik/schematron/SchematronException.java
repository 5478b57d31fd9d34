/*
 * Stand-in for the Schematron library's exception: raised when a schema cannot be compiled or a
 * validation cannot run (not when the validated document breaks a rule).
 */
package org.obvavik.schematron;

/**
 * A failure to compile a Schematron schema or to run a validation.
 */
public class SchematronException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What went wrong.
   */
  public SchematronException(String message) {
    super(message);
  }

  /**
   * @param message What went wrong.
   * @param cause   The underlying failure.
   */
  public SchematronException(String message, Throwable cause) {
    super(message, cause);
  }
}
