/**
 * Treats unannotated type uses in this package as non-null, per JSpecify.
 */
@NullMarked
package com.obvavik.common.http;

import org.jspecify.annotations.NullMarked;
