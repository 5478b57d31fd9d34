package com.obvavik.common.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding of URL parts in UTF-8 (RFC 3986).
 *
 * <p>Unlike <code>java.net.URLEncoder</code>, a space is encoded as "%20" and "+" is left as
 * is when decoding, so that the same methods suit path segments and query values.
 */
public final class URLCoder {

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private URLCoder() {
  }

  /**
   * Encodes every character except the unreserved ones (letters, digits, '-', '.', '_' and '~'):
   * "a b/c" gives "a%20b%2Fc" and "é" gives "%C3%A9".
   *
   * @param s the text
   * @return the encoded text
   */
  public static String encode(String s) {
    StringBuilder out = new StringBuilder(s.length() + 16);
    for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
      // Bytes are signed; masked, the bytes of multi-byte characters fall in 0x80 to 0xFF, never
      // match the ASCII ranges and are always encoded.
      int c = b & 0xFF;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || c == '-' || c == '.' || c == '_' || c == '~') {
        out.append((char) c);
      } else {
        // High nibble then low: 0xC3 gives "%C3".
        out.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
      }
    }
    return out.toString();
  }

  /**
   * Decodes each "%XX" sequence as UTF-8 bytes; anything else, including a '%' not followed by two
   * hexadecimal digits, is kept as is: "a%20b%2Fc" gives "a b/c".
   *
   * @param s the encoded text
   * @return the decoded text
   */
  public static String decode(String s) {
    // Without a '%' there is nothing to decode.
    if (s.indexOf('%') < 0) return s;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
    StringBuilder out = new StringBuilder(s.length());
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      // i + 2 < length guarantees two characters after the '%'.
      int hi = c == '%' && i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
      int lo = hi >= 0 ? Character.digit(s.charAt(i + 2), 16) : -1;
      if (lo >= 0) {
        // Consecutive escapes are buffered and decoded together, since one character can span
        // several bytes: "%C3%A9" gives "é".
        bytes.write((hi << 4) | lo);
        i += 3;
      } else {
        // Pending bytes are flushed before a literal character to keep the order.
        flush(bytes, out);
        out.append(c);
        i++;
      }
    }
    flush(bytes, out);
    return out.toString();
  }

  private static void flush(ByteArrayOutputStream bytes, StringBuilder out) {
    if (bytes.size() > 0) {
      // Bytes that are not valid UTF-8 become U+FFFD rather than failing.
      out.append(bytes.toString(StandardCharsets.UTF_8));
      bytes.reset();
    }
  }

}
