/*
 * Stand-in for the URI template library (furi): the bindings of resolvers to URI variables.
 */
package org.obvavik.furi;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Binds resolvers to URI variables, by variable name or by variable type (a variable is typed in
 * a pattern as <code>{name:type}</code>; <code>{name}</code> has the type of its name). A binding
 * by name takes precedence.
 */
public final class VariableBinder {

  /** Resolvers by variable name. */
  private final Map<String, VariableResolver> byName = new HashMap<>();

  /** Resolvers by variable type. */
  private final Map<String, VariableResolver> byType = new HashMap<>();

  /**
   * Binds a resolver to the variables with this name.
   *
   * @param name     The variable name.
   * @param resolver The resolver.
   */
  public void bindName(String name, VariableResolver resolver) {
    this.byName.put(name, resolver);
  }

  /**
   * Binds a resolver to the variables of this type.
   *
   * @param type     The variable type.
   * @param resolver The resolver.
   */
  public void bindType(String type, VariableResolver resolver) {
    this.byType.put(type, resolver);
  }

  /**
   * @return The resolver for a variable, or <code>null</code> if none is bound.
   */
  @Nullable VariableResolver getResolver(String name, @Nullable String type) {
    VariableResolver resolver = this.byName.get(name);
    if (resolver == null && type != null) resolver = this.byType.get(type);
    return resolver;
  }
}
