package com.obvavik.base.logback;

import java.io.IOException;
import java.time.Instant;
import java.util.List;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The recent warnings and errors kept by {@link RecentLogFilter}, as XML.
 */
public final class RecentLogs implements XMLWritable {

  private final List<RecentLogFilter.RecentEvent> events;

  private RecentLogs(List<RecentLogFilter.RecentEvent> events) {
    // This is a snapshot from newInstance; later events are not seen.
    this.events = events;
  }

  /**
   * @return the recent events at this moment.
   */
  public static RecentLogs newInstance() {
    return new RecentLogs(RecentLogFilter.recent());
  }

  /**
   * @param time a time in milliseconds
   *
   * @return the errors logged after that time, oldest first, one line each.
   */
  public List<String> errorsSince(long time) {
    List<String> lines = new java.util.ArrayList<>();
    // Events are stored newest first, so reversing gives oldest first.
    for (RecentLogFilter.RecentEvent e : this.events.reversed()) {
      // Times strictly after the given time are kept, and warnings are skipped. A line reads like
      // "2026-12-12T10:00:00Z [main] app.Foo - failed (java.io.IOException: denied)".
      if (e.time() > time && "ERROR".equals(e.level())) {
        lines.add(Instant.ofEpochMilli(e.time()) + " [" + e.thread() + "] " + e.logger() + " - " + e.message()
            + (e.exception() == null ? "" : " (" + e.exception() + ")"));
      }
    }
    return lines;
  }

  /**
   * Writes {@code <recent-log>} with one {@code <entry>} per event, most recent first.
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("recent-log", true);
    for (RecentLogFilter.RecentEvent e : this.events) {
      xml.openElement("entry");
      xml.attribute("datetime", Instant.ofEpochMilli(e.time()).toString());
      xml.attribute("level", e.level());
      xml.attribute("logger", e.logger());
      xml.attribute("thread", e.thread());
      xml.element("message", e.message());
      if (e.exception() != null) xml.element("exception", e.exception());
      xml.closeElement();
    }
    xml.closeElement();
  }

}
