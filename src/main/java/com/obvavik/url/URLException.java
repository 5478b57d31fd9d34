/*
 * Reports a URL creation failure, optionally tagged with a URIErrorID.
 */
package com.obvavik.url;

import com.obvavik.base.FoundationException;
import com.obvavik.uri.URIErrorID;

import org.jspecify.annotations.Nullable;

/**
 * An Exception that occurs when processing a URL creation
 *
 */
public class URLException extends FoundationException {

  private final @Nullable URIErrorID error;

  public URLException(String message) {
    super(message);
    this.error = null;
  }

  public URLException(URIErrorID err, String message) {
    super(message);
    this.error = err;
  }

  /**
   * Returns null when the exception was built with the message-only constructor.
   */
  public @Nullable URIErrorID getError() {
    return this.error;
  }
}
