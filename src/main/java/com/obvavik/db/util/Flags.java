package com.obvavik.db.util;

import org.jspecify.annotations.Nullable;

/**
 * Edits flag strings (a string of flag characters, as stored on members, groups and memberships).
 */
public final class Flags {

  private Flags() {
  }

  /**
   * @param flags the flags, may be null
   * @param flag  the flag to remove
   * @return the flags without any occurrence of the flag (empty if flags is null)
   */
  public static String remove(@Nullable String flags, char flag) {
    if (flags == null) return "";
    // Removes every occurrence, so duplicated flag characters all go. A null input becomes empty,
    // never null.
    return flags.replace(String.valueOf(flag), "");
  }

  /**
   * @param flags the flags, may be null
   * @param flag  the flag to add
   * @return the flags with the flag, added once at the end if missing
   */
  public static String add(@Nullable String flags, char flag) {
    if (flags == null) return String.valueOf(flag);
    // A flag already present leaves the string unchanged, so repeated calls never duplicate it.
    // "ab" plus 'c' gives "abc".
    return flags.indexOf(flag) >= 0 ? flags : flags + flag;
  }
}
