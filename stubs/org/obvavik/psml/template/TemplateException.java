/*
 * Stand-in for the PSML library's template exception.
 */
package org.obvavik.psml.template;

/**
 * A PSML template that cannot be parsed or processed.
 */
public class TemplateException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what went wrong.
   */
  public TemplateException(String message) {
    super(message);
  }

  /**
   * @param message what went wrong.
   * @param cause   the underlying failure.
   */
  public TemplateException(String message, Throwable cause) {
    super(message, cause);
  }
}
