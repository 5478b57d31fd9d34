/**
 * Tracking which edit introduced each part of some content.
 */
@NullMarked
package com.obvavik.base.diff;

import org.jspecify.annotations.NullMarked;
