package com.obvavik.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import com.obvavik.common.UnforeseenException;

/**
 * MD5 digests as lower-case hexadecimal strings, for ETags and identifiers (not for security).
 */
public final class MD5 {

  private MD5() {
  }

  /**
   * @param text the text, taken as UTF-8
   * @return the 32 hexadecimal digits of its MD5 digest
   */
  public static String hash(String text) {
    return hash(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * @param data the bytes
   * @return the 32 hexadecimal digits of their MD5 digest
   */
  public static String hash(byte[] data) {
    try {
      // A new digest is made on each call because a MessageDigest keeps state between updates. The
      // 16 digest bytes give 32 hexadecimal digits.
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    } catch (NoSuchAlgorithmException ex) {
      // Every Java platform must provide MD5
      throw new UnforeseenException(ex);
    }
  }

}
