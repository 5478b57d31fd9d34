/**
 * All types in this package are non-null unless marked Nullable.
 */
@NullMarked
package com.obvavik.search.queries;

import org.jspecify.annotations.NullMarked;
