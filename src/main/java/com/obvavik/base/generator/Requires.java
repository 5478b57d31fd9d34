package com.obvavik.base.generator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * What a generator needs before it runs; the service servlet refuses the request otherwise.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Requires {

  /**
   * @return true if the generator uses the database
   */
  boolean database() default false;

  /**
   * @return true if the path must name an existing group
   */
  boolean group() default false;

  /**
   * @return true if the path must name an existing member
   */
  boolean member() default false;

  /**
   * @return true if the path must name an existing URI
   */
  boolean uri() default false;

  /**
   * @return the names of the parameters that must be present and not empty
   */
  String[] parameters() default {};

}
