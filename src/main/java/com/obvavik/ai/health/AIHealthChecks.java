package com.obvavik.ai.health;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.qdrant.QdrantManager;
import com.obvavik.ai.embedding.queue.EmbeddingQueueProcessor;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckHelper;
import com.obvavik.base.health.HealthLevel;

/**
 * The health checks of the AI features.
 */
public final class AIHealthChecks {

  private AIHealthChecks() {
  }

  /**
   * Registers the check "ai-embeddings": "disabled" with the reason when the features are off,
   * else whether Qdrant answers and the processor runs.
   *
   * @param service the health check service
   * @param config  the AI configuration
   */
  public static void registerAll(HealthCheckHelper service, AIConfig config) {
    service.register(new EmbeddingsCheck(config));
  }

  /**
   * The check of the embedding services.
   */
  public static final class EmbeddingsCheck extends HealthCheck {

    /**
     * The configuration given at registration is the one every run of the check reads.
     */
    private final AIConfig config;

    EmbeddingsCheck(AIConfig config) {
      this.config = config;
    }

    /**
     * @return the ID of this check.
     */
    @Override
    public String id() {
      return "ai-embeddings";
    }

    /**
     * Runs the check.
     *
     * @param level the level asked
     */
    @Override
    public void execute(HealthLevel level) {
      if (!this.config.isEnabled()) {
        // Features that are off are reported as "disabled", not as an error.
        result("disabled", "AI embeddings are off: " + this.config.getDisabledReason());
        return;
      }
      // Qdrant is asked first, over the network, so one run can take up to the connect and request
      // timeouts of 10 seconds each.
      String problem = QdrantManager.check();
      if (problem != null) {
        result("error", problem);
      } else if (!EmbeddingQueueProcessor.getInstance().isRunning()) {
        result("error", "The embedding processor is not running");
      } else {
        result("ok", "Qdrant answers and the embedding processor runs");
      }
    }
  }

}
