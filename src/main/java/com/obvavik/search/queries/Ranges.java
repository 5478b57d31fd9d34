package com.obvavik.search.queries;

import com.obvavik.common.util.ISO8601;

import java.text.ParseException;

import org.apache.lucene.document.LongPoint;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.catalog.Catalog;

/**
 * Range filters, written "{field}:[{from};{to}]": square brackets include the bounds, curly
 * brackets exclude them, and an empty bound leaves that end open, as in
 * "psmodifieddate:[2024-01-01T00:00:00Z;]". Dates are ISO 8601 and numbers whole for the fields
 * that the catalog lists as such; other fields compare as text.
 */
public final class Ranges {

  private Ranges() {
  }

  /**
   * @param range   the range, "{field}:[{from};{to}]"
   * @param catalog the catalog of the fields
   * @return the query matching the values in that range
   * @throws IllegalArgumentException if the range is malformed or a bound is not of the field's type
   */
  public static Query createRange(String range, Catalog catalog) {
    int colon = range.indexOf(':');
    // With no colon, or a colon at position 0 (no field), the value is left empty, and the check
    // below rejects it. The shortest valid value is "[;]", open at both ends.
    String value = colon < 1 ? "" : range.substring(colon + 1).trim();
    if (value.length() < 3 || "[{".indexOf(value.charAt(0)) < 0 || "]}".indexOf(value.charAt(value.length() - 1)) < 0
        || value.indexOf(';') < 0) {
      throw new IllegalArgumentException("Invalid range " + range + ": use field:[from;to]");
    }
    String field = range.substring(0, colon).trim();
    // The first semicolon splits the bounds; any later one stays in the upper bound.
    int semicolon = value.indexOf(';');
    String from = value.substring(1, semicolon).trim();
    String to = value.substring(semicolon + 1, value.length() - 1).trim();
    // An empty bound becomes null, an open end.
    return toQuery(field, from.isEmpty() ? null : from, to.isEmpty() ? null : to,
        value.charAt(0) == '[', value.charAt(value.length() - 1) == ']', catalog);
  }

  /**
   * @param field         the field
   * @param from          the lower bound, null for none
   * @param to            the upper bound, null for none
   * @param fromInclusive whether the lower bound is included
   * @param toInclusive   whether the upper bound is included
   * @param catalog       the catalog of the fields
   * @return the query matching the values in that range
   * @throws IllegalArgumentException if a bound is not of the field's type
   */
  public static Query toQuery(String field, @Nullable String from, @Nullable String to,
      boolean fromInclusive, boolean toInclusive, Catalog catalog) {
    Catalog.Type type = catalog.getType(field);
    if (type == Catalog.Type.DATE || type == Catalog.Type.NUMBER) {
      long lower = from == null ? Long.MIN_VALUE : toLong(from, type);
      long upper = to == null ? Long.MAX_VALUE : toLong(to, type);
      // Point ranges are always inclusive, so an excluded bound moves by one. {10;20} on a number
      // field searches 11 to 19; on a date field, the bound moves by one millisecond.
      if (from != null && !fromInclusive) lower = lower == Long.MAX_VALUE ? lower : lower + 1;
      if (to != null && !toInclusive) upper = upper == Long.MIN_VALUE ? upper : upper - 1;
      return LongPoint.newRangeQuery(field, lower, upper);
    }
    // Other fields compare as text, byte by byte: [10;20] includes "100" but not "9". A null bound
    // is open.
    return TermRangeQuery.newStringRange(field, from, to, fromInclusive, toInclusive);
  }

  /**
   * @param value a date or a number
   * @param type  the type of the field
   * @return the value as a number (milliseconds for a date)
   * @throws IllegalArgumentException if the value is not of that type
   */
  static long toLong(String value, Catalog.Type type) {
    try {
      // Dates become their getTime() milliseconds. Numbers must be whole, so "1.5" is invalid.
      return type == Catalog.Type.DATE ? ISO8601.parseAuto(value).getTime() : Long.parseLong(value);
    } catch (ParseException | NumberFormatException ex) {
      throw new IllegalArgumentException("Invalid " + type.name().toLowerCase() + " " + value, ex);
    }
  }

}
