/**
 * AI embeddings (off unless configured).
 */
@NullMarked
package com.obvavik.ai.embedding.qdrant;

import org.jspecify.annotations.NullMarked;
