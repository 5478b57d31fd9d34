package com.obvavik.uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An object designed to limit the editing of an URI to one user at a time
 */
public class URIEditLock {

  /** Logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(URIEditLock.class);

  /** Default time in ms a thread will wait to acquire a lock on an URI */
  private static final int LOCK_TIMEOUT = 30000;

  /** The time to expire a lock on an URI is 5 minutes */
  private static final int LOCK_EXPIRES = 5 * 60 * 1000;

  /** The maximum limit of locks to prevent memory overflow */
  private static final int MAX_LOCKS = 1000;

  /** The locks by URI ID */
  private static final Map<Long, URIEditLock> LOCKS = new ConcurrentHashMap<Long, URIEditLock>();

  /** Used to manage the lock */
  private final ReentrantLock lock = new ReentrantLock(true);

  /**
   * Set on creation and on each successful lock; locks older than LOCK_EXPIRES are treated as
   * stale.
   */
  private long lastAcquired = System.currentTimeMillis();

  /** Callers given this instance that have not yet returned from lock(); guarded by the class monitor. */
  private int pending;

  private long uriid;

  /**
   * Creates a new lock for the specified URI.
   * @param uriid the ID of the URI that is edited
   */
  private URIEditLock(long uriid) {
    this.uriid = uriid;
  }

  /**
   * Obtain an instance of an lock editing the specified URI.
   * <p>If the returned lock has not timeout, the same instance is returned for the specified URI.
   * @param uriid the URI ID from the database
   * @return the corresponding URIEditLock instance
   */
  public static URIEditLock newInstance(long uriid) {
    // The class monitor serialises creation, expiry cleanup and unlock so two threads never get
    // different lock objects for one URI.
    synchronized (URIEditLock.class) {
      // If there are more than MAX_LOCKS locks, look into them to see if they expired and clear unused ones
      if (LOCKS.size() > MAX_LOCKS) {
        // Go through all the locks...
        for (URIEditLock lockEntry : LOCKS.values()) {
          // remove expired locks that are not in use since 5min or more
          if (lockEntry.lastAcquired + LOCK_EXPIRES < System.currentTimeMillis()){
            // Removing during iteration is allowed because the ConcurrentHashMap iterator does not
            // throw.
            LOCKS.remove(lockEntry.uriid);
            LOGGER.error("Lock for URI ID {} removed because of too many locks", lockEntry.uriid);
          }
        }
      }
      // Try to find the URI lock
      URIEditLock editLock = LOCKS.get(uriid);
      if (editLock != null) {
        // Has it expired?
        if (editLock.lastAcquired + LOCK_EXPIRES < System.currentTimeMillis()){
          // clear expired lock and replace by a new one
          LOCKS.remove(uriid);
          // An expired entry is replaced even if a thread still holds it, so the new holder does
          // not wait on a stale lock.
          LOGGER.warn("Lock for URI ID {} removed because it expired", uriid);
          editLock = new URIEditLock(uriid);
          LOCKS.put(uriid, editLock);
          LOGGER.debug("Lock for URI ID {} created", uriid);
          editLock.pending++;
          return editLock;
        } else {
          LOGGER.debug("Lock for URI ID {} returned", uriid);
          editLock.pending++;
          return editLock;
        }
      }
      // Create the editLock
      editLock = new URIEditLock(uriid);
      LOCKS.put(uriid, editLock);
      LOGGER.debug("Lock for URI ID {} created", uriid);
      editLock.pending++;
      return  editLock;
    }
  }

  /**
   * Attempt to obtain a lock on this URIEditLock
   * <p>If this lock has not been acquired using a previous call to a lock method, the current thread won't be blocked. </p>
   * <p>otherwise, the current thread will be blocked for {@link #LOCK_TIMEOUT} milliseconds. </p>
   * <p>If the lock has not been acquired during this time, the method returns false and the thread is not blocked anymore. </p>
   * @return  true if the lock was acquired and false otherwise
   */
  public boolean lock() {
    boolean acquired = false;
    try {
      // The fair lock grants waiting threads in arrival order; a wait longer than 30 seconds
      // returns false.
      acquired = this.lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS);
      if (acquired) {
        lastAcquired = System.currentTimeMillis();
        LOGGER.debug("Lock for URI ID {} acquired", uriid);
      } else {
        LOGGER.error("Lock for URI ID {} not acquired due to timeout", uriid);
      }
      return acquired;
    } catch (InterruptedException e) {
      LOGGER.error("Lock for URI ID {} not acquired due to interrupt", uriid);
      return false;
    } finally {
      synchronized (URIEditLock.class) {
        if (pending > 0) {
          pending--;
        }
      }
    }
  }

  /**
   * If the lock is held by the current thread, this method release it.
   */
  public void unlock() {
    synchronized(URIEditLock.class) {
      // The map entry is dropped only when nobody waits or is about to lock, so those threads keep
      // sharing this instance.
      if (!this.lock.hasQueuedThreads() && pending == 0) {
        // Removing with the value as well leaves alone any newer lock that has replaced this one.
        boolean result = LOCKS.remove(uriid, this);
        LOGGER.debug("Lock for URI ID {} removed {}", uriid, result);
      }
    }
    // Throws IllegalMonitorStateException if this thread does not hold the lock, after the map
    // entry may already be gone.
    this.lock.unlock();
    LOGGER.debug("Lock for URI ID {} released", uriid);
  }

}
