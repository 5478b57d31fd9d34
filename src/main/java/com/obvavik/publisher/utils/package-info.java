/**
 * Helpers of the publisher side: cleaning of its temporary files.
 */
@NullMarked
package com.obvavik.publisher.utils;

import org.jspecify.annotations.NullMarked;
