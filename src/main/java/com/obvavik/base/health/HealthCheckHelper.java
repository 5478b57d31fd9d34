package com.obvavik.base.health;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the health checks registered with it.
 */
public final class HealthCheckHelper {

  private static final Logger LOGGER = LoggerFactory.getLogger(HealthCheckHelper.class);

  private final Map<String, HealthCheck> checks = new LinkedHashMap<>();

  /**
   * @param check a check to run (replaces one with the same ID)
   */
  public void register(HealthCheck check) {
    this.checks.put(check.id(), check);
  }

  /**
   * Runs every check registered.
   *
   * @param level how thorough the checks are
   * @return the checks, run
   */
  public List<HealthCheck> execute(HealthLevel level) {
    List<HealthCheck> done = new ArrayList<>();
    for (HealthCheck check : this.checks.values()) done.add(run(check, level));
    return done;
  }

  /**
   * Runs one check.
   *
   * @param id    the ID of a check registered
   * @param level how thorough the check is
   * @return the check, run; empty if no check has this ID
   */
  public List<HealthCheck> execute(String id, HealthLevel level) {
    HealthCheck check = this.checks.get(id);
    return check == null ? List.of() : List.of(run(check, level));
  }

  private static HealthCheck run(HealthCheck check, HealthLevel level) {
    try {
      check.execute(level);
    } catch (RuntimeException ex) {
      LOGGER.error("Health check {} failed", check.id(), ex);
      check.result("error", "The check failed: " + ex);
    }
    return check;
  }
}
