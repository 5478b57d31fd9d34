/*
 * Stand-in for the flint indexing library: a batch of index jobs, counted to tell when it is done.
 */
package org.obvavik.flint.indexing;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A batch groups the jobs queued by one operation (a group re-indexed, the help rebuilt), so that
 * its progress can be told and its end logged.
 *
 * <p>The total is known once {@link #setComputed()} has been called; the batch is finished when as
 * many jobs as the total have been processed.
 */
public final class IndexBatch {

  private final String name;

  private final AtomicInteger total;

  private final AtomicInteger processed = new AtomicInteger();

  private final long created = System.currentTimeMillis();

  private volatile boolean computed;

  /**
   * A batch whose total is not known yet.
   *
   * @param name the name of the batch, "{index}/{name}/{description}" by convention
   */
  public IndexBatch(String name) {
    this.name = name;
    this.total = new AtomicInteger();
  }

  /**
   * A batch whose total is known.
   *
   * @param name  the name of the batch
   * @param total the number of jobs in the batch
   */
  public IndexBatch(String name, int total) {
    this.name = name;
    this.total = new AtomicInteger(total);
    this.computed = true;
  }

  /**
   * @param count the number of jobs to add to the total
   */
  public void increaseTotal(int count) {
    this.total.addAndGet(count);
  }

  /**
   * Marks the total as known.
   */
  public void setComputed() {
    this.computed = true;
  }

  /**
   * Counts one job of the batch as processed.
   */
  public void increaseProcessed() {
    this.processed.incrementAndGet();
  }

  /**
   * @return the number of jobs in the batch
   */
  public int getTotal() {
    return this.total.get();
  }

  /**
   * @return <code>true</code> once the total is known and that many jobs were processed
   */
  public boolean isFinished() {
    return this.computed && this.processed.get() >= this.total.get();
  }

  /**
   * @return the time the batch was made, in milliseconds
   */
  public long getCreated() {
    return this.created;
  }

  @Override
  public String toString() {
    return this.name + " (" + this.processed.get() + "/" + this.total.get() + ")";
  }

}
