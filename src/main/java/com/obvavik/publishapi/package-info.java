/**
 * Exceptions shared with the publishing code.
 */
@NullMarked
package com.obvavik.publishapi;

import org.jspecify.annotations.NullMarked;
