package com.obvavik.base.mail;

import com.obvavik.base.FoundationException;

/**
 * Thrown when an email cannot be built or sent.
 */
public class EmailException extends FoundationException {

  /**
   * Kept fixed so that serialized instances stay readable while the fields of this class do not
   * change.
   */
  private static final long serialVersionUID = 20261212L;

  /**
   * @param message what went wrong
   */
  public EmailException(String message) {
    super(message);
  }

  /**
   * @param message what went wrong
   * @param cause   the underlying error
   */
  public EmailException(String message, Throwable cause) {
    super(message, cause);
  }

}
