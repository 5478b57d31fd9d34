package com.obvavik.common.util;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * String helpers used throughout the application.
 */
public final class Strings {

  /** Combining marks left behind when a string is decomposed. */
  private static final Pattern MARKS = Pattern.compile("\\p{M}+");

  private Strings() {
  }

  /**
   * @param s the string to check
   * @return <code>true</code> if the string is <code>null</code> or has no characters
   */
  public static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }

  /**
   * Compares two strings, two <code>null</code> values being equal.
   *
   * @param a the first string
   * @param b the second string
   * @return <code>true</code> if both are <code>null</code> or equal
   */
  public static boolean equals(@Nullable String a, @Nullable String b) {
    // A null "a" equals only a null "b". Otherwise String.equals decides, and it returns false for
    // a null "b".
    return a == null ? b == null : a.equals(b);
  }

  /**
   * @param s the string to check
   * @return <code>true</code> if the string has at least one character and only ASCII digits
   */
  public static boolean isDigits(@Nullable String s) {
    if (s == null || s.isEmpty()) return false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Only '0' to '9' are accepted. Unicode digits of other scripts fail here, although
      // Character.isDigit accepts them.
      if (c < '0' || c > '9') return false;
    }
    return true;
  }

  /**
   * Removes accents and other diacritics: "Crème brûlée" gives "Creme brulee".
   *
   * @param s the string
   * @return the string without combining marks
   */
  public static String removeDiacritics(String s) {
    // NFD splits an accented letter into its base letter and a combining mark: "è" becomes "e"
    // followed by U+0300. Letters with no decomposition, such as "ø" or "ß", stay as they are.
    String decomposed = Normalizer.normalize(s, Normalizer.Form.NFD);
    return MARKS.matcher(decomposed).replaceAll("");
  }

  /**
   * Splits a string at each separator; each token is trimmed and empty tokens are left out, so
   * " a, ,b " gives ["a", "b"] and "" gives an empty array.
   *
   * @param s         the string to split
   * @param separator the separator
   * @return the tokens
   */
  public static String[] split(String s, char separator) {
    // Character 0 stands for "no escape character", so every separator splits.
    return split(s, separator, (char) 0);
  }

  /**
   * Splits a string at each separator that is not preceded by the escape character. The escape
   * character is removed before a separator or another escape character, so with ',' and '\'
   * "a\,b,c" gives ["a,b", "c"]. Tokens are trimmed and empty tokens are left out.
   *
   * @param s         the string to split
   * @param separator the separator
   * @param escape    the escape character
   * @return the tokens
   */
  public static String[] split(String s, char separator, char escape) {
    List<String> tokens = new ArrayList<>();
    StringBuilder token = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // The escape character is taken as an escape only when a separator or another escape follows
      // it. Anywhere else, including at the very end, it is kept as text: with ',' and '\', "a\b"
      // stays "a\b".
      if (escape != 0 && c == escape && i + 1 < s.length()
          && (s.charAt(i + 1) == separator || s.charAt(i + 1) == escape)) {
        // The pre-increment consumes the escaped character, so the loop does not see it again as a
        // separator.
        token.append(s.charAt(++i));
      } else if (c == separator) {
        add(tokens, token);
      } else {
        token.append(c);
      }
    }
    // The text after the last separator (or all of the text when there is none) has no separator
    // to close it.
    add(tokens, token);
    return tokens.toArray(new String[0]);
  }

  private static void add(List<String> tokens, StringBuilder token) {
    // Tokens are trimmed after unescaping, so "a\, " gives "a,". A token left empty after trimming
    // is dropped, so ",," gives no tokens.
    String t = token.toString().trim();
    if (!t.isEmpty()) tokens.add(t);
    token.setLength(0);
  }

}
