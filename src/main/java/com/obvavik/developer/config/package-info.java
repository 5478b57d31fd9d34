/**
 * Makes this package's types non-null by default under JSpecify rules.
 */
@NullMarked
package com.obvavik.developer.config;

import org.jspecify.annotations.NullMarked;
