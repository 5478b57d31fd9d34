package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents the kind of permission check that a generator's permission method returns.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ContentPermission {

  /**
   * @return the class of the permission check
   */
  Class<? extends PermissionCheck> value();

}
