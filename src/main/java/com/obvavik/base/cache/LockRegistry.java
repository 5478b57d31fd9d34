package com.obvavik.base.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock per key, created on demand and dropped when no thread holds or waits for it; used so
 * that only one thread rebuilds a cached value at a time.
 *
 * @param <K> the key type
 */
public final class LockRegistry<K> {

  /**
   * A held lock, released by {@link #close()} (try-with-resources).
   */
  public interface AutoCloseableLock extends AutoCloseable {

    /** Releases the lock. */
    @Override
    void close();
  }

  private static final class Entry {
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Counts threads that hold or wait for the lock. It is changed only inside compute calls on
     * the map, which run one at a time per key.
     */
    private int users = 0;
  }

  private final Map<K, Entry> locks = new ConcurrentHashMap<>();

  /**
   * Waits for the lock of the key and takes it.
   *
   * @param key the key
   *
   * @return the held lock, to close when done.
   */
  public AutoCloseableLock lock(K key) {
    // The count goes up inside compute before waiting on the lock. A releasing thread therefore
    // cannot drop this entry between the lookup and lock().
    Entry entry = this.locks.compute(key, (k, e) -> {
      Entry x = e == null ? new Entry() : e;
      x.users++;
      return x;
    });
    entry.lock.lock();
    return () -> {
      entry.lock.unlock();
      // Unlocked first, then the entry is dropped when its last user leaves. Each lock must be
      // closed exactly once, by the thread holding it.
      this.locks.computeIfPresent(key, (k, e) -> --e.users == 0 ? null : e);
    };
  }

  /**
   * @param key the key
   *
   * @return whether a thread holds or waits for the lock of this key.
   */
  public boolean isLocked(K key) {
    return this.locks.containsKey(key);
  }

}
