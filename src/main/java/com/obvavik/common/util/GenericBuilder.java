package com.obvavik.common.util;

/**
 * A builder of objects of one type.
 *
 * @param <T> the type of object built
 */
public interface GenericBuilder<T> {

  /**
   * @return a new object from the values given to this builder
   */
  T build();

}
