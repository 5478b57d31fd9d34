package com.obvavik.display;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;

/**
 * An image that can be written to an HttpServletResponse.
 *
 * @see DefaultProfilePicture
 * @see CustomImage
 *
 */
public interface WebImage extends Serializable {

  /**
   * @return the etag of the image or <code>null</code>.
   */
  default @Nullable String getEtag() {
    // Returning null means the image has no ETag.
    return null;
  }

  /**
   * @return the last modified date of the image or <code>-1</code>.
   */
  default long getLastModified() {
    // A value of -1 means the last-modified time is unknown.
    return -1;
  }

  /**
   * Writes the image to the specified response using the request to determine it has been modified
   * or not.
   *
   * @param req  The HTTP request.
   * @param resp The HTTP response.
   *
   * @throws IOException If thrown whilst writing to the response stream.
   */
  void write(HttpServletRequest req, HttpServletResponse resp) throws IOException;

  /**
   * Always write the response.
   *
   * @param resp The HTTP response.
   *
   * @throws IOException If thrown whilst writing to the response stream.
   */
  void write(HttpServletResponse resp) throws IOException;

}
