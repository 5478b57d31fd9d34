/*
 * Starts and stops the AI embedding services as the "ai" life cycle task. init loads the AI
 * configuration from the servlet context, builds the embedding manager from it and then passes the
 * same configuration to the embedding configuration hook. stop shuts down the embedding scheduler,
 * then the queue processor, then the Qdrant client, logging before and after.
 */
package com.obvavik.lifecycle;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.EmbeddingConfigurationLifecycle;
import com.obvavik.ai.embedding.EmbeddingManager;
import com.obvavik.ai.embedding.qdrant.QdrantManager;
import com.obvavik.ai.embedding.queue.EmbeddingQueueProcessor;
import com.obvavik.ai.embedding.queue.EmbeddingScheduler;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Life cycle task for the AI module.
 *
 */
public final class AIModule implements LifeCycleTask {

    /**
     * The logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AIModule.class);

    @Override
    public String name() {
        return "ai";
    }

    @Override
    public void init(ServletContext context) {
        // Load AI configuration
        AIConfig config = AIConfig.load(context);
        // The manager is created before onLoad runs, and both calls receive the same loaded
        // configuration object.
        EmbeddingManager.newInstance(config);
        EmbeddingConfigurationLifecycle.onLoad(config);
    }

    @Override
    public void stop(ServletContext context) {
        // Stop embedding threads
        LOGGER.info("Stopping embedding scheduler and processor");
        EmbeddingScheduler.getInstance().shutdown();
        EmbeddingQueueProcessor.getInstance().shutdown();
        QdrantManager.shutdown();
        LOGGER.info("Embedding threads stopped");
    }
}
