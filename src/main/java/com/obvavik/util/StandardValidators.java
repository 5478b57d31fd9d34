package com.obvavik.util;

import com.obvavik.base.generator.ParameterValidator;

import java.util.regex.Pattern;

/**
 * Built-in {@link ParameterValidator}s.
 *
 * <p>
 * Validated values for parameters are only executed on validated parameters that are not null.
 * To check if a mandatory field is defined, set the parameter to be mandatory.
 * </p>
 *
 */
public final class StandardValidators {

  private StandardValidators() {}

  /**
   * Checks that the value matches the provided regular expression.
   *
   * @param pattern the pattern to match against
   *
   * @return the validator
   */
  public static ParameterValidator matches(String pattern) {
    return new Matches(pattern);
  }

  /**
   * Checks that the value matches one of the values
   *
   * @param values a list of value supported
   *
   * @return the validator
   */
  public static ParameterValidator oneOf(String... values) {
    return new OneOf(values);
  }

  /**
   * Checks that the numeric value is between these ranges
   *
   * @param min the minimum value (inclusive)
   * @param max the maximum value (inclusive)
   *
   * @return the validator
   */
  public static ParameterValidator between(long min, long max) {
    return new Between(min, max);
  }

  /**
   * Checks that the numeric value is greater than or equal to min
   *
   * @param min the minimum value (inclusive)
   *
   * @return the validator
   */
  public static ParameterValidator greaterThan(long min) {
    return new Between(min, Long.MAX_VALUE);
  }

  /**
   * Check if the value is matching for example an email pattern.
   *
   */
  private static class Matches implements ParameterValidator {
    private final Pattern pattern;

    public Matches(String pattern) {
      this.pattern = Pattern.compile(pattern);
    }

    @Override
    public boolean isValid(String value) {
      // The whole value must match, not just a part of it.
      return this.pattern.matcher(value).matches();
    }

  }

  /**
   * Check if the value is one of the values.
   *
   */
  private static class OneOf implements ParameterValidator {
    private final String[] values;

    public OneOf(String... values) {
      this.values = values;
    }

    @Override
    public boolean isValid(String value) {
      for (String v : this.values) {
        // Comparison is exact and case-sensitive.
        if (v.equals(value)) return true;
      }
      return false;
    }

  }

  /**
   * Checks if the value is between a min and max value
   *
   */
  private static class Between implements ParameterValidator {
    private final long min;
    private final long max;

    public Between(long min, long max) {
      this.min = min;
      this.max = max;
    }

    @Override
    public boolean isValid(String value) {
      try {
        // Non-integer values, including decimals and overflowing numbers, are invalid.
        long v = Long.parseLong(value);
        return v >= this.min && v <= this.max;
      } catch (NumberFormatException ex) {
        return false;
      }
    }

  }
}
