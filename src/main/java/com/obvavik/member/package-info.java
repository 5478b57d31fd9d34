/**
 * Makes every type in this package non-null by default.
 */
@NullMarked
package com.obvavik.member;

import org.jspecify.annotations.NullMarked;
