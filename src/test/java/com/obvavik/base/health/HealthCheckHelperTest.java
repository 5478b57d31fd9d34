/*
 * Registers two test checks with a HealthCheckHelper and runs them in three ways: all at one
 * level, one by ID, and by an ID that matches none.
 */
package com.obvavik.base.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Health checks are run at the level asked, all of them or one by ID.
 */
final class HealthCheckHelperTest {

  /**
   * A check whose status records the level it last ran at. The one with ID "broken" throws
   * instead, so its status stays "unknown".
   */
  private static final class Check extends HealthCheck {
    private final String id;
    private String status = "unknown";

    Check(String id) {
      this.id = id;
    }

    @Override
    public String id() {
      return this.id;
    }

    @Override
    public void execute(HealthLevel level) {
      if ("broken".equals(this.id)) throw new IllegalStateException("boom");
      this.status = level == HealthLevel.FULL ? "ok-full" : "ok";
    }

    @Override
    public String status() {
      return this.status;
    }
  }

  @Test
  void runsAllOrOne() {
    HealthCheckHelper helper = new HealthCheckHelper();
    helper.register(new Check("a"));
    helper.register(new Check("broken"));
    // Both checks come back in registration order even though the second threw, so its exception
    // neither reaches the caller nor drops it from the result.
    List<HealthCheck> all = helper.execute(HealthLevel.valueOf("FULL"));
    assertEquals(2, all.size());
    assertEquals("ok-full", all.get(0).status());
    assertEquals("unknown", all.get(1).status());
    assertEquals("ok", helper.execute("a", HealthLevel.STANDARD).get(0).status());
    // An unknown ID gives an empty list rather than an exception.
    assertTrue(helper.execute("missing", HealthLevel.BASIC).isEmpty());
  }
}
