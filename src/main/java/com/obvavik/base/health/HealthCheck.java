package com.obvavik.base.health;

import com.obvavik.base.serial.UniversalPrinter;

/**
 * A check of a part of the system: it runs at a level, then tells its status ("ok", "warning",
 * "error", or "unknown" before it ran) and a message.
 */
public abstract class HealthCheck {

  /**
   * These keep the last recorded result. An execute that never calls result leaves the earlier
   * values, or "unknown" and "Not run" before any run.
   */
  private String status = "unknown";

  private String message = "Not run";

  /**
   * @return the ID of the check
   */
  public abstract String id();

  /**
   * Runs the check.
   *
   * @param level how thorough it is
   */
  public abstract void execute(HealthLevel level);

  /**
   * @return "ok", "warning", "error", or "unknown" before the check ran
   */
  public String status() {
    return this.status;
  }

  /**
   * @return the message of the last run, "Not run" before the check ran
   */
  public String message() {
    return this.message;
  }

  /**
   * Records the result of a run.
   *
   * @param status  the status
   * @param message the message
   */
  protected void result(String status, String message) {
    this.status = status;
    this.message = message;
  }

  /**
   * Prints the result of the check.
   *
   * @param out the printer
   */
  public void print(UniversalPrinter out) {
    // Prints the values as they are at the moment of printing, even when the check never ran.
    out.startObject("check");
    out.field("id", id());
    out.field("status", status());
    out.field("message", message());
    out.endObject();
  }
}
