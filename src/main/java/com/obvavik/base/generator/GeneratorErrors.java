package com.obvavik.base.generator;

/**
 * Utility for error IDs as reported to clients.
 */
public final class GeneratorErrors {

  private GeneratorErrors() {
  }

  /**
   * Formats an error ID as a four-digit hexadecimal string, for example 4353 as "0x1101".
   *
   * @param id the error ID
   *
   * @return the formatted ID
   */
  public static String format(int id) {
    // Pads to four hex digits; larger IDs print in full, for example 65536 as "0x10000".
    return String.format("0x%04x", id);
  }

}
