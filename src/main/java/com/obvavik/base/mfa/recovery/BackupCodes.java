package com.obvavik.base.mfa.recovery;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A set of single-use backup codes, each of the form <code>xxxxx-xxxxx</code>.
 */
public final class BackupCodes {

  /** Letters and digits that cannot be confused with one another. */
  private static final String ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789";

  private static final SecureRandom RANDOM = new SecureRandom();

  private final List<String> codes;

  private BackupCodes(List<String> codes) {
    this.codes = codes;
  }

  /**
   * @param count the number of codes
   *
   * @return new random codes
   */
  public static BackupCodes newBackupCodes(int count) {
    List<String> codes = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      // Ten characters with a dash after the fifth. With the 31-character alphabet that gives
      // 31^10, about 8.2·10^14, codes.
      StringBuilder code = new StringBuilder(11);
      for (int j = 0; j < 10; j++) {
        if (j == 5) code.append('-');
        code.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
      }
      codes.add(code.toString());
    }
    return new BackupCodes(codes);
  }

  /**
   * @param data the codes as stored by {@link #asData()}
   *
   * @return the codes
   */
  public static BackupCodes fromData(String data) {
    List<String> codes = new ArrayList<>();
    // Commas separate codes, so a code must never contain one. Blank entries are skipped, so an
    // empty string gives no codes.
    for (String code : data.split(",")) {
      if (!code.isBlank()) codes.add(code.trim());
    }
    return new BackupCodes(codes);
  }

  /**
   * @return the codes separated by commas, for storage
   */
  public String asData() {
    return String.join(",", this.codes);
  }

  /**
   * @return the codes left
   */
  public List<String> codes() {
    // A read-only view; the list changes only through consume.
    return Collections.unmodifiableList(this.codes);
  }

  /**
   * Uses up a code: if it matches one left (ignoring case, spaces and dashes), that one is removed.
   *
   * @param response the code given by the member
   *
   * @return <code>true</code> if a code matched
   */
  public boolean consume(String response) {
    byte[] given = normalize(response);
    for (int i = 0; i < this.codes.size(); i++) {
      // Constant-time comparison for each code. Only the first match is removed, so a duplicated
      // code can be used once per copy.
      if (MessageDigest.isEqual(given, normalize(this.codes.get(i)))) {
        this.codes.remove(i);
        return true;
      }
    }
    return false;
  }

  private static byte[] normalize(String code) {
    // "ABCDE-fghij", "abcde fghij" and "abcdefghij" all normalize to the same bytes.
    return code.replaceAll("[\\s-]", "").toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
  }
}
