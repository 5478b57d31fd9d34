/**
 * The record of the changes made to the model, in batches.
 */
@NullMarked
package com.obvavik.base.changes;

import org.jspecify.annotations.NullMarked;
