/**
 * In this package, types are non-null unless marked Nullable.
 */
@NullMarked
package com.obvavik.organization;

import org.jspecify.annotations.NullMarked;
