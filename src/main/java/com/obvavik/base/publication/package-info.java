/**
 * Publications: their rules, tables of contents and updates.
 */
@NullMarked
package com.obvavik.base.publication;

import org.jspecify.annotations.NullMarked;
