/**
 * Cross-references between documents.
 */
@NullMarked
package com.obvavik.base.xref;

import org.jspecify.annotations.NullMarked;
