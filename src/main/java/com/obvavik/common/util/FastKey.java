package com.obvavik.common.util;

/**
 * A cache key whose hash code is cheap and computed once, so that <code>equals</code> may
 * compare hash codes before comparing fields.
 *
 * <p>Implementations must be immutable and override <code>hashCode</code> and
 * <code>equals</code>.
 */
public interface FastKey {
}
