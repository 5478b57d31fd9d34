/*
 * Stand-in for the URI template library (furi): the variables extracted from a URI.
 */
package org.obvavik.furi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The values of the variables of a pattern that a URI matched: the decoded string, or what the
 * bound resolver made of it (<code>null</code> when the resolver found nothing).
 */
public final class URIResolveResult {

  /** The values by variable name, in pattern order. */
  private final Map<String, @Nullable Object> values = new LinkedHashMap<>();

  URIResolveResult() {
  }

  void put(String name, @Nullable Object value) {
    this.values.put(name, value);
  }

  /**
   * @return The names of the variables resolved, none if the URI did not match the pattern.
   */
  public Set<String> names() {
    return Collections.unmodifiableSet(this.values.keySet());
  }

  /**
   * @param name The variable name.
   *
   * @return Its value, or <code>null</code>.
   */
  public @Nullable Object get(String name) {
    return this.values.get(name);
  }
}
