/*
 * Checks ISO 8601 formatting and parsing around one fixed instant, TIME. Formatting uses the local
 * zone, so the formatted strings are matched against patterns that allow Z or a numeric offset,
 * not against exact text.
 */
package com.obvavik.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class ISO8601Test {

  /** 2025-03-10T03:05:09Z */
  private static final long TIME = 1741575909000L;

  @Test
  void formatsAndParsesBack() throws ParseException {
    String datetime = ISO8601.DATETIME.format(TIME);
    assertTrue(datetime.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(Z|[+-]\\d{2}:\\d{2})"), datetime);
    // Parsing the formatted text gives back the same millisecond value.
    assertEquals(TIME, ISO8601.DATETIME.parse(datetime).getTime());
    assertEquals(datetime, ISO8601.format(TIME, ISO8601.DATETIME));
    assertTrue(ISO8601.CALENDAR_DATE.format(TIME).matches("\\d{4}-\\d{2}-\\d{2}"));
    assertTrue(ISO8601.TIME.format(TIME).matches("\\d{2}:\\d{2}:\\d{2}(Z|[+-]\\d{2}:\\d{2})"));
  }

  @Test
  void parseAutoRecognisesItsForms() throws ParseException {
    assertEquals(TIME, ISO8601.parseAuto("2025-03-10T03:05:09Z").getTime());
    // 14:05:09 at +11:00 is 03:05:09Z, the same instant as TIME. The next line writes the offset
    // without a colon.
    assertEquals(TIME, ISO8601.parseAuto("2025-03-10T14:05:09+11:00").getTime());
    assertEquals(TIME, ISO8601.parseAuto("2025-03-10T14:05:09+1100").getTime());
    // A date-only form parses to midnight in the system default zone, so the expected value is
    // computed the same way.
    long midnight = LocalDate.of(2025, 3, 10).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    assertEquals(midnight, ISO8601.parseAuto("2025-03-10").getTime());
    assertEquals(midnight, ISO8601.parseAuto("20250310").getTime());
  }

  @Test
  void rejectsOtherForms() {
    assertThrows(ParseException.class, () -> ISO8601.parseAuto("10/03/2025"));
    // Month 13 and day 40 are rejected rather than rolled over.
    assertThrows(ParseException.class, () -> ISO8601.parseAuto("2025-13-40"));
    // DATETIME needs a time part.
    assertThrows(ParseException.class, () -> ISO8601.DATETIME.parse("2025-03-10"));
  }

}
