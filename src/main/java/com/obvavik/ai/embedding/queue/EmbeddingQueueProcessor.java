package com.obvavik.ai.embedding.queue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes the queue of documents waiting for their embeddings. Its thread runs only while the AI features are on.
 */
public final class EmbeddingQueueProcessor {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingQueueProcessor.class);

  private static final EmbeddingQueueProcessor INSTANCE = new EmbeddingQueueProcessor();

  private @Nullable ExecutorService executor = null;

  private EmbeddingQueueProcessor() {
  }

  /**
   * @return the single instance.
   */
  public static EmbeddingQueueProcessor getInstance() {
    return INSTANCE;
  }

  /**
   * Starts its thread, if not running.
   */
  public synchronized void start() {
    if (this.executor == null) {
      this.executor = Executors.newSingleThreadExecutor(Thread.ofPlatform().name("ps-ai-EmbeddingQueueProcessor").daemon(true).factory());
      LOGGER.info("EmbeddingQueueProcessor started");
    }
  }

  /**
   * @return whether its thread runs.
   */
  public synchronized boolean isRunning() {
    return this.executor != null;
  }

  /**
   * Stops its thread; nothing happens when it does not run.
   */
  public synchronized void shutdown() {
    ExecutorService e = this.executor;
    if (e == null) return;
    this.executor = null;
    e.shutdownNow();
    try {
      if (!e.awaitTermination(10, TimeUnit.SECONDS)) LOGGER.warn("EmbeddingQueueProcessor did not stop");
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    LOGGER.info("EmbeddingQueueProcessor stopped");
  }

}
