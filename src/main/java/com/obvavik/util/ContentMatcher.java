package com.obvavik.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Search in text and provide extract.
 */
public final class ContentMatcher {

  /**
   * The search term.
   */
  private final String term;

  /**
   * The pattern describing the search terms.
   */
  private final Pattern pattern;

  /**
   * The match options.
   */
  private final MatchOptions options;

  public ContentMatcher(String term, MatchOptions options) {
    this.term = term;
    this.pattern = toPattern(term, options);
    this.options = options;
  }

  /**
   * The exact-match options compare plain text with contains, without compiling or using the
   * pattern.
   */
  public boolean hasMatch(String text) {
    if (this.options.isExactMatch())
      return text.contains(this.term);
    return this.pattern.matcher(text).find();
  }

  /**
   * Returns the number of locations that match the search term(s)
   * within the specified text, and provide an extract where the matching terms are highlighted
   * within a small extract of text.
   *
   * <p>If the specified text doesn't contain matches, this method returns a match result with unknown
   * locations and the extract
   *
   * @return the location of the matches and the text extract.
   */
  public MatchResult getResult(String text, int maxLength) {
    // Remains null when nothing matches; count() on that result returns 0.
    List<MatchLocation> locations = null;
    int from = 0;
    int next = 0;
    ExtractBuilder extract = new ExtractBuilder(maxLength);
    Matcher m = this.pattern.matcher(text);
    // find(next) resets the matcher; after a zero-length match the search resumes one character
    // later.
    while (next <= text.length() && m.find(next)) {
      if (locations == null) {
        locations = new ArrayList<>();
      }
      locations.add(new MatchLocation(m.start(), m.end()));
      // Text between matches goes in as context, and the matched text is marked; both count
      // against the extract length.
      extract.text(text.substring(from, m.start()));
      extract.mark(text.substring(m.start(), m.end()));
      from = m.end();
      next = m.end() == m.start() ? m.end() + 1 : m.end();
    }
    extract.text(text.substring(from));
    return new MatchResult(locations, extract.toString());
  }

  private static Pattern toPattern(String term, MatchOptions options) {
    String pattern = options.isLiteral()? Pattern.quote(term) : term;
    if (options.isWord())
      pattern = "\\b"+pattern+"\\b";
    if (options.isCaseSensitive())
      return Pattern.compile(pattern);
    // UNICODE_CASE is needed so case folding goes beyond ASCII.
    return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
  }

  public static class MatchResult {
    private final List<MatchLocation> locations;
    private final String extract;
    MatchResult(List<MatchLocation> locations, String extract) {
      this.locations = locations;
      this.extract = extract;
    }
    public int count() {
      return this.locations == null ? 0 : this.locations.size();
    }
    public List<MatchLocation> locations() {
      return this.locations;
    }
    public String extract() {
      return this.extract;
    }
  }

  public static class MatchLocation {
    public final int start;
    public final int end;
    public MatchLocation(int start, int end) {
      this.start = start;
      this.end = end;
    }
    public int getStart() { return this.start; }
    public int getEnd() { return this.end; }
    public int length() {
      return this.end - this.start;
    }
    public MatchLocation offset(int offset) {
      return offset != 0? new MatchLocation(this.start + offset, this.end + offset) : this;
    }
    /**
     * True when the location starts inside, ends inside, or spans the whole window [offset, offset
     * + text length).
     */
    public boolean inRange(String text, int offset) {
      return (this.start >= offset && this.start < offset + text.length()) ||
          (this.end > offset && this.end <= offset + text.length()) ||
          (this.start < offset && this.end > offset + text.length());
    }
    /**
     * Clips the location to the window; for example {5,12} with offset 10 and text "abcdef" gives
     * "ab".
     */
    public String substring(String text, int offset) {
      int from = this.start - offset;
      int to = this.end - offset;
      if (from < 0) from = 0;
      if (to > text.length()) to = text.length();
      return from < text.length() && to > 0 ? text.substring(from, to) : "";
    }
    public String substring(String text) {
      return substring(text, 0);
    }

    @Override
    public String toString() {
      return "{"+this.start+","+this.end+"}";
    }
  }

}
