package com.obvavik.ai.embedding.queue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schedules the documents whose embeddings must be computed again. Its thread runs only while the AI features are on.
 */
public final class EmbeddingScheduler {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingScheduler.class);

  private static final EmbeddingScheduler INSTANCE = new EmbeddingScheduler();

  private @Nullable ExecutorService executor = null;

  private EmbeddingScheduler() {
  }

  /**
   * @return the single instance.
   */
  public static EmbeddingScheduler getInstance() {
    return INSTANCE;
  }

  /**
   * Starts its thread, if not running.
   */
  public synchronized void start() {
    if (this.executor == null) {
      this.executor = Executors.newSingleThreadExecutor(Thread.ofPlatform().name("ps-ai-EmbeddingScheduler").daemon(true).factory());
      LOGGER.info("EmbeddingScheduler started");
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
      if (!e.awaitTermination(10, TimeUnit.SECONDS)) LOGGER.warn("EmbeddingScheduler did not stop");
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    LOGGER.info("EmbeddingScheduler stopped");
  }

}
