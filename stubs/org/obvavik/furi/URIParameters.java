/*
 * Stand-in for the URI template library (furi): the values given to a URI template.
 */
package org.obvavik.furi;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The values of the variables to expand in a {@link URITemplate}.
 */
public final class URIParameters {

  /** The values by variable name. */
  private final Map<String, String> values = new HashMap<>();

  /**
   * Sets the value of a variable, replacing any previous one.
   *
   * @param name  The variable name.
   * @param value The value (not encoded).
   */
  public void set(String name, String value) {
    this.values.put(name, value);
  }

  @Nullable String get(String name) {
    return this.values.get(name);
  }
}
