package com.obvavik.base.logback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Reads the entries of the XML daily logs written by {@link XLoggerAdaptor}.
 */
final class LogEntries {

  /**
   * Only lower-case names with double-quoted values match; values come back still escaped.
   */
  private static final Pattern ATTRIBUTE = Pattern.compile("\\s([a-z]+)=\"([^\"]*)\"");

  private LogEntries() {
  }

  /**
   * Returns the entry lines of a day, in the order they were written.
   *
   * @param logger the log
   * @param date   the day
   *
   * @return the lines of that day
   *
   * @throws IOException if a file cannot be read
   */
  static List<String> read(XLoggerAdaptor logger, LocalDate date) throws IOException {
    // This matches the day part of the timestamp: datetime="2026-12-12 matches
    // datetime="2026-12-12T10:00:00.000Z".
    String prefix = "datetime=\"" + date;
    List<String> lines = new ArrayList<>();
    for (Path file : logger.getLogFiles(date)) {
      for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
        // The active file may hold other days, so the date test keeps only the requested one.
        // Lines not starting with <entry are skipped.
        if (line.startsWith("<entry") && line.contains(prefix)) lines.add(line);
      }
    }
    return lines;
  }

  /**
   * @param line an entry line
   * @param name the attribute name
   *
   * @return the (escaped) value of the attribute on the entry element, or null.
   */
  static @Nullable String attribute(String line, String name) {
    // Only the start tag is searched, so text in the body that looks like an attribute is not
    // matched.
    int end = line.indexOf('>');
    Matcher m = ATTRIBUTE.matcher(end < 0 ? line : line.substring(0, end));
    while (m.find()) {
      // The first attribute with that name wins.
      if (m.group(1).equals(name)) return m.group(2);
    }
    return null;
  }

}
