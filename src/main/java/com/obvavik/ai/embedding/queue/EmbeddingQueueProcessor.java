package com.obvavik.ai.embedding.queue;

/**
 * Processes the queue of documents waiting for their embeddings. Its thread runs only while the AI features are on.
 */
public final class EmbeddingQueueProcessor extends EmbeddingWorker {

  /**
   * The single instance; the private constructor keeps others from being made.
   */
  private static final EmbeddingQueueProcessor INSTANCE = new EmbeddingQueueProcessor();

  private EmbeddingQueueProcessor() {
    super("EmbeddingQueueProcessor");
  }

  /**
   * @return the single instance.
   */
  public static EmbeddingQueueProcessor getInstance() {
    return INSTANCE;
  }

}
