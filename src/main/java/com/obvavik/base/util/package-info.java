/**
 * Helpers of the business rules: names, media types, XML, thumbnails, file attributes.
 */
@NullMarked
package com.obvavik.base.util;

import org.jspecify.annotations.NullMarked;
