package com.obvavik.base.thread;

import com.obvavik.base.logback.XLoggerAdaptor;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the process threads and keeps them, by ID, so that their status can be read and they can be
 * cancelled.
 *
 * <p>Threads started with {@link #start(ProcessThread)} or executed with high priority run at once
 * in their own pool thread; other threads queue for a small pool. Finished threads are kept for
 * an hour so that clients can read their final status.
 */
public final class ProcessManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessManager.class);

  /** How long a finished thread is kept, in milliseconds. */
  private static final long KEEP_FINISHED = TimeUnit.HOURS.toMillis(1);

  /** Holder of the single instance. */
  private static final class Holder {
    /**
     * Created on the first getInstance call; class initialisation makes this thread-safe without
     * locking.
     */
    private static final ProcessManager INSTANCE = new ProcessManager();
  }

  /** The process log. */
  private static final class ProcessLogger extends XLoggerAdaptor {
    private ProcessLogger() {
      super("Process");
    }
  }

  private final Map<String, ProcessThread> threads = new ConcurrentHashMap<>();

  /** When each finished thread was seen finished. */
  private final Map<String, Long> finishedAt = new ConcurrentHashMap<>();

  /**
   * The cached pool makes a new thread whenever none is idle, so a high-priority thread never
   * waits. Daemon threads do not keep the JVM alive.
   */
  private final ExecutorService highPriority = Executors.newCachedThreadPool(
      Thread.ofPlatform().name("ps-process-", 1).daemon(true).factory());

  /**
   * At most two normal threads run at once; the rest wait in the queue.
   */
  private final ExecutorService normalPriority = Executors.newFixedThreadPool(2,
      Thread.ofPlatform().name("ps-process-queue-", 1).daemon(true).priority(Thread.MIN_PRIORITY).factory());

  private final XLoggerAdaptor logger = new ProcessLogger();

  private ProcessManager() {
  }

  /**
   * @return the single instance.
   */
  public static ProcessManager getInstance() {
    return Holder.INSTANCE;
  }

  /**
   * @return the process log.
   */
  public XLoggerAdaptor getLogger() {
    return this.logger;
  }

  /**
   * Registers the thread and runs it at once.
   *
   * @param thread the thread to start
   */
  public void start(ProcessThread thread) {
    prepareForStart(thread, true);
    execute(thread, true);
  }

  /**
   * Registers the thread so that it can be found and cancelled, without running it: the caller
   * runs it, or hands it to {@link #execute(ProcessThread, boolean)} later.
   *
   * @param thread the thread
   * @param log    whether to write its start to the process log
   */
  public void prepareForStart(ProcessThread thread, boolean log) {
    // Finished threads are only purged when a new thread is registered.
    purgeFinished();
    this.threads.put(thread.getThreadID(), thread);
    thread.updateStatus(ProcessStage.Status.INITIALISED, "Starting " + thread.getName(), log);
  }

  /**
   * Runs a registered thread in the background.
   *
   * @param thread       the thread
   * @param highPriority true to run it at once, false to queue it behind other normal threads
   */
  public void execute(ProcessThread thread, boolean highPriority) {
    // Lets threads that were never prepared be found too, without replacing one already registered
    // under this ID.
    this.threads.putIfAbsent(thread.getThreadID(), thread);
    ExecutorService pool = highPriority ? this.highPriority : this.normalPriority;
    // Once the pools are shut down they would reject the task, so the thread is failed and
    // completed here instead.
    if (pool.isShutdown()) {
      thread.fail("The server is shutting down");
      thread.complete("Not started");
      return;
    }
    String name = thread.getName();
    pool.execute(() -> {
      // Pool threads are reused, so their own name is restored afterwards.
      String old = Thread.currentThread().getName();
      Thread.currentThread().setName("ps-process " + name);
      try {
        thread.run();
      } finally {
        Thread.currentThread().setName(old);
      }
    });
  }

  /**
   * @param id the thread ID
   *
   * @return the thread with this ID, or null if there is none.
   */
  public @Nullable ProcessThread getThread(String id) {
    return this.threads.get(id);
  }

  /**
   * Cancels the thread with this ID.
   *
   * @param id the thread ID
   *
   * @return true if there was such a thread.
   */
  public boolean cancel(String id) {
    ProcessThread thread = this.threads.get(id);
    if (thread == null) return false;
    thread.cancel();
    return true;
  }

  /**
   * Removes the thread with this ID if it has completed.
   *
   * @param id the thread ID
   */
  public void clearIfFinished(String id) {
    ProcessThread thread = this.threads.get(id);
    if (thread != null && thread.isFinished()) {
      this.threads.remove(id);
      // Also dropped from finishedAt, so that map does not keep IDs of threads that are gone.
      this.finishedAt.remove(id);
    }
  }

  /**
   * Cancels every running thread and stops the pools.
   */
  public void shutdown() {
    for (ProcessThread thread : this.threads.values()) {
      if (!thread.isFinished()) thread.cancel();
    }
    this.highPriority.shutdown();
    this.normalPriority.shutdown();
    try {
      // The non-short-circuit | waits on both pools even when the first times out, so this can
      // take up to 30 seconds.
      if (!this.highPriority.awaitTermination(20, TimeUnit.SECONDS)
          | !this.normalPriority.awaitTermination(10, TimeUnit.SECONDS)) {
        LOGGER.warn("Some process threads did not stop");
        this.highPriority.shutdownNow();
        this.normalPriority.shutdownNow();
      }
    } catch (InterruptedException ex) {
      // Restores the interrupt flag; the pools are not forced to stop in this case.
      Thread.currentThread().interrupt();
    }
  }

  private void purgeFinished() {
    long now = System.currentTimeMillis();
    for (Iterator<Map.Entry<String, ProcessThread>> it = this.threads.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, ProcessThread> e = it.next();
      if (!e.getValue().isFinished()) continue;
      // Records when a purge first saw the thread finished, not when it finished. A thread first
      // seen finished at time t is removed by the first purge after t + 1 hour.
      Long seen = this.finishedAt.putIfAbsent(e.getKey(), now);
      if (seen != null && now - seen > KEEP_FINISHED) {
        // ConcurrentHashMap allows removal through its iterator while iterating.
        it.remove();
        this.finishedAt.remove(e.getKey());
      }
    }
  }

}
