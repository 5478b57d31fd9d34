/*
 * Immutable set of three flags (literal, case-sensitive, whole-word) that ContentMatcher uses to
 * build its regex. Instances come from exactMatch() or regex() and are refined through the
 * withers, each returning this when the flag is unchanged and a new instance otherwise.
 */
package com.obvavik.util;

public final class MatchOptions {

  /**
   * Literal, case-sensitive, not word-bounded; ContentMatcher.hasMatch takes a plain
   * String.contains path when options equal this.
   */
  private static final MatchOptions EXACT = new MatchOptions(true, true, false);

  /**
   * Whether the pattern should be considered a literal.
   */
  private final boolean literal;

  /**
   * Whether the matching should be case sensitive.
   */
  private final boolean caseSensitive;

  /**
   * Whether to match only complete words.
   */
  private final boolean word;

  private MatchOptions(boolean literal, boolean caseSensitive, boolean word) {
    this.literal = literal;
    this.caseSensitive = caseSensitive;
    this.word = word;
  }

  public static MatchOptions exactMatch() {
    return EXACT;
  }

  public static MatchOptions regex() {
    return new MatchOptions(false, true, false);
  }

  public MatchOptions literal(boolean literal) {
    if (this.literal == literal)
      return this;
    return new MatchOptions(literal, this.caseSensitive, this.word);
  }

  public MatchOptions caseSensitive(boolean caseSensitive) {
    if (this.caseSensitive == caseSensitive)
      return this;
    return new MatchOptions(this.literal, caseSensitive, this.word);
  }

  public MatchOptions word(boolean word) {
    if (this.word == word)
      return this;
    return new MatchOptions(this.literal, this.caseSensitive, word);
  }

  public boolean isExactMatch() {
    // Compares by value, so regex().literal(true) also counts as an exact match.
    return equals(EXACT);
  }

  public boolean isLiteral() {
    return this.literal;
  }

  public boolean isCaseSensitive() {
    return this.caseSensitive;
  }

  public boolean isWord() {
    return this.word;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    MatchOptions that = (MatchOptions) o;
    if (this.literal != that.literal)
      return false;
    if (this.caseSensitive != that.caseSensitive)
      return false;
    return this.word == that.word;
  }

  @Override
  public int hashCode() {
    // Combines the flags consistently with equals; for example (true, true, false) gives
    // (1*31+1)*31+0 = 992.
    int result = this.literal ? 1 : 0;
    result = 31 * result + (this.caseSensitive ? 1 : 0);
    result = 31 * result + (this.word ? 1 : 0);
    return result;
  }
}
