package com.obvavik.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A CSV parser.
 *
 * <p>Currently only handles comma separator and double-quote escape character.
 */
public final class CSVParser {

  private static final char COMMA = ',';
  private static final char QUOTE = '"';

  private CSVParser() {}

  /**
   * Parse the line of text and turn into columns.
   *
   * @param line the line of textual values
   *
   * @return an array of String representing the values found on the line
   */
  public static String[] parse(String line) {
    List<String> tokens = new ArrayList<>();
    int from = 0;
    // The first token ends at the first comma; a line with no comma yields a single token, and an
    // empty line yields one empty token.
    int to = line.indexOf(COMMA);
    boolean inQuote = false;
    while (to >= 0) {
      // need to know whether we're in a quote...
      int length = to - from;
      if (length > 0) {
        char first = line.charAt(from);
        char last = line.charAt(to-1);
        if (inQuote) {
          // need to close quote?
          if (last == QUOTE)
            inQuote = false;
        } else {
          // open a quote?
          if (first == QUOTE && (length == 1 || (length > 1 && last != QUOTE)))
            inQuote = true;
        }
      }
      // if not in quotes, we add the token
      if (!inQuote) {
        tokens.add(unquote(line.substring(from, to)));
        from = to+1; // move to next char
      }
      // keep searching
      to = line.indexOf(COMMA, inQuote ? to+1 : from);
    }
    // The remainder after the last comma is always added, so a trailing comma gives a final empty
    // token.
    tokens.add(unquote(line.substring(from)));
    return tokens.toArray(new String[0]);
  }

  /**
   * Strips only one outer pair of quotes; doubled quotes inside are left as they are.
   */
  private static String unquote(String value) {
    String clean = value;
    int length = clean.length();
    if (length > 1 && clean.charAt(0) == QUOTE && clean.charAt(length-1) == QUOTE)
      clean = clean.substring(1, length-1);
    return clean;
  }

}
