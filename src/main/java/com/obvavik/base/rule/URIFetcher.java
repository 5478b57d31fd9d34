package com.obvavik.base.rule;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jspecify.annotations.Nullable;

/**
 * Gives access to the content of a URI: its file, media type and date, and a stream of it.
 */
public interface URIFetcher extends Closeable {

  /**
   * @return a stream of the content (the caller closes it)
   * @throws IOException if the content cannot be read
   */
  InputStream getContent() throws IOException;

  /**
   * @return the media type of the content
   */
  String getContentType();

  /**
   * @return whether the content comes from a cache
   */
  boolean getCachedAccess();

  /**
   * @return the URL of the URI fetched, null if not known
   */
  @Nullable String getURIString();

  /**
   * @return the length of the content in bytes
   */
  long getContentLength();

  /**
   * @return the file holding the content, null if it is not a file
   */
  @Nullable File getFile();

  /**
   * @return when the content was last modified, in milliseconds
   */
  long getLastModified();

  /**
   * @return the outcome of the fetch
   */
  URIFetcherStatus getStatus();

  /**
   * @return a message about the outcome, null if none
   */
  @Nullable String getStatusMessage();

  /**
   * Being Closeable lets a fetcher be held in try-with-resources. Streams from getContent still
   * need their own close, as documented above.
   */
  @Override
  void close() throws IOException;
}
