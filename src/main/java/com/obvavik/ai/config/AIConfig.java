package com.obvavik.ai.config;

import com.obvavik.common.properties.GlobalSettings;

import javax.servlet.ServletContext;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configuration of the AI features: embeddings of documents stored in a Qdrant vector
 * database, computed by a model provider.
 *
 * <p>Off unless configured. Global settings: {@code aiEnabled} (false), {@code aiQdrantUrl}, for
 * example http://localhost:6333, {@code aiEmbeddingProvider} (the model provider's API address)
 * and {@code aiEmbeddingModel}. The features are on only when enabled and all three are set.
 */
public final class AIConfig {

  private static final Logger LOGGER = LoggerFactory.getLogger(AIConfig.class);

  /**
   * Starts off, so getInstance never returns null before load is called.
   */
  private static volatile AIConfig instance = new AIConfig(false, null, null, null);

  private final boolean enabled;

  private final @Nullable String qdrantUrl;

  private final @Nullable String provider;

  private final @Nullable String model;

  private AIConfig(boolean enabled, @Nullable String qdrantUrl, @Nullable String provider, @Nullable String model) {
    this.enabled = enabled;
    this.qdrantUrl = qdrantUrl;
    this.provider = provider;
    this.model = model;
  }

  /**
   * Loads the configuration from the global settings and makes it the current one.
   *
   * @param context the servlet context
   *
   * @return the configuration
   */
  public static AIConfig load(ServletContext context) {
    // Blank settings become null, so whitespace alone counts as "not set".
    AIConfig config = new AIConfig(GlobalSettings.getBoolean("aiEnabled", false), blank(GlobalSettings.get("aiQdrantUrl")),
        blank(GlobalSettings.get("aiEmbeddingProvider")), blank(GlobalSettings.get("aiEmbeddingModel")));
    // Volatile, so threads that call getInstance after this see the new configuration.
    instance = config;
    LOGGER.info(config.isEnabled() ? "AI embeddings are on (Qdrant {})" : "AI embeddings are off: {}",
        config.isEnabled() ? config.qdrantUrl : config.getDisabledReason());
    return config;
  }

  /**
   * @return the current configuration (off until loaded).
   */
  public static AIConfig getInstance() {
    return instance;
  }

  /**
   * @return whether the AI features are configured and on.
   */
  public boolean isEnabled() {
    // All four are needed; enabled with a missing address still counts as off.
    return this.enabled && this.qdrantUrl != null && this.provider != null && this.model != null;
  }

  /**
   * @return why the features are off, or null when on.
   */
  public @Nullable String getDisabledReason() {
    // Checked in this order, so only the first missing setting is reported.
    if (!this.enabled) return "the aiEnabled global setting is not true";
    if (this.qdrantUrl == null) return "the aiQdrantUrl global setting is not set";
    if (this.provider == null) return "the aiEmbeddingProvider global setting is not set";
    if (this.model == null) return "the aiEmbeddingModel global setting is not set";
    return null;
  }

  /**
   * @return the address of the Qdrant server, if set.
   */
  public @Nullable String getQdrantUrl() {
    return this.qdrantUrl;
  }

  /**
   * @return the address of the model provider, if set.
   */
  public @Nullable String getEmbeddingProvider() {
    return this.provider;
  }

  /**
   * @return the embedding model, if set.
   */
  public @Nullable String getEmbeddingModel() {
    return this.model;
  }

  private static @Nullable String blank(@Nullable String s) {
    return s == null || s.isBlank() ? null : s.trim();
  }

}
