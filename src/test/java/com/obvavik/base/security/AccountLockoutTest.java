/*
 * Drives AccountLockout's static counters through configure, the bad-attempt calls, the lock
 * checks and unlocking. Login failures and password-reset failures are counted apart. Each lock
 * ends on its own once the configured duration passes. configure changes state shared by every
 * test, so reset() sets it back to 5 failures and 30 minutes after each one.
 */
package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Accounts locked after repeated failures.
 */
class AccountLockoutTest {

  @AfterEach
  void reset() {
    AccountLockout.configure(5, Duration.ofMinutes(30));
  }

  @Test
  void lockedAfterRepeatedFailedLogins() {
    AccountLockout.configure(3, Duration.ofMinutes(5));
    // "Jo", "jo" and "JO " all count toward one key, so case and surrounding spaces are ignored.
    // The third failure reaches the limit of 3, and badLogin returns true.
    assertFalse(AccountLockout.badLogin("Jo"));
    assertFalse(AccountLockout.badLogin("jo"));
    assertFalse(AccountLockout.isLoginLocked("jo"));
    assertTrue(AccountLockout.badLogin("JO "));
    assertTrue(AccountLockout.isLoginLocked("jo"));
    assertFalse(AccountLockout.isLoginLocked("other"));
    // resets are counted apart
    assertFalse(AccountLockout.isResetPasswordLocked("jo"));
    // Unlocking with a different case clears the same lock.
    AccountLockout.unlockLogin("Jo");
    assertFalse(AccountLockout.isLoginLocked("jo"));
  }

  @Test
  void lockedResetPasswords() {
    AccountLockout.configure(2, Duration.ofMinutes(5));
    // With a limit of 2, the first failure returns false and the second locks.
    AccountLockout.badResetPassword("jo@example.com");
    assertTrue(AccountLockout.badResetPassword("jo@example.com"));
    assertTrue(AccountLockout.isResetPasswordLocked("jo@example.com"));
    assertFalse(AccountLockout.isLoginLocked("jo@example.com"));
    AccountLockout.unlockResetPassword("jo@example.com");
    assertFalse(AccountLockout.isResetPasswordLocked("jo@example.com"));
    // A null key reports unlocked instead of throwing.
    assertFalse(AccountLockout.isResetPasswordLocked(null));
  }

  @Test
  void lockExpires() throws InterruptedException {
    AccountLockout.configure(1, Duration.ofMillis(200));
    assertTrue(AccountLockout.badLogin("jo"));
    assertTrue(AccountLockout.isLoginLocked("jo"));
    // Waits twice the 200 ms lock time, so the lock has surely lapsed.
    Thread.sleep(400);
    assertFalse(AccountLockout.isLoginLocked("jo"));
  }
}
