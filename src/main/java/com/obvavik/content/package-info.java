/**
 * Makes non-null the default for every type in the content package, under JSpecify.
 */
@NullMarked
package com.obvavik.content;

import org.jspecify.annotations.NullMarked;
