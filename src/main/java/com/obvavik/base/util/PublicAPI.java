package com.obvavik.base.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class or member as part of the public API and says how well it is supported.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR})
public @interface PublicAPI {

  /** The level of support of a public API. */
  enum Support {
    /** Supported: kept compatible across versions. */
    SUPPORTED,
    /** Experimental: may change without notice. */
    EXPERIMENTAL,
    /** Public but not supported. */
    UNSUPPORTED
  }

  /**
   * @return how well this API is supported
   */
  Support value() default Support.SUPPORTED;
}
