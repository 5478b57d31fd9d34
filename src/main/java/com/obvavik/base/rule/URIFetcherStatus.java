package com.obvavik.base.rule;

/**
 * The outcome of fetching the content of a URI.
 */
public enum URIFetcherStatus {

  /** The content was found and can be read. */
  SUCCESS,
  /** The content does not exist. */
  NOT_FOUND,
  /** A response was already returned to the client (for example, not modified). */
  RESPONSE_RETURNED,
  /** The content could not be read. */
  ERROR
}
