package com.obvavik.base.logback;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The entries of one ticket (job) in an XML daily log.
 *
 * <p>By default the entries of today; {@link #setDate(String)} picks another day and
 * {@link #setMultipleDays(boolean)} also reads the days before it (up to {@value #MAX_DAYS}), back
 * to the start of the job. Entries are filtered by level (the "types") and by group.
 */
public final class TicketLog {

  /** How many days are read at most with multiple days. */
  private static final int MAX_DAYS = 31;

  private final XLoggerAdaptor logger;

  private final String ticket;

  private final @Nullable Long groupId;

  private final @Nullable String groupName;

  private final Set<String> includes = new HashSet<>();

  private final Set<String> excludes = new HashSet<>();

  /**
   * The default is today as of construction, not as of reading.
   */
  private LocalDate date = LocalDate.now();

  private boolean multipleDays = false;

  /**
   * -1 for page and pagesize means no paging: toXML writes every entry.
   */
  private int page = -1;

  private int pagesize = -1;

  /**
   * @param logger    the log to read
   * @param ticket    the ticket
   * @param groupId   the group whose entries are kept, null for all
   * @param groupName the name of that group
   */
  public TicketLog(XLoggerAdaptor logger, String ticket, @Nullable Long groupId, @Nullable String groupName) {
    this.logger = logger;
    this.ticket = ticket;
    this.groupId = groupId;
    this.groupName = groupName;
  }

  /**
   * @param type a level to leave out, for example "INFO"
   */
  public void addExcludeType(String type) {
    // Levels are upper-cased so "info" matches level="INFO".
    this.excludes.add(type.toUpperCase(Locale.ROOT));
  }

  /**
   * @param type a level to keep; when any is given, only those levels are kept
   */
  public void addIncludeType(String type) {
    this.includes.add(type.toUpperCase(Locale.ROOT));
  }

  /**
   * @param date the day, as yyyy-MM-dd
   *
   * @throws ParseException if the date is not in that form
   */
  public void setDate(String date) throws ParseException {
    try {
      this.date = LocalDate.parse(date);
    } catch (DateTimeParseException ex) {
      throw new ParseException(ex.getMessage(), ex.getErrorIndex());
    }
  }

  /**
   * @param multiple whether to read the days before the date as well
   */
  public void setMultipleDays(boolean multiple) {
    this.multipleDays = multiple;
  }

  /**
   * @param page     the page, from 1
   * @param pagesize the number of entries per page
   */
  public void setPagination(int page, int pagesize) {
    // A page below 1 becomes 1, and a page size of 0 or less becomes 100.
    this.page = Math.max(page, 1);
    this.pagesize = pagesize > 0 ? pagesize : 100;
  }

  /**
   * Writes {@code <ticket-log ticket=".." date=".." total="..">} with the matching entries.
   *
   * @param xml the writer
   *
   * @throws IOException if a log file cannot be read or the writer fails
   */
  public void toXML(XMLWriter xml) throws IOException {
    List<String> entries = entries();
    int from = 0;
    int to = entries.size();
    if (this.page > 0) {
      // A page past the end gives no entries, not an error. With 25 entries, page 3 of size 10
      // covers 20 to 25.
      from = Math.min((this.page - 1) * this.pagesize, entries.size());
      to = Math.min(from + this.pagesize, entries.size());
    }
    xml.openElement("ticket-log", true);
    xml.attribute("ticket", this.ticket);
    xml.attribute("date", this.date.toString());
    if (this.groupName != null) xml.attribute("group", this.groupName);
    // The total counts the entries before paging.
    xml.attribute("total", Integer.toString(entries.size()));
    if (this.page > 0) {
      xml.attribute("page", Integer.toString(this.page));
      xml.attribute("pagesize", Integer.toString(this.pagesize));
    }
    for (String line : entries.subList(from, to)) {
      xml.writeXML(line);
    }
    xml.closeElement();
  }

  /**
   * @return the matching entries, oldest first.
   */
  List<String> entries() throws IOException {
    List<String> result = new ArrayList<>();
    String gid = this.groupId == null ? null : this.groupId.toString();
    // Multiple days reads the date and up to 30 days before it.
    int days = this.multipleDays ? MAX_DAYS : 1;
    for (int d = 0; d < days; d++) {
      List<String> day = new ArrayList<>();
      boolean started = false;
      for (String line : LogEntries.read(this.logger, this.date.minusDays(d))) {
        if (!this.ticket.equals(LogEntries.attribute(line, "ticket"))) continue;
        if (gid != null && !gid.equals(LogEntries.attribute(line, "groupid"))) continue;
        // The start entry is noted before the level filters, so a start entry that is filtered out
        // still ends the search.
        if ("start".equals(LogEntries.attribute(line, "type"))) started = true;
        String level = LogEntries.attribute(line, "level");
        // An entry without a level is dropped only when include types are given.
        if (this.excludes.contains(level)) continue;
        if (!this.includes.isEmpty() && !this.includes.contains(level)) continue;
        day.add(line);
      }
      // Days are read newest first, so each earlier day is put in front to keep the list oldest
      // first.
      result.addAll(0, day);
      // The search stops at the day holding the job's start entry.
      if (started) break;
    }
    return result;
  }

}
