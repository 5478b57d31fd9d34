package com.obvavik.base.oauth.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the OAuth authorization codes waiting to be exchanged for tokens. Codes live in memory
 * only and are dropped when the application stops.
 */
public final class CodeManager {

  /**
   * The single instance shares the pending codes across all requests.
   */
  private static final CodeManager SINGLETON = new CodeManager();

  /** Pending codes, by code value: the member ID each was granted for. */
  private final Map<String, Long> codes = new ConcurrentHashMap<>();

  private CodeManager() {
  }

  /**
   * @return the single instance
   */
  public static CodeManager singleton() {
    return SINGLETON;
  }

  /**
   * Drops every pending code, when the application stops.
   */
  public void destroy() {
    // Pending codes cannot be exchanged after this call.
    this.codes.clear();
  }
}
