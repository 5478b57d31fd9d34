/**
 * Types in this package are non-null unless marked otherwise.
 */
@NullMarked
package com.obvavik.psml;

import org.jspecify.annotations.NullMarked;
