package com.obvavik.base.logback;

import com.obvavik.common.xml.XMLUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Writes {@link XLoggable} messages to an XML daily log, one entry per line.
 *
 * <p>Entries go to the logback logger {@code xlog.<name>}; the configuration loaded by
 * {@link XLogConfigurator} sends them to {@code <logs>/<name>/<name>.xlog}, rolled over daily to
 * {@code <name>-yyyy-MM-dd.xlog}. An entry looks like:
 * <pre>{@code <entry level="INFO" datetime="2026-12-12T10:00:00.000Z" ticket="..." user="..."
 *   type="start" title="..." groupid="12">...body...</entry>}</pre>
 */
public class XLoggerAdaptor {

  /** The MDC key naming the log folder and file. */
  static final String MDC_LOG = "xlog";

  /** The MDC key holding the escaped attributes of the entry. */
  static final String MDC_ATTRIBUTES = "xattrs";

  private final String name;

  private final Logger logger;

  /**
   * Creates a logger for the daily log with this name.
   *
   * @param name the name of the log, for example "Publish"
   */
  protected XLoggerAdaptor(String name) {
    this.name = name;
    // The "xlog." prefix lets the configuration route and set levels per log.
    this.logger = LoggerFactory.getLogger("xlog." + name);
  }

  /**
   * @return the name of this log.
   */
  public String getName() {
    return this.name;
  }

  /**
   * @return the folder and file name of this log: its name in lower case.
   */
  public String getFileName() {
    // "Publish" gives the folder and file "publish/publish.xlog".
    return this.name.toLowerCase(Locale.ROOT);
  }

  /**
   * @param msg the message to write at DEBUG level
   */
  public void debug(XLoggable msg) {
    // The level is checked first, since write serializes the whole message.
    if (this.logger.isDebugEnabled()) write("DEBUG", msg);
  }

  /**
   * @param msg the message to write at INFO level
   */
  public void info(XLoggable msg) {
    if (this.logger.isInfoEnabled()) write("INFO", msg);
  }

  /**
   * @param msg the message to write at WARN level
   */
  public void warn(XLoggable msg) {
    if (this.logger.isWarnEnabled()) write("WARN", msg);
  }

  /**
   * @param msg the message to write at ERROR level
   */
  public void error(XLoggable msg) {
    if (this.logger.isErrorEnabled()) write("ERROR", msg);
  }

  /**
   * Returns the files that may hold the entries of a day: the rolled file of that day and, for
   * today or a day not rolled yet, the active file.
   *
   * @param date the day
   *
   * @return the existing files, oldest first
   */
  public List<Path> getLogFiles(LocalDate date) {
    Path dir = XLogConfigurator.getLogsDirectory().resolve(getFileName());
    List<Path> files = new ArrayList<>();
    // The rolled file is, for example, "publish-2026-12-12.xlog". The active file is added after
    // it, so files come oldest first.
    Path rolled = dir.resolve(getFileName() + "-" + date + ".xlog");
    if (rolled.toFile().isFile()) files.add(rolled);
    Path active = dir.resolve(getFileName() + ".xlog");
    if (active.toFile().isFile()) files.add(active);
    return files;
  }

  private void write(String level, XLoggable msg) {
    StringBuilder body = new StringBuilder();
    try {
      msg.toXMLLog(body);
    } catch (IOException ex) {
      // If the body cannot be written, the escaped toString is used so the entry is still logged.
      body.append(XMLUtils.escapeText(String.valueOf(msg)));
    }
    StringBuilder atts = new StringBuilder();
    attribute(atts, "ticket", msg.getTicket());
    attribute(atts, "user", msg.getUser());
    // Types are written as "start" and "end", which TicketLog compares against.
    attribute(atts, "type", msg.getType() == null ? null : msg.getType().name().toLowerCase(Locale.ROOT));
    attribute(atts, "title", msg.getTitle());
    Long group = msg.getGroupID();
    attribute(atts, "groupid", group == null ? null : group.toString());
    // Line breaks become spaces so each entry stays on one line. LogEntries reads the files line
    // by line.
    String line = body.toString().replace('\n', ' ').replace('\r', ' ');
    // The appender pattern takes the folder and attributes from these MDC keys; both are removed
    // after the call.
    try (MDC.MDCCloseable a = MDC.putCloseable(MDC_LOG, getFileName());
         MDC.MDCCloseable b = MDC.putCloseable(MDC_ATTRIBUTES, atts.toString())) {
      // Any level other than DEBUG, WARN or ERROR is logged as INFO.
      switch (level) {
        case "DEBUG" -> this.logger.debug(line);
        case "WARN" -> this.logger.warn(line);
        case "ERROR" -> this.logger.error(line);
        default -> this.logger.info(line);
      }
    }
  }

  private static void attribute(StringBuilder atts, String name, @Nullable String value) {
    // Null values are omitted, so LogEntries.attribute returns null for them.
    if (value == null) return;
    // Values lose their line breaks before escaping, for the same one-line rule.
    atts.append(' ').append(name).append("=\"").append(XMLUtils.escapeAttValue(value.replace('\n', ' '))).append('"');
  }

}
