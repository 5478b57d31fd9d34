/**
 * Caches kept in memory and on disk, over Ehcache 3.
 */
@NullMarked
package com.obvavik.base.cache;

import org.jspecify.annotations.NullMarked;
