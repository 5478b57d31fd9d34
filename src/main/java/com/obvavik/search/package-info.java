/**
 * Under JSpecify, every unannotated type use in this package counts as non-null.
 */
@NullMarked
package com.obvavik.search;

import org.jspecify.annotations.NullMarked;
