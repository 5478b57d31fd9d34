package com.obvavik.base.security;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.obvavik.common.properties.GlobalSettings;

/**
 * Locks sign-in and password resets for a username or email address after repeated failures.
 *
 * <p>After {@value #ATTEMPTS_SETTING} failures (default {@value #DEFAULT_ATTEMPTS}) the account
 * stays locked for {@value #MINUTES_SETTING} minutes (default {@value #DEFAULT_MINUTES}) after the
 * last failure, unless it is unlocked (by a successful password reset or an administrator).
 * Names are compared ignoring case.
 */
public final class AccountLockout {

  private static final Logger LOGGER = LoggerFactory.getLogger(AccountLockout.class);

  /** The global setting of the number of failures that locks an account. */
  static final String ATTEMPTS_SETTING = "accountLockoutAttempts";

  /** The global setting of how many minutes a lock lasts. */
  static final String MINUTES_SETTING = "accountLockoutMinutes";

  private static final int DEFAULT_ATTEMPTS = 5;

  private static final int DEFAULT_MINUTES = 30;

  /**
   * Volatile so that request threads see the attempts and caches that configure sets from another
   * thread.
   */
  private static volatile int maxAttempts = DEFAULT_ATTEMPTS;

  private static volatile Cache<String, AtomicInteger> logins = newCache(Duration.ofMinutes(DEFAULT_MINUTES));

  private static volatile Cache<String, AtomicInteger> resets = newCache(Duration.ofMinutes(DEFAULT_MINUTES));

  private AccountLockout() {
  }

  /**
   * Starts counting failures with the settings in force, when the application starts.
   */
  public static void init() {
    retrieveSettings();
  }

  /**
   * Reads the settings again; failures counted so far are forgotten.
   */
  public static void retrieveSettings() {
    int attempts = GlobalSettings.getInt(ATTEMPTS_SETTING, DEFAULT_ATTEMPTS);
    int minutes = GlobalSettings.getInt(MINUTES_SETTING, DEFAULT_MINUTES);
    // A zero or negative setting falls back to the default, so an accountLockoutAttempts of 0
    // still locks after 5 failures.
    configure(attempts > 0 ? attempts : DEFAULT_ATTEMPTS, Duration.ofMinutes(minutes > 0 ? minutes : DEFAULT_MINUTES));
    LOGGER.info("Account lockout after {} failures for {} minutes", maxAttempts, minutes);
  }

  /**
   * @param attempts the number of failures that locks an account
   * @param duration how long a lock lasts after the last failure
   */
  static void configure(int attempts, Duration duration) {
    maxAttempts = attempts;
    // Fresh caches drop every failure counted so far, and they also pick up the new expiry.
    logins = newCache(duration);
    resets = newCache(duration);
  }

  /**
   * @param name a username or email address
   *
   * @return whether sign-in is locked for it
   */
  public static boolean isLoginLocked(@Nullable String name) {
    return isLocked(logins, name);
  }

  /**
   * Counts a failed sign-in.
   *
   * @param name the username or email address given
   *
   * @return whether sign-in is now locked for it
   */
  public static boolean badLogin(@Nullable String name) {
    return fail(logins, name, "sign-in");
  }

  /**
   * Forgets the failed sign-ins of a name.
   *
   * @param name a username or email address
   */
  public static void unlockLogin(@Nullable String name) {
    if (name != null) logins.invalidate(key(name));
  }

  /**
   * @param name a username or email address
   *
   * @return whether password resets are locked for it
   */
  public static boolean isResetPasswordLocked(@Nullable String name) {
    return isLocked(resets, name);
  }

  /**
   * Counts a failed password reset (an unknown reset token).
   *
   * @param name the username or email address of the member
   *
   * @return whether password resets are now locked for it
   */
  public static boolean badResetPassword(@Nullable String name) {
    return fail(resets, name, "password reset");
  }

  /**
   * Forgets the failed password resets of a name.
   *
   * @param name a username or email address
   */
  public static void unlockResetPassword(@Nullable String name) {
    if (name != null) resets.invalidate(key(name));
  }

  private static boolean isLocked(Cache<String, AtomicInteger> cache, @Nullable String name) {
    if (name == null) return false;
    AtomicInteger failures = cache.getIfPresent(key(name));
    // A name locks once its count reaches maxAttempts: with 5, the fifth failure locks it. An
    // expired entry reads as no failures.
    return failures != null && failures.get() >= maxAttempts;
  }

  private static boolean fail(Cache<String, AtomicInteger> cache, @Nullable String name, String what) {
    // A null name is never counted, so it never locks.
    if (name == null) return false;
    String key = key(name);
    // Rewriting the entry restarts its expiry, so a lock lasts from the last failure
    AtomicInteger failures = cache.asMap().compute(key, (k, v) -> {
      // compute runs atomically per key, so concurrent failures for one name all add to a single
      // counter.
      AtomicInteger n = v != null ? v : new AtomicInteger();
      n.incrementAndGet();
      return n;
    });
    boolean locked = failures.get() >= maxAttempts;
    // Only the failure that reaches the limit logs, so later failures on a locked name stay quiet.
    if (locked && failures.get() == maxAttempts) {
      LOGGER.warn("Too many failed attempts: {} locked for {}", what, name);
    }
    return locked;
  }

  private static String key(String name) {
    // Locale.ROOT keeps lower-casing the same whatever the default locale is, so " Bob " and "bob"
    // share one count.
    return name.trim().toLowerCase(Locale.ROOT);
  }

  private static Cache<String, AtomicInteger> newCache(Duration duration) {
    // An entry is dropped once the duration has passed since its last write. The size cap bounds
    // memory, and beyond 100,000 names some entries can be evicted early.
    return Caffeine.newBuilder().expireAfterWrite(duration).maximumSize(100_000).build();
  }
}
