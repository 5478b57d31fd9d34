/**
 * The state of groups kept in memory (when their comments last changed).
 */
@NullMarked
package com.obvavik.base.state;

import org.jspecify.annotations.NullMarked;
