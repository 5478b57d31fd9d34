/*
 * Stand-in for the URI template library (furi): matches a URI against URI patterns and resolves
 * the values of their variables.
 */
package org.obvavik.furi;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Resolves a URI (a path, percent-encoded) against URI patterns.
 */
public final class URIResolver {

  /** The URI to resolve. */
  private final String uri;

  /**
   * @param uri The URI to resolve, percent-encoded.
   */
  public URIResolver(String uri) {
    this.uri = uri;
  }

  /**
   * Finds the pattern that matches the URI best: the one with the most literal characters, the
   * first in the list among equals.
   *
   * @param patterns The patterns to try.
   *
   * @return The best matching pattern, or <code>null</code> if none matches.
   */
  public @Nullable URIPattern find(List<URIPattern> patterns) {
    URIPattern best = null;
    for (URIPattern p : patterns) {
      if ((best == null || p.literalLength() > best.literalLength()) && p.match(this.uri) != null) {
        best = p;
      }
    }
    return best;
  }

  /**
   * Extracts the variables of the pattern from the URI. Each value is percent-decoded, then given
   * to the resolver bound to the variable's name or type: the result holds what the resolver
   * returns, or <code>null</code> if the value does not exist for it; a variable without resolver
   * keeps the decoded string.
   *
   * @param pattern  The pattern.
   * @param bindings The resolvers.
   *
   * @return The values by variable name; empty if the URI does not match the pattern.
   */
  public URIResolveResult resolve(URIPattern pattern, VariableBinder bindings) {
    URIResolveResult result = new URIResolveResult();
    Map<String, String> values = pattern.match(this.uri);
    if (values == null) return result;
    for (Map.Entry<String, String> e : values.entrySet()) {
      String name = e.getKey();
      String value = decode(e.getValue());
      VariableResolver resolver = bindings.getResolver(name, pattern.typeOf(name));
      if (resolver == null) {
        result.put(name, value);
      } else {
        result.put(name, resolver.exists(value) ? resolver.resolve(value) : null);
      }
    }
    return result;
  }

  /**
   * Percent-decodes a value as UTF-8 ('+' stays); a malformed value is kept as is.
   */
  private static String decode(String value) {
    if (value.indexOf('%') < 0) return value;
    try {
      return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException ex) {
      return value;
    }
  }
}
