/**
 * AI embeddings (off unless configured).
 */
@NullMarked
package com.obvavik.ai.config;

import org.jspecify.annotations.NullMarked;
