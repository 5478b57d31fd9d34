/**
 * Reading the attributes of files and PSML documents.
 */
@NullMarked
package com.obvavik.base.inspect;

import org.jspecify.annotations.NullMarked;
