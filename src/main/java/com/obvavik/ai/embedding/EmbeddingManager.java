package com.obvavik.ai.embedding;

import com.obvavik.ai.config.AIConfig;

import org.jspecify.annotations.Nullable;

/**
 * Holds the embedding configuration in use; none when the AI features are off.
 */
public final class EmbeddingManager {

  private static volatile @Nullable EmbeddingManager instance = null;

  private final AIConfig config;

  private EmbeddingManager(AIConfig config) {
    this.config = config;
  }

  /**
   * Creates the manager for this configuration and makes it current; with the features off there
   * is no manager.
   *
   * @param config the configuration
   *
   * @return the manager, or null when off
   */
  public static @Nullable EmbeddingManager newInstance(AIConfig config) {
    // With the features off, the previous manager is dropped rather than kept.
    instance = config.isEnabled() ? new EmbeddingManager(config) : null;
    return instance;
  }

}
