package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The output types that a generator (or servlet) can print. A request that names none gets XML,
 * or the first type when XML is not among them.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Output {

  /**
   * @return the output types supported
   */
  OutputType[] types();

}
