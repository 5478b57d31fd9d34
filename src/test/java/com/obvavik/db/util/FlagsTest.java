/*
 * Checks the flag string helpers and GroupURIs.truncatePath.
 */
package com.obvavik.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FlagsTest {

  @Test
  void removeTakesOutEveryOccurrence() {
    // Every d is removed, not just the first one. Null input gives an empty string.
    assertEquals("ab", Flags.remove("dadbd", 'd'));
    assertEquals("", Flags.remove(null, 'd'));
  }

  @Test
  void addAppendsOnlyWhenMissing() {
    assertEquals("abp", Flags.add("ab", 'p'));
    // p is already present, so the string comes back unchanged.
    assertEquals("apb", Flags.add("apb", 'p'));
    assertEquals("p", Flags.add(null, 'p'));
  }

  @Test
  void truncatePathDropsWildcardAndFinalSlash() {
    assertEquals("/ps/acme/docs", GroupURIs.truncatePath("/ps/acme/docs/%"));
    assertEquals("/ps/acme", GroupURIs.truncatePath("/ps/acme/"));
    // When only "/" is left, it is kept rather than cut to an empty string.
    assertEquals("/", GroupURIs.truncatePath("/%"));
  }
}
