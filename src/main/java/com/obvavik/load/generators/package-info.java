/**
 * Every type in this package is non-null unless marked nullable, which is why destinationURL and
 * its response argument carry explicit annotations.
 */
@NullMarked
package com.obvavik.load.generators;

import org.jspecify.annotations.NullMarked;
