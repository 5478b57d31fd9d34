package com.obvavik.base.generator;

/**
 * Checks the value of a parameter.
 */
public interface ParameterValidator {

  /**
   * @param value the value of the parameter
   *
   * @return true if the value is acceptable
   */
  boolean isValid(String value);

}
