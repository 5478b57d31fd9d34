/**
 * Treats types in this package as non-null unless marked nullable.
 */
@NullMarked
package com.obvavik.xref;

import org.jspecify.annotations.NullMarked;
