package com.obvavik.base.mfa.core;

import java.time.Duration;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

/**
 * Keeps the state that protects second-factor verification against replay: the challenges
 * already answered and, per authenticator, the last one-time password time step accepted.
 */
public final class ChallengeManager {

  /** How long an answered challenge or an accepted time step is remembered. */
  private static final Duration MEMORY = Duration.ofMinutes(10);

  /**
   * One instance, so all requests in this JVM share the same replay memory.
   */
  private static final ChallengeManager SINGLETON = new ChallengeManager();

  /** Challenge IDs already answered. */
  private final Cache<String, Boolean> answered = Caffeine.newBuilder().expireAfterWrite(MEMORY).build();

  /** Last time step accepted for each authenticator. */
  private final Cache<String, Long> lastSteps = Caffeine.newBuilder().expireAfterWrite(MEMORY).build();

  private ChallengeManager() {
  }

  /**
   * @return the single instance
   */
  public static ChallengeManager singleton() {
    return SINGLETON;
  }

  /**
   * Records a challenge as answered.
   *
   * @param challengeId the challenge ID
   *
   * @return <code>true</code> if it had not been answered before
   */
  public boolean markAnswered(String challengeId) {
    // putIfAbsent is atomic, so of two concurrent successes for one challenge only one gets true.
    return this.answered.asMap().putIfAbsent(challengeId, Boolean.TRUE) == null;
  }

  /**
   * @param challengeId the challenge ID
   *
   * @return <code>true</code> if the challenge was already answered
   */
  public boolean isAnswered(String challengeId) {
    return this.answered.getIfPresent(challengeId) != null;
  }

  /**
   * Accepts a one-time password time step for an authenticator only if it is later than the last
   * one accepted, so that the same code can never be used twice.
   *
   * @param authenticatorId the public ID of the authenticator
   * @param step            the time step of the code
   *
   * @return <code>true</code> if accepted
   */
  public boolean acceptStep(String authenticatorId, long step) {
    boolean[] accepted = new boolean[1];
    // compute is atomic per key, so two concurrent codes of one step cannot both pass. An equal or
    // earlier step keeps the stored value and is refused: with 1000 stored, 1000 and 999 fail and
    // 1001 is stored.
    this.lastSteps.asMap().compute(authenticatorId, (k, last) -> {
      if (last != null && last.longValue() >= step) return last;
      accepted[0] = true;
      return Long.valueOf(step);
    });
    return accepted[0];
  }

  /**
   * Forgets everything, when the application stops.
   */
  public void destroy() {
    this.answered.invalidateAll();
    this.lastSteps.invalidateAll();
  }
}
