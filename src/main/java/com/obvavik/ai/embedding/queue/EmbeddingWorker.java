package com.obvavik.ai.embedding.queue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A worker of the embeddings with a thread of its own, which runs only while the AI features are on.
 */
abstract class EmbeddingWorker {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingWorker.class);

  /** The name of the worker, in its thread's name and its log lines. */
  private final String name;

  private @Nullable ExecutorService executor = null;

  /**
   * @param name the name of the worker
   */
  EmbeddingWorker(String name) {
    this.name = name;
  }

  /**
   * Starts its thread, if not running.
   */
  public synchronized void start() {
    if (this.executor == null) {
      // A daemon thread does not keep the JVM alive. Its name is "ps-ai-" plus the worker name,
      // e.g. "ps-ai-EmbeddingScheduler".
      this.executor = Executors.newSingleThreadExecutor(Thread.ofPlatform().name("ps-ai-" + this.name).daemon(true).factory());
      LOGGER.info("{} started", this.name);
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
    // Cleared before waiting, so isRunning is false at once and a later start makes a new
    // executor.
    this.executor = null;
    // shutdownNow interrupts a running task instead of letting it finish.
    e.shutdownNow();
    try {
      // Waits at most 10 seconds; a worker that has not stopped by then is only logged.
      if (!e.awaitTermination(10, TimeUnit.SECONDS)) LOGGER.warn("{} did not stop", this.name);
    } catch (InterruptedException ex) {
      // Restores the interrupt flag; "stopped" is still logged.
      Thread.currentThread().interrupt();
    }
    LOGGER.info("{} stopped", this.name);
  }

}
