package com.obvavik.base.document;

import com.obvavik.base.FoundationException;

/**
 * Thrown when the content of a URI cannot be found, read or resolved.
 */
public class URIException extends FoundationException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what went wrong
   */
  public URIException(String message) {
    super(message);
  }

  /**
   * @param message what went wrong
   * @param cause   the underlying failure
   */
  public URIException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * @param cause the underlying failure, whose message is used
   */
  public URIException(Throwable cause) {
    super(String.valueOf(cause.getMessage()), cause);
  }
}
