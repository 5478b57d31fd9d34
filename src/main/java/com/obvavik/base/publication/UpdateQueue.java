package com.obvavik.base.publication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The URIs whose publications must be updated, filled as documents change and emptied by the
 * {@link UpdateThread}.
 */
public final class UpdateQueue {

  private static final UpdateQueue SINGLETON = new UpdateQueue();

  /**
   * Guarded by this monitor. A URI queued twice before a take is taken once, in the order first
   * queued.
   */
  private final Set<Long> uris = new LinkedHashSet<>();

  private UpdateQueue() {
  }

  /** @return the queue */
  public static UpdateQueue singleton() {
    return SINGLETON;
  }

  /**
   * Queues a URI whose content changed.
   *
   * @param uriid the ID of the URI
   */
  public synchronized void add(long uriid) {
    this.uris.add(uriid);
    // Wakes a take() that is waiting.
    notifyAll();
  }

  /**
   * Queues URIs whose content changed.
   *
   * @param uriids the IDs of the URIs
   */
  public synchronized void addAll(Collection<Long> uriids) {
    this.uris.addAll(uriids);
    notifyAll();
  }

  /** @return the number of URIs waiting */
  public synchronized int getSize() {
    return this.uris.size();
  }

  /**
   * Takes every URI waiting, after waiting for one at most the given time.
   *
   * @param timeout the longest wait
   * @param unit    its unit
   * @return the IDs taken, empty if none came
   * @throws InterruptedException if interrupted while waiting
   */
  synchronized List<Long> take(long timeout, TimeUnit unit) throws InterruptedException {
    // Waits once, not in a loop: after the timeout, a notify or a spurious wakeup it returns
    // whatever is queued, possibly nothing. A timeout under one millisecond becomes wait(0), which
    // waits until notified.
    if (this.uris.isEmpty()) wait(unit.toMillis(timeout));
    // Copied, then cleared, so add() can proceed while the caller processes the batch.
    List<Long> taken = new ArrayList<>(this.uris);
    this.uris.clear();
    return taken;
  }
}
