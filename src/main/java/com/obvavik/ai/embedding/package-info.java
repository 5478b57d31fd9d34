/**
 * AI embeddings (off unless configured).
 */
@NullMarked
package com.obvavik.ai.embedding;

import org.jspecify.annotations.NullMarked;
