/**
 * Parameters and returns in this package are non-null unless they are marked Nullable.
 */
@NullMarked
package com.obvavik.common.util;

import org.jspecify.annotations.NullMarked;
