package com.obvavik.common.util;

import org.jspecify.annotations.Nullable;

/**
 * Replaces tokens in a string with values.
 *
 * <p>A token is a name between curly brackets, for example "{group}". Its value is the variable of
 * that name, else the parameter, else the property; a token with none of these is replaced by an
 * empty string, except that a text that is a single token with no value gives <code>null</code> (the
 * value is absent). Text outside tokens is kept, and so is a "{" with no matching "}". For example,
 * with the variable group=acme, "{group}-{type}" gives "acme-" when there is no "type".
 */
public final class TokenResolver {

  private TokenResolver() {
  }

  /**
   * @param values where to look up token values
   * @param text   the text with tokens
   * @return the text with every token replaced, or <code>null</code> for a single token with no value
   */
  public static @Nullable String resolve(TokenValues values, String text) {
    // Text with no '{' has no tokens, so it is returned as it is without building a copy.
    if (text.indexOf('{') < 0) return text;
    // The text counts as a single token only when it starts with '{', ends with '}' and contains
    // no other '{'. In that case a missing value gives null rather than an empty string.
    if (text.startsWith("{") && text.endsWith("}") && text.indexOf('{', 1) < 0) {
      return lookup(values, text.substring(1, text.length() - 1).trim());
    }
    StringBuilder out = new StringBuilder(text.length());
    int from = 0;
    while (from < text.length()) {
      int open = text.indexOf('{', from);
      // The closing bracket is searched only after the opening one. When it is not found, the rest
      // of the text is copied unchanged: "a{b" stays "a{b".
      int close = open < 0 ? -1 : text.indexOf('}', open + 1);
      if (close < 0) {
        out.append(text, from, text.length());
        break;
      }
      out.append(text, from, open);
      // Names are trimmed, so "{ group }" looks up "group". A second '{' before the '}' becomes
      // part of the name: "{a{b}" looks up "a{b".
      String value = lookup(values, text.substring(open + 1, close).trim());
      if (value != null) out.append(value);
      from = close + 1;
    }
    return out.toString();
  }

  private static @Nullable String lookup(TokenValues values, String name) {
    // The first non-null value wins, even an empty string. So a variable hides a parameter or
    // property of the same name.
    String value = values.getVariable(name);
    if (value == null) value = values.getParameter(name);
    if (value == null) value = values.getProperty(name);
    return value;
  }

}
