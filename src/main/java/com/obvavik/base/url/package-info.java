/**
 * The configurations and templates of URL types.
 */
@NullMarked
package com.obvavik.base.url;

import org.jspecify.annotations.NullMarked;
