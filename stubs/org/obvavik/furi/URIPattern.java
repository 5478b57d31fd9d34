/*
 * Stand-in for the URI template library (furi): a URI pattern in the form of a simple RFC 6570
 * template, used to match URIs and extract the values of its variables.
 */
package org.obvavik.furi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * A URI pattern such as <code>/groups/{group}/uris/{uri:uri}</code>: literal text and variables
 * in braces, each <code>{name:type}</code>, or <code>{name}</code> whose type is its name.
 *
 * <p>A variable matches one or more characters other than '/', '?' and '#'; the rest must match
 * exactly.
 */
public final class URIPattern {

  /** A variable expression in the pattern. */
  private static final Pattern EXPRESSION = Pattern.compile("\\{([^{}]*)\\}");

  /** A valid variable name or type. */
  private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.-]+");

  /** The pattern as given. */
  private final String pattern;

  /** The regular expression matching the URIs, one group per variable. */
  private final Pattern regex;

  /** The variables in order. */
  private final List<Variable> variables = new ArrayList<>();

  /** The number of literal characters, used to rank patterns matching the same URI. */
  private final int literalLength;

  /**
   * @param pattern The pattern.
   *
   * @throws IllegalArgumentException If a brace is not matched or a variable is malformed.
   */
  public URIPattern(String pattern) {
    this.pattern = pattern;
    StringBuilder regex = new StringBuilder();
    Matcher m = EXPRESSION.matcher(pattern);
    int literal = 0;
    int end = 0;
    while (m.find()) {
      literal += appendLiteral(regex, pattern.substring(end, m.start()));
      String expression = m.group(1);
      int colon = expression.indexOf(':');
      String name = colon < 0 ? expression : expression.substring(0, colon);
      String type = colon < 0 ? name : expression.substring(colon + 1);
      if (!NAME.matcher(name).matches() || !NAME.matcher(type).matches())
        throw new IllegalArgumentException("Malformed variable {" + expression + "} in URI pattern " + pattern);
      this.variables.add(new Variable(name, type));
      regex.append("([^/?#]+)");
      end = m.end();
    }
    literal += appendLiteral(regex, pattern.substring(end));
    this.regex = Pattern.compile(regex.toString());
    this.literalLength = literal;
  }

  private int appendLiteral(StringBuilder regex, String literal) {
    if (literal.indexOf('{') >= 0 || literal.indexOf('}') >= 0)
      throw new IllegalArgumentException("Unmatched brace in URI pattern " + this.pattern);
    if (!literal.isEmpty()) regex.append(Pattern.quote(literal));
    return literal.length();
  }

  /**
   * @param uri The URI to match, percent-encoded.
   *
   * @return The raw (still encoded) values by variable name, or <code>null</code> if the URI does
   *         not match.
   */
  @Nullable Map<String, String> match(String uri) {
    Matcher m = this.regex.matcher(uri);
    if (!m.matches()) return null;
    Map<String, String> values = new LinkedHashMap<>();
    for (int i = 0; i < this.variables.size(); i++) {
      values.put(this.variables.get(i).name(), m.group(i + 1));
    }
    return values;
  }

  /**
   * @return The type of the variable with this name, or <code>null</code> if there is none.
   */
  @Nullable String typeOf(String name) {
    for (Variable variable : this.variables) {
      if (variable.name().equals(name)) return variable.type();
    }
    return null;
  }

  int literalLength() {
    return this.literalLength;
  }

  /**
   * @return The pattern as given.
   */
  @Override
  public String toString() {
    return this.pattern;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    return o instanceof URIPattern p && p.pattern.equals(this.pattern);
  }

  @Override
  public int hashCode() {
    return this.pattern.hashCode();
  }

  /**
   * A variable of the pattern.
   *
   * @param name The variable name.
   * @param type The variable type.
   */
  private record Variable(String name, String type) {
  }
}
