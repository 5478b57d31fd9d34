/**
 * Makes types in the host package non-null by default under JSpecify.
 */
@NullMarked
package com.obvavik.host;

import org.jspecify.annotations.NullMarked;
