/**
 * Every type in this package is non-null unless explicitly annotated nullable.
 */
@NullMarked
package com.obvavik.lifecycle;

import org.jspecify.annotations.NullMarked;
