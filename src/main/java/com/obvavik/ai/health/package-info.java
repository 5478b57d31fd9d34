/**
 * AI embeddings (off unless configured).
 */
@NullMarked
package com.obvavik.ai.health;

import org.jspecify.annotations.NullMarked;
