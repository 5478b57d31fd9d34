/**
 * All types in this package are non-null unless annotated otherwise.
 */
@NullMarked
package com.obvavik.filter;

import org.jspecify.annotations.NullMarked;
