package com.obvavik.common.util;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * ISO 8601 formats of dates and times, in the server's time zone.
 *
 * <p>For example, 10 March 2025 at 14:05:09 in Sydney is "2025-03-10" ({@link #CALENDAR_DATE}),
 * "2025-03-10T14:05:09+11:00" ({@link #DATETIME}) and "14:05:09+11:00" ({@link #TIME}).
 */
public enum ISO8601 {

  /** A calendar date: "yyyy-MM-dd". */
  CALENDAR_DATE("yyyy-MM-dd"),

  /** A date and time with its offset: "yyyy-MM-dd'T'HH:mm:ssXXX". */
  DATETIME("yyyy-MM-dd'T'HH:mm:ssXXX"),

  /** A time with its offset: "HH:mm:ssXXX". */
  TIME("HH:mm:ssXXX");

  /** Date and time without offset, taken in the server's time zone. */
  private static final Pattern LOCAL_DATETIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?");

  /** Date and time with an offset or Z. */
  private static final Pattern OFFSET_DATETIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?(Z|[+-]\\d{2}:?\\d{2})");

  /** Basic calendar date "yyyyMMdd" and extended "yyyy-MM-dd". */
  private static final Pattern DATE = Pattern.compile("\\d{4}-?\\d{2}-?\\d{2}");

  private final DateTimeFormatter formatter;

  ISO8601(String pattern) {
    // The formatters hold no zone; it is attached in format. "XXX" writes a zero offset as "Z", so
    // on a UTC server DATETIME gives "2025-03-10T14:05:09Z".
    this.formatter = DateTimeFormatter.ofPattern(pattern);
  }

  /**
   * @param time milliseconds since the epoch
   * @return the time in this format, in the server's time zone
   */
  public String format(long time) {
    // The result depends on the JVM default time zone at the time of the call.
    return this.formatter.format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()));
  }

  /**
   * Parses a value in exactly this format: for example DATETIME parses "2025-03-10T14:05:09Z" and
   * "2025-03-10T14:05:09+11:00"; CALENDAR_DATE gives midnight and TIME a time on 1 January 1970,
   * in the server's time zone unless an offset is given.
   *
   * @param value the value
   * @return the corresponding date
   * @throws ParseException if the value is not in this format
   */
  public Date parse(String value) throws ParseException {
    try {
      Instant instant = switch (this) {
        case CALENDAR_DATE -> LocalDate.parse(value, this.formatter).atStartOfDay(ZoneId.systemDefault()).toInstant();
        case DATETIME -> OffsetDateTime.parse(value, this.formatter).toInstant();
        // The time is placed on 1 January 1970 with its own offset: "14:05:09+11:00" gives
        // 03:05:09 UTC on that day.
        case TIME -> OffsetTime.parse(value, this.formatter).atDate(LocalDate.EPOCH).toInstant();
      };
      return Date.from(instant);
    } catch (DateTimeParseException ex) {
      // The error index comes from the parser so callers can see where the value failed.
      ParseException pe = new ParseException("Invalid " + name() + " value: " + value, ex.getErrorIndex());
      pe.initCause(ex);
      throw pe;
    }
  }

  /**
   * @param time   milliseconds since the epoch
   * @param format the format to use
   * @return the time in the given format, in the server's time zone
   */
  public static String format(long time, ISO8601 format) {
    return format.format(time);
  }

  /**
   * @return the current date and time in the {@link #DATETIME} format
   */
  public static String now() {
    return DATETIME.format(System.currentTimeMillis());
  }

  /**
   * @return the current date in the {@link #CALENDAR_DATE} format
   */
  public static String today() {
    return CALENDAR_DATE.format(System.currentTimeMillis());
  }

  /**
   * Parses a date or date and time, recognising its form: "2025-03-10" or "20250310" (midnight in
   * the server's time zone), "2025-03-10T14:05", "2025-03-10T14:05:09" or with fractions of a
   * second (server's time zone), each of these followed by "Z", "+11:00" or "+1100".
   *
   * @param value the value to parse
   * @return the corresponding date
   * @throws ParseException if the value has none of these forms or is not a valid date
   */
  public static Date parseAuto(String value) throws ParseException {
    // Spaces around the value are accepted; the patterns then have to match the whole string.
    String v = value.trim();
    try {
      if (OFFSET_DATETIME.matcher(v).matches()) {
        // Offsets written without a colon, such as +1100, are given one
        if (!v.endsWith("Z") && v.charAt(v.length() - 3) != ':') {
          v = v.substring(0, v.length() - 2) + ':' + v.substring(v.length() - 2);
        }
        // The default ISO parser accepts optional seconds and fractions, as the pattern does.
        return Date.from(OffsetDateTime.parse(v).toInstant());
      }
      if (LOCAL_DATETIME.matcher(v).matches()) {
        return Date.from(LocalDateTime.parse(v).atZone(ZoneId.systemDefault()).toInstant());
      }
      if (DATE.matcher(v).matches()) {
        // Eight characters means the basic form; a mixed form such as "2025-0310" matches the
        // pattern but fails here with a ParseException.
        LocalDate date = v.length() == 8 ? LocalDate.parse(v, DateTimeFormatter.BASIC_ISO_DATE) : LocalDate.parse(v);
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
      }
    } catch (DateTimeParseException ex) {
      ParseException pe = new ParseException("Invalid ISO 8601 date: " + value, ex.getErrorIndex());
      pe.initCause(ex);
      throw pe;
    }
    // Reached only when no pattern matches; the error offset is 0.
    throw new ParseException("Unrecognised ISO 8601 date: " + value, 0);
  }

}
