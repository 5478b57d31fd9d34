package com.obvavik.base.mfa.core;

/**
 * The outcome of verifying a response to a second-factor challenge.
 */
public enum ChallengeResult {

  /** The response is correct. */
  SUCCESS("success"),

  /** The response is wrong or malformed. */
  INVALID("invalid"),

  /** The response or challenge was already used. */
  REPLAYED("replayed"),

  /** The authenticator cannot be verified by this server. */
  UNSUPPORTED("unsupported");

  /**
   * Reported to clients, so changing a string changes what clients receive.
   */
  private final String id;

  ChallengeResult(String id) {
    this.id = id;
  }

  /**
   * @return the identifier reported to clients
   */
  public String id() {
    return this.id;
  }
}
