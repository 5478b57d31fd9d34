package com.obvavik.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Works out a pattern using tokens.
 */
public final class PatternResolver {

  // Static helpers
  private PatternResolver() {}

  /**
   * Replace tokens surrounded with [] in the pattern parameter with the content of the
   * corresponding entries in the tokens map.
   * @param pattern Pattern to be updated
   * @param tokens Tokens to be used
   * @return the pattern with its known tokens replaced
   */
  public static String resolve(String pattern, Map<String, String> tokens) {

    // Tokens are names in square brackets made of word characters, dots or hyphens, e.g.
    // [ps.user].
    if (pattern == null) return null;
    Pattern p = Pattern.compile("\\[[\\w\\.\\-]+\\]");
    Matcher m = p.matcher(pattern);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String toreplace = pattern.substring(m.start() + 1, m.end() - 1); // we remove the []
      String replacement = tokens == null ? null : tokens.get(toreplace);
      // Unknown tokens are written back unchanged, and quoteReplacement keeps '$' and '\' in
      // values literal.
      m.appendReplacement(sb, Matcher.quoteReplacement(replacement != null ? replacement : ("[" + toreplace + "]")));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * Returns <code>true</code> if this string token contains a token that can be resolved.
   *
   * @return <code>false</code> if this string does not contain any token
   */
  public static boolean hasTokens(@Nullable String token) {
    return token != null && Pattern.compile("\\[[\\w\\.\\-]+\\]").matcher(token).find();
  }
}
