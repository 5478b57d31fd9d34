/*
 * Writes a resource's bytes to a servlet output stream, using content already held in memory when
 * there is any.
 */
package com.obvavik.resource;

import com.obvavik.common.io.Resource;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;

/**
 * A static utility class for writing resources to servlet output.
 *
 */
public final class Resources {

  private Resources() {}

  /**
   * Writes the in-memory buffer if present, such as gzip content set by the caller; otherwise
   * streams the file and closes the input stream.
   */
  static void copy(Resource resource, ServletOutputStream out) throws IOException {
    byte[] buffer = resource.getContent();
    if (buffer != null) {
      out.write(buffer, 0, buffer.length);
      return;
    }
    try (InputStream in = resource.streamContent()) {
      in.transferTo(out);
    }
  }

}
