/**
 * Makes types in com.obvavik.system non-null by default under JSpecify.
 */
@NullMarked
package com.obvavik.system;

import org.jspecify.annotations.NullMarked;
