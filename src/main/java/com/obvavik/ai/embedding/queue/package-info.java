/**
 * AI embeddings (off unless configured).
 */
@NullMarked
package com.obvavik.ai.embedding.queue;

import org.jspecify.annotations.NullMarked;
