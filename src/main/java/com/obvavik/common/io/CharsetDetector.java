package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Decodes text files whose encoding is not declared.
 *
 * <p>A byte order mark gives UTF-8 or UTF-16; otherwise the bytes are UTF-8 if they decode as
 * such, else Windows-1252 (Latin-1 where that is not available).
 */
public final class CharsetDetector {

  /**
   * Charset.decode replaces bytes it cannot map instead of failing, so the fallback always gives a
   * result.
   */
  private static final Charset FALLBACK = Charset.isSupported("windows-1252")
      ? Charset.forName("windows-1252") : StandardCharsets.ISO_8859_1;

  private CharsetDetector() {
  }

  /**
   * @param file a text file
   * @return its characters, without any byte order mark
   * @throws IOException if the file cannot be read
   */
  public static CharBuffer decode(File file) throws IOException {
    byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
    // The three-byte UTF-8 mark is tested before the two-byte ones, and a mark found is skipped in
    // the result.
    if (startsWith(data, 0xEF, 0xBB, 0xBF)) return decode(data, 3, StandardCharsets.UTF_8);
    if (startsWith(data, 0xFE, 0xFF)) return decode(data, 2, StandardCharsets.UTF_16BE);
    if (startsWith(data, 0xFF, 0xFE)) return decode(data, 2, StandardCharsets.UTF_16LE);
    try {
      // REPORT makes invalid UTF-8 throw instead of being replaced, and that exception is what
      // sends the file to the fallback.
      return StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(data));
    } catch (CharacterCodingException ex) {
      return decode(data, 0, FALLBACK);
    }
  }

  private static CharBuffer decode(byte[] data, int offset, Charset charset) {
    return charset.decode(ByteBuffer.wrap(data, offset, data.length - offset));
  }

  private static boolean startsWith(byte[] data, int... bom) {
    if (data.length < bom.length) return false;
    for (int i = 0; i < bom.length; i++) {
      // Java bytes are signed, so 0xEF reads as -17 unless masked.
      if ((data[i] & 0xFF) != bom[i]) return false;
    }
    return true;
  }

}
