/**
 * Process threads: long jobs run in the background with stages, progress and cancellation.
 */
@NullMarked
package com.obvavik.base.thread;

import org.jspecify.annotations.NullMarked;
