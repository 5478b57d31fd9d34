/*
 * Stand-in for the URI template library (furi): the interface that checks and converts the value
 * of a URI variable.
 */
package org.obvavik.furi;

import org.jspecify.annotations.Nullable;

/**
 * Checks and converts the value that a URI variable matched, for instance an identifier into the
 * object it identifies.
 *
 * <p>{@link #exists(String)} is called first; {@link #resolve(String)} only for values that exist.
 */
public interface VariableResolver {

  /**
   * @param value The (decoded) value matched by the variable.
   *
   * @return Whether the value stands for something.
   */
  boolean exists(String value);

  /**
   * @param value The (decoded) value matched by the variable.
   *
   * @return The object the value stands for, or <code>null</code>.
   */
  @Nullable Object resolve(String value);
}
