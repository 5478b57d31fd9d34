/**
 * Makes types in this package non-null by default, per JSpecify.
 */
@NullMarked
package com.obvavik.mail;

import org.jspecify.annotations.NullMarked;
