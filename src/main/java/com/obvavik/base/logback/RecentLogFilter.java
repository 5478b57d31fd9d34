package com.obvavik.base.logback;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * A logback filter that lets every event through and keeps the most recent warnings and errors in
 * memory, for {@link RecentLogs}.
 *
 * <p>Declared on an appender of the logging configuration.
 */
public final class RecentLogFilter extends Filter<ILoggingEvent> {

  /** How many events are kept. */
  private static final int MAX_EVENTS = 200;

  /**
   * This deque is shared by every filter instance and appender. All access is synchronized on it.
   */
  private static final Deque<RecentEvent> RECENT = new ArrayDeque<>();

  /**
   * An event kept in memory.
   *
   * @param time      when it was logged
   * @param level     its level
   * @param logger    the logger name
   * @param thread    the thread name
   * @param message   the formatted message
   * @param exception the exception class and message, or null
   */
  record RecentEvent(long time, String level, String logger, String thread, String message,
      @org.jspecify.annotations.Nullable String exception) {
  }

  @Override
  public FilterReply decide(ILoggingEvent event) {
    // Only WARN and ERROR are kept.
    if (event.getLevel().isGreaterOrEqual(Level.WARN)) {
      IThrowableProxy t = event.getThrowableProxy();
      RecentEvent recent = new RecentEvent(event.getTimeStamp(), event.getLevel().toString(),
          event.getLoggerName(), event.getThreadName(), event.getFormattedMessage(),
          t == null ? null : t.getClassName() + ": " + t.getMessage());
      synchronized (RECENT) {
        // The newest event goes at the head; past 200 the oldest are dropped.
        RECENT.addFirst(recent);
        while (RECENT.size() > MAX_EVENTS) RECENT.removeLast();
      }
    }
    // NEUTRAL means this filter never changes what the appender writes.
    return FilterReply.NEUTRAL;
  }

  /**
   * Forgets the events kept so far.
   */
  public static void clearRecent() {
    synchronized (RECENT) {
      RECENT.clear();
    }
  }

  /**
   * @return the events kept, most recent first.
   */
  static List<RecentEvent> recent() {
    synchronized (RECENT) {
      // The copy lets callers iterate without holding the lock.
      return new ArrayList<>(RECENT);
    }
  }

}
