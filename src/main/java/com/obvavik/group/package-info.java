/**
 * Makes every type in this package non-null by default under JSpecify.
 */
@NullMarked
package com.obvavik.group;

import org.jspecify.annotations.NullMarked;
