package com.obvavik.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses resources with gzip, for clients that accept "Content-Encoding: gzip".
 */
public final class ResourceCompressor {

  private ResourceCompressor() {
  }

  /**
   * Replaces the content of the resource in memory by its gzip compression.
   *
   * @param resource a resource whose content is loaded
   * @return <code>true</code> if compressed; <code>false</code> if it had no content in memory
   */
  public static boolean compress(Resource resource) {
    // Calling this twice compresses the gzip bytes again.
    byte[] content = resource.getContent();
    if (content == null) return false;
    resource.setContent(compress(content));
    return true;
  }

  /**
   * @param data the data
   * @return the data compressed with gzip
   */
  public static byte[] compress(byte[] data) {
    // The initial capacity is a third of the input, at least 64: 30,000 bytes start at 10,000, and
    // the buffer grows if needed.
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 3));
    try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
      gzip.write(data);
    } catch (IOException ex) {
      // Not expected in memory
      throw new UncheckedIOException(ex);
    }
    // Only once the stream is closed has gzip written its trailer, so the bytes are read after the
    // try.
    return out.toByteArray();
  }

}
