/**
 * PSML documents: their content resolved from files, structures and edits, their configuration files, tracking and metadata.
 */
@NullMarked
package com.obvavik.base.document;

import org.jspecify.annotations.NullMarked;
