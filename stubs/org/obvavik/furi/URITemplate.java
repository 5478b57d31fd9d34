/*
 * Stand-in for the URI template library (furi): expansion of a URI template with simple RFC 6570
 * expressions.
 */
package org.obvavik.furi;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URI template such as <code>/ui/g/{group}/d/{uri}.html</code>: each <code>{name}</code> is
 * replaced by the value of the variable, percent-encoded except for unreserved characters (RFC 6570
 * simple string expansion); a variable without value expands to nothing.
 */
public final class URITemplate {

  /** A variable expression. */
  private static final Pattern EXPRESSION = Pattern.compile("\\{([^{}]*)\\}");

  /** The template. */
  private final String template;

  /**
   * @param template The template.
   *
   * @throws IllegalArgumentException If a brace is not matched.
   */
  public URITemplate(String template) {
    String literals = EXPRESSION.matcher(template).replaceAll("");
    if (literals.indexOf('{') >= 0 || literals.indexOf('}') >= 0)
      throw new IllegalArgumentException("Unmatched brace in URI template " + template);
    this.template = template;
  }

  /**
   * @param parameters The values of the variables.
   *
   * @return The expanded URI.
   */
  public String expand(URIParameters parameters) {
    StringBuilder out = new StringBuilder();
    Matcher m = EXPRESSION.matcher(this.template);
    int end = 0;
    while (m.find()) {
      out.append(this.template, end, m.start());
      String value = parameters.get(m.group(1));
      if (value != null) out.append(encode(value));
      end = m.end();
    }
    out.append(this.template, end, this.template.length());
    return out.toString();
  }

  /**
   * Percent-encodes the UTF-8 bytes of every character but ALPHA, DIGIT, '-', '.', '_' and '~'.
   */
  private static String encode(String value) {
    StringBuilder out = new StringBuilder();
    for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
      int c = b & 0xFF;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_' || c == '~') {
        out.append((char) c);
      } else {
        out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
      }
    }
    return out.toString();
  }
}
