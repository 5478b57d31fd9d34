package com.obvavik.ai.embedding;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.qdrant.QdrantManager;
import com.obvavik.ai.embedding.queue.EmbeddingQueueProcessor;
import com.obvavik.ai.embedding.queue.EmbeddingScheduler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts or stops the embedding services when a configuration is loaded.
 */
public final class EmbeddingConfigurationLifecycle {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingConfigurationLifecycle.class);

  private EmbeddingConfigurationLifecycle() {
  }

  /**
   * With the features on, connects to Qdrant and starts the processor and the scheduler; with
   * them off, makes sure nothing runs and says so.
   *
   * @param config the configuration loaded
   */
  public static void onLoad(AIConfig config) {
    if (!config.isEnabled()) {
      // Services started by an earlier load are stopped. The workers stop before Qdrant is
      // dropped, and stopping something that is not running does nothing.
      EmbeddingScheduler.getInstance().shutdown();
      EmbeddingQueueProcessor.getInstance().shutdown();
      QdrantManager.shutdown();
      LOGGER.info("Embedding services not started: {}", config.getDisabledReason());
      return;
    }
    // Qdrant is set up before the workers start. Calling start again on a running worker does
    // nothing, so reloading is harmless.
    QdrantManager.init(config);
    EmbeddingQueueProcessor.getInstance().start();
    EmbeddingScheduler.getInstance().start();
    LOGGER.info("Embedding services started");
  }

}
