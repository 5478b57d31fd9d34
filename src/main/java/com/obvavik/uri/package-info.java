/**
 * Makes types in this package non-null by default unless marked Nullable.
 */
@NullMarked
package com.obvavik.uri;

import org.jspecify.annotations.NullMarked;
