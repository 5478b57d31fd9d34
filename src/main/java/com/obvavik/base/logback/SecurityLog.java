package com.obvavik.base.logback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The security log: changes to accounts, passwords, emails, configuration and deletions.
 *
 * <p>Entries go to the logback logger {@value #LOGGER_NAME}, with the event type in the MDC key
 * {@code security-event}; messages use the slf4j <code>{}</code> placeholders.
 */
public final class SecurityLog {

  /** The name of the logback logger. */
  public static final String LOGGER_NAME = "security";

  private static final Logger LOGGER = LoggerFactory.getLogger(LOGGER_NAME);

  /**
   * The kind of security event.
   */
  public enum EventType {
    /** A change to a member account. */
    ACCOUNT_CHANGE,
    /** A change of configuration. */
    CONFIGURATION_CHANGE,
    /** Something was deleted. */
    DELETION,
    /** An email address was changed. */
    EMAIL_CHANGE,
    /** A password was changed. */
    PASSWORD_CHANGE,
    /** Any other event. */
    OTHER
  }

  private SecurityLog() {
  }

  /**
   * @param type   the event type
   * @param format the message, with <code>{}</code> placeholders
   * @param args   the values of the placeholders
   */
  public static void debug(EventType type, String format, Object... args) {
    // The MDC key holds the event type only for this call and is removed when the try block
    // closes. Later log calls on the same thread do not carry it.
    try (MDC.MDCCloseable c = MDC.putCloseable("security-event", type.name())) {
      // The type is prefixed to the format. Enum names contain no "{}", so the placeholders still
      // line up with args, and slf4j treats a trailing Throwable as the exception.
      LOGGER.debug("[" + type + "] " + format, args);
    }
  }

  /**
   * @param type   the event type
   * @param format the message, with <code>{}</code> placeholders
   * @param args   the values of the placeholders
   */
  public static void info(EventType type, String format, Object... args) {
    try (MDC.MDCCloseable c = MDC.putCloseable("security-event", type.name())) {
      LOGGER.info("[" + type + "] " + format, args);
    }
  }

  /**
   * @param type   the event type
   * @param format the message, with <code>{}</code> placeholders
   * @param args   the values of the placeholders
   */
  public static void warn(EventType type, String format, Object... args) {
    try (MDC.MDCCloseable c = MDC.putCloseable("security-event", type.name())) {
      LOGGER.warn("[" + type + "] " + format, args);
    }
  }

  /**
   * @param type   the event type
   * @param format the message, with <code>{}</code> placeholders
   * @param args   the values of the placeholders
   */
  public static void error(EventType type, String format, Object... args) {
    try (MDC.MDCCloseable c = MDC.putCloseable("security-event", type.name())) {
      LOGGER.error("[" + type + "] " + format, args);
    }
  }

}
