/**
 * Every type in this package is non-null unless it is marked as nullable.
 */
@NullMarked
package com.obvavik.resource;

import org.jspecify.annotations.NullMarked;
