package com.obvavik.common.util;

import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;

/**
 * Helpers for image data.
 */
public final class Images {

  private Images() {
  }

  /**
   * Guesses the media type of an image from its first bytes (PNG, JPEG, GIF, WebP, BMP, TIFF,
   * ICO or SVG).
   *
   * @param data the image data
   * @return the media type, or <code>null</code> if the data is not a known image format
   */
  public static @Nullable String guessImageMimeType(byte[] data) {
    if (startsWith(data, 0, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)) return "image/png";
    if (startsWith(data, 0, 0xFF, 0xD8, 0xFF)) return "image/jpeg";
    if (startsWith(data, 0, 'G', 'I', 'F', '8')) return "image/gif";
    if (startsWith(data, 0, 'R', 'I', 'F', 'F') && startsWith(data, 8, 'W', 'E', 'B', 'P')) return "image/webp";
    if (startsWith(data, 0, 'B', 'M')) return "image/bmp";
    if (startsWith(data, 0, 'I', 'I', 0x2A, 0x00) || startsWith(data, 0, 'M', 'M', 0x00, 0x2A)) return "image/tiff";
    if (startsWith(data, 0, 0x00, 0x00, 0x01, 0x00)) return "image/x-icon";
    // Only the first 512 bytes are decoded, after skipping leading whitespace, so an <svg> tag
    // further in gives null.
    String head = new String(data, 0, Math.min(data.length, 512), StandardCharsets.UTF_8).stripLeading();
    if (head.startsWith("<svg") || (head.startsWith("<?xml") && head.contains("<svg"))) return "image/svg+xml";
    return null;
  }

  private static boolean startsWith(byte[] data, int offset, int... magic) {
    // Data shorter than the signature never matches, so an empty array falls through to the SVG
    // test and returns null.
    if (data.length < offset + magic.length) return false;
    for (int i = 0; i < magic.length; i++) {
      // & 0xFF turns the signed byte into 0 to 255 to compare with the int values.
      if ((data[offset + i] & 0xFF) != magic[i]) return false;
    }
    return true;
  }

}
