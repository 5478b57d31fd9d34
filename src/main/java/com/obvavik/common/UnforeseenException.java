package com.obvavik.common;

import java.io.Serial;

/**
 * Thrown when a checked exception that should never happen does, for example an
 * <code>UnsupportedEncodingException</code> for UTF-8 or a parser that cannot be configured.
 *
 * <p>It wraps the cause so that it shows in the logs.
 */
public final class UnforeseenException extends RuntimeException {

  @Serial
  private static final long serialVersionUID = 1L;

  /**
   * @param cause the exception that should not have happened
   */
  public UnforeseenException(Throwable cause) {
    // The message becomes the cause's toString, so the log line names the original exception.
    super(cause);
  }

}
