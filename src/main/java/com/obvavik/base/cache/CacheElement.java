package com.obvavik.base.cache;

/**
 * A value kept in a persistent cache: it must be serializable, since the cache writes it to disk.
 */
public interface CacheElement extends java.io.Serializable {
}
