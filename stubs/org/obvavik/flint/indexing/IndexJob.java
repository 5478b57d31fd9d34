/*
 * Stand-in for the flint indexing library: one unit of indexing work, waiting in a queue.
 */
package org.obvavik.flint.indexing;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.Index;

/**
 * A job on an index: add or update the documents of one piece of content, delete them, or clear
 * the index. A job that belongs to an {@link IndexBatch} is part of a bulk operation.
 */
public final class IndexJob {

  /**
   * What the job does.
   */
  public enum Action {

    /** Add or replace the documents of the content. */
    UPDATE,

    /** Delete the documents of the content. */
    DELETE,

    /** Delete every document of the index. */
    CLEAR
  }

  private final @Nullable Index index;

  private final String contentID;

  private final String contentType;

  private final Action action;

  private final @Nullable IndexBatch batch;

  private final String requester;

  /**
   * @param index       the index, or null when the job finds its indexes when run
   * @param contentID   the ID of the content
   * @param contentType the type of the content
   * @param action      what to do
   * @param batch       the batch of the job, or null
   * @param requester   who asked for it, for the logs
   */
  public IndexJob(@Nullable Index index, String contentID, String contentType, Action action,
      @Nullable IndexBatch batch, String requester) {
    this.index = index;
    this.contentID = contentID;
    this.contentType = contentType;
    this.action = action;
    this.batch = batch;
    this.requester = requester;
  }

  /**
   * @return the index, or null when the job finds its indexes when run
   */
  public @Nullable Index getIndex() {
    return this.index;
  }

  /**
   * @return the ID of the content
   */
  public String getContentID() {
    return this.contentID;
  }

  /**
   * @return the type of the content
   */
  public String getContentType() {
    return this.contentType;
  }

  /**
   * @return what the job does
   */
  public Action getAction() {
    return this.action;
  }

  /**
   * @return the batch of this job, or null
   */
  public @Nullable IndexBatch getBatch() {
    return this.batch;
  }

  /**
   * @return <code>true</code> if the job is part of a batch (a bulk operation)
   */
  public boolean isBatch() {
    return this.batch != null;
  }

  @Override
  public String toString() {
    return this.action + " " + this.contentType + ":" + this.contentID
        + (this.index == null ? "" : " in " + this.index.getIndexID()) + " for " + this.requester;
  }

}
