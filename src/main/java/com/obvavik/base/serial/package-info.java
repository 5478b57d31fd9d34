/**
 * Printing responses: the same calls print XML, JSON or CSV.
 */
@NullMarked
package com.obvavik.base.serial;

import org.jspecify.annotations.NullMarked;
