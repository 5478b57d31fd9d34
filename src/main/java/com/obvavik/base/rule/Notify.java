package com.obvavik.base.rule;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * How members are told about a change (a workflow, a version, a comment).
 */
public enum Notify {

  /** Nobody is notified. */
  SILENT,
  /** Only the members directly concerned are notified. */
  MINIMAL,
  /** The members are notified according to their settings. */
  NORMAL,
  /** Every member is notified, whatever their settings. */
  ANNOUNCE,
  /** Not a valid notify value. */
  UNKNOWN;

  /**
   * @param value "silent", "minimal", "normal" or "announce" (any case); null gives normal
   * @return the matching value, UNKNOWN if it matches none
   */
  public static Notify fromString(@Nullable String value) {
    // Null and empty give NORMAL, but blank text such as "  " trims to "" and gives UNKNOWN.
    if (value == null || value.isEmpty()) return NORMAL;
    try {
      // The text "unknown" itself also gives UNKNOWN.
      return valueOf(value.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ex) {
      return UNKNOWN;
    }
  }
}
