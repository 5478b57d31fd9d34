/**
 * Parameters and returns in this package are non-null unless they are marked Nullable.
 */
@NullMarked
package com.obvavik.common.io;

import org.jspecify.annotations.NullMarked;
