package com.obvavik.thread;

import com.obvavik.base.publication.UpdateThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A centralised place to manage all background thread for ObvaVik
 *
 */
public final class BackgroundThreadsManager{

  /**
   * SLF4J logger
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(BackgroundThreadsManager.class);

  /**
   * Holder.
   */
  private static class Holder {
    /**
     * The holder class is loaded only on first call to getInstance, so the pool is created lazily
     * and the JVM's class initialisation makes this thread-safe.
     */
    private static final BackgroundThreadsManager INSTANCE = new BackgroundThreadsManager();
  }

  /**
   * Thread priority
   */
  private static final int THREAD_PRIORITY = Math.round(2.0f);

  /**
   * Thread pool
   */
  private final ExecutorService threadPool = Executors.newCachedThreadPool(
    Thread.ofPlatform().name("ps-background-", 1).priority(THREAD_PRIORITY).factory());

  /**
   * Private constructor
   */
  private BackgroundThreadsManager() {}

  /**
   * Returns the single instance of this class
   *
   * @return the single instance of this class.
   */
  public static BackgroundThreadsManager getInstance() {
    return BackgroundThreadsManager.Holder.INSTANCE;
  }

  /**
   * Called when to start the given background thread
   *
   * @param thread the thread to start, for instance, the UpdateThread
   * @param name   the thread name, for instance, UpdateThread
   */
  public void start(Runnable thread, String name) {
    // The worker thread is renamed only while the task runs and restored afterwards, because
    // cached pool threads are reused for later tasks.
    this.threadPool.execute(() -> {
      String oldName = Thread.currentThread().getName();
      Thread.currentThread().setName(name);
      try {
        thread.run();
      } finally {
        Thread.currentThread().setName(oldName);
      }
    });
  }

  /**
   * Shutdown this thread pool
   */
  public void shutdown() {
    // shutdownNow interrupts running tasks; tasks that ignore interruption keep running until the
    // waits below expire.
    this.threadPool.shutdownNow();
    try {
      this.threadPool.awaitTermination(30, TimeUnit.SECONDS);
      // UpdateThread is cancelled after the first wait, then given a further 5 seconds before a
      // warning is logged.
      UpdateThread.cancel();
      if (!this.threadPool.awaitTermination(5, TimeUnit.SECONDS))
        LOGGER.warn("Some background threads did not terminate");
    } catch (InterruptedException ex) {
      LOGGER.warn("Shutdown interrupted cancelling all threads", ex);
      // The interrupt flag is restored so callers can still see the interruption.
      Thread.currentThread().interrupt();
    }
  }

}
