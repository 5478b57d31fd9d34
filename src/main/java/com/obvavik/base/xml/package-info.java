/**
 * XML validation.
 */
@NullMarked
package com.obvavik.base.xml;

import org.jspecify.annotations.NullMarked;
