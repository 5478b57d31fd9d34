package com.obvavik.ai.embedding.queue;

/**
 * Schedules the documents whose embeddings must be computed again. Its thread runs only while the AI features are on.
 */
public final class EmbeddingScheduler extends EmbeddingWorker {

  /**
   * The single instance; the private constructor prevents any others.
   */
  private static final EmbeddingScheduler INSTANCE = new EmbeddingScheduler();

  private EmbeddingScheduler() {
    super("EmbeddingScheduler");
  }

  /**
   * @return the single instance.
   */
  public static EmbeddingScheduler getInstance() {
    return INSTANCE;
  }

}
