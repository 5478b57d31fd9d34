package com.obvavik.common.util;

import org.jspecify.annotations.Nullable;

/**
 * The values that tokens in a string are resolved against (see {@link TokenResolver}).
 */
public interface TokenValues {

  /**
   * @param name the name of a variable, for example a path variable
   * @return its value, or <code>null</code> if there is none
   */
  @Nullable String getVariable(String name);

  /**
   * @param name the name of a parameter
   * @return its value, or <code>null</code> if there is none
   */
  @Nullable String getParameter(String name);

  /**
   * @param name the name of a property
   * @return its value, or <code>null</code> if there is none
   */
  @Nullable String getProperty(String name);

}
