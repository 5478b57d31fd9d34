/**
 * Marks every type in this package as non-null by default, following JSpecify.
 */
@NullMarked
package com.obvavik.label;

import org.jspecify.annotations.NullMarked;
