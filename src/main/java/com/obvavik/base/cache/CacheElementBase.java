package com.obvavik.base.cache;

import java.io.Serializable;

/**
 * Base class of the cache elements that are classes rather than records.
 */
public abstract class CacheElementBase implements CacheElement, Serializable {

  /**
   * Changing this value makes entries already written to disk unreadable by the class.
   */
  private static final long serialVersionUID = 20261212L;

}
