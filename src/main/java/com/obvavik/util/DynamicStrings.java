package com.obvavik.util;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * A class to process dynamic strings.
 */
public final class DynamicStrings {

  private DynamicStrings() {}

  /**
   * Replace any dynamic parts in the source string with the values:
   *
   * <ul>
   *   <li>Starting at 0
   *   <li>{$name} indicate the value of the named parameter
   *   <li>{N}, {NNN}, ... indicate the autonumber
   *   <li>{P200}, {P1000}, ... indicate the parent directory number
   *   <li>{Q200}, {Q1000}, ... indicate the queue name (parent)
   *   <li>{Y}, {YYYY}, ... indicate the year
   *   <li>{M}, {MM}, ... indicate the month
   *   <li>{D}, ... indicate the day of the month
   *   <li>{W}, ... indicate the week of the year
   *   <li>{K}, {KK}, ... indicate the autonumber in thousands
   * </ul>
   *
   * You can use any character you want to separate the parameters.
   *
   * @param src        the source string.
   * @param parameters the values of the named parameters.
   * @param number     the auto-number.
   * @param date       the date to use (for example for year/month/day)
   *
   * @return the processed string.
   */
  public static String process(String src, Map<String, String> parameters, int number, Date date) throws ParseException {
    // A syntax error is thrown before any value is substituted.
    DynamicString ds = DynamicString.parse(src, null, false);
    return ds.process(parameters, number, date);
  }

  /**
   * Replace any dynamic parts in the source string with the values:
   *
   * <ul>
   *   <li>Starting at 0
   *   <li>{NNN}, ... indicate the autonumber
   *   <li>{K}, ..., {KKK}, ... indicate the autonumber in thousands
   *   <li>{PP100}, {PP1000}, ... indicate the parent directory number
   *   <li>{QQQ100},, ... indicate the queue name (parent group)
   * </ul>
   * <p>
   * Units/patterns that are not yet supported are replaced by a % so we can do a like search
   *
   * You can use any character you want to separate the parameters.
   *
   * <p><b>Notes</b>:
   * <ul>
   *   <li>we don't support parameters
   *   <li>this style relies on the file name number of digits
   * </ul>
   *
   * @param src        the source string.
   * @param number     the auto-number.
   * @param transform the transforms (see {@link FilenameTransform})
   * @param path if the transforms are applicable to paths
   *
   * @return the processed string.
   */
  public static String toSQLLike(String src, int number, @Nullable String transform, boolean path) throws ParseException {
    boolean hasTrim = transform != null && transform.contains("trim");
    // trim is taken out of the list and applied to the source first; with "lowercase,trim" this
    // leaves "lowercase".
    String tf = hasTrim ? transform.replaceFirst("(,trim)|(trim,)|(^trim$)", "") : transform;
    if (path) {
      StringBuilder transformed = new StringBuilder();
      // Lookarounds split around each slash while keeping it; for example "a//b" gives "a", "/",
      // "/", "b".
      String[] elements = src.split("((?<=/)|(?=/))");
      boolean ignoreNextIfSlash = false;
      for (String element : elements) {
        // Do not append anything if previous element was a trimmed slash
        if ("/".equals(element)) {
          // End any array of elements split by many '/'
          if (!ignoreNextIfSlash) {
            transformed.append('/');
          }
          ignoreNextIfSlash = true;
        } else {
          String source = hasTrim ? FilenameTransform.transformPath(element, "trim") : element;
          DynamicString ds = DynamicString.parse(source, tf, path);
          transformed.append(ds.toSQLLike(number));
          ignoreNextIfSlash = false;
        }
      }
      return transformed.toString();
    } else {
      String source = hasTrim ? FilenameTransform.transformPath(src, "trim") : src;
      DynamicString ds = DynamicString.parse(source, tf, path);
      return ds.toSQLLike(number);
    }
  }

  public static String explain(String src) throws ParseException {
    DynamicString ds = DynamicString.parse(src, null, false);
    return ds.explain();
  }

  /**
   * A class that represents a dynamic string.
   */
  private static final class DynamicString {
    private final @Nullable String transform;
    private final boolean path;
    private final List<Part> parts;
    private DynamicString(List<Part> parts, @Nullable String transform, boolean path) {
      this.parts = parts;
      this.transform = transform;
      this.path = path;
    }

    /**
     * Parses the src string into a dynamic string if it contains dynamic references to
     * parameters, numbers.
     *
     * @param src the src text with or without dynamic references.
     *
     * @return the dynamic string instance.
     */
    public static DynamicString parse(String src, @Nullable String transform, boolean path) throws ParseException {
      List<Part> parts = new ArrayList<>();
      // The group cannot be empty, so "{}" is not matched and stays static text.
      Pattern p = Pattern.compile("\\{([^}]+)}");
      Matcher m = p.matcher(src);
      int end = 0;
      while (m.find(end)) {
        if (m.start() > end) {
          parts.add(new StaticPart(src.substring(end, m.start())));
        }
        try {
          String dynamic = m.group(1);
          if (dynamic.charAt(0) == '$') {
            parts.add(ParameterPart.parse(dynamic));
          } else {
            parts.add(NumberPart.parse(dynamic));
          }
        } catch (ParseException ex) {
          // The offset is moved from within the braces to within src: brace start plus one plus
          // the inner offset.
          throw new ParseException(ex.getMessage(), m.start()+1+ex.getErrorOffset());
        }
        end = m.end();
      }
      // An empty src gives no parts and produces an empty string.
      if (end < src.length()) {
        parts.add(new StaticPart(src.substring(end)));
      }
      return new DynamicString(parts, transform, path);
    }

    public String process(Map<String, String> parameters, int number, Date date) {
      StringBuilder out = new StringBuilder();
      for (Part p : this.parts) {
        p.write(out, parameters, number, date);
      }
      return out.toString();
    }

    public String toSQLLike(int number) {
      StringBuilder out = new StringBuilder();
      for (Part p : this.parts) {
        p.sqlLike(out, number, this.transform, this.path);
      }
      return out.toString();
    }

    public String explain() {
      StringBuilder out = new StringBuilder();
      for (int i = 0; i < this.parts.size(); i++) {
        if (i > 0)
          out.append(" + ");
        this.parts.get(i).explain(out);
      }
      return out.toString();
    }

    @Override
    public String toString() {
      StringBuilder out = new StringBuilder();
      for (Part p : this.parts) {
        out.append(p.toString());
      }
      return out.toString();
    }
  }

  /**
   * A part of a dynamic string.
   */
  private interface Part {

    /**
     * Write the part to the string builder.
     *
     * @param out        the string builder.
     * @param parameters the parameters.
     * @param number     the auto-number.
     * @param date       the date to use.
     */
    void write(StringBuilder out, Map<String, String> parameters, int number, Date date);

    /**
     * Explain what this part means
     * @param out The string builder
     */
    void explain(StringBuilder out);

    void sqlLike(StringBuilder out, int number, @Nullable String transform, boolean path);

  }

  /**
   * A static part of a dynamic string.
   */
  private static class StaticPart implements Part {

    private final String s;

    public StaticPart(String s) {
      this.s = s;
    }

    @Override
    public void write(StringBuilder out, Map<String, String> parameters, int number, Date date) {
      out.append(this.s);
    }

    @Override
    public void explain(StringBuilder out) {
      out.append('"').append(this.s).append('"');
    }

    @Override
    public void sqlLike(StringBuilder out, int number, @Nullable String transform, boolean path) {
      if (transform != null && path)
        out.append(FilenameTransform.transformPath(this.s, transform));
      else if (transform != null)
        out.append(FilenameTransform.transform(this.s, transform));
      else
        out.append(this.s);
    }

    @Override
    public String toString() {
      return this.s;
    }
  }

  /**
   * A parameter part of a dynamic string.
   */
  private static class ParameterPart implements Part {

    private final String name;

    private ParameterPart(String name) {
      this.name = name;
    }

    @Override
    public void write(StringBuilder out, Map<String, String> parameters, int number, Date date) {
      // A missing parameter writes nothing rather than failing.
      String value = parameters.get(this.name);
      if (value != null) {
        out.append(value);
      }
    }

    @Override
    public void sqlLike(StringBuilder out, int number, @Nullable String transform, boolean path) {
      // Parameters are not known here, so a SQL LIKE wildcard takes their place.
      out.append('%');
    }

    public static ParameterPart parse(String part) throws ParseException {
      if (part.length() < 2)
        throw new ParseException("Invalid dynamic parameter {" + part + "}", 0);
      return new ParameterPart(part.substring(1));
    }

    @Override
    public void explain(StringBuilder out) {
      out.append("[valueof=").append(this.name).append("]");
    }

    @Override
    public String toString() {
      return "{$" + this.name + "}";
    }
  }

  /**
   * A number part of a dynamic string.
   */
  private static class NumberPart implements Part {

    private final char symbol;
    private final int digits;
    private final boolean overflow;
    private final int argument;

    public NumberPart(char symbol, int digits, boolean overflow, int argument) {
      this.symbol = symbol;
      this.digits = digits;
      this.overflow = overflow;
      this.argument = argument;
    }

    @Override
    public void write(StringBuilder out, Map<String, String> parameters, int number, Date date) {
      int value = getValue(number, date);
      String format = format(value);
      out.append(format);
    }

    @Override
    public void sqlLike(StringBuilder out, int number, @Nullable String transform, boolean path) {
      // Date symbols have no value in this context, so they become wildcards.
      if (this.symbol == 'N' || this.symbol == 'P' || this.symbol == 'Q' || this.symbol == 'K') {
        // only these patterns support SQL like
        out.append(format(getValue(number, null)));
      } else {
        out.append('%');
      }
    }

    public int getValue(int number, @Nullable Date date) {
      return switch (this.symbol) {
        case 'N' -> number;
        // argument is at least 1 for P and Q, so the division cannot divide by zero; for example
        // 2345 / 1000 is 2.
        case 'P' -> number / this.argument;
        // Q is one-based: 2345 with argument 1000 gives 3.
        case 'Q' -> number / this.argument + 1;
        case 'K' -> number / 1000;
        default -> {
          if (date == null)
            yield 0;
          // The date is read in the system default zone and week rules, so results depend on host
          // settings.
          LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
          yield switch (this.symbol) {
            case 'D' -> localDate.getDayOfMonth();
            case 'W' -> localDate.get(WeekFields.of(Locale.getDefault()).weekOfWeekBasedYear());
            case 'M' -> localDate.getMonthValue();
            case 'Y' -> localDate.getYear();
            default -> 0;
          };
        }
      };
    }

    public String format(int value) {
      String s = Integer.toString(value);
      // For example digits 3 gives 7 as "007"; without overflow, 12345 keeps its last three
      // digits, "345".
      if (this.digits > 1) {
        int diff = this.digits - s.length();
        if (diff > 0) {
          s = "0".repeat(diff) + s;
        } else if (diff < 0 && !this.overflow) {
          s = s.substring(s.length() - this.digits);
        }
      }
      return s;
    }

    @Override
    public void explain(StringBuilder out) {
      out.append('[');
      switch (this.symbol) {
        case 'D' -> out.append("day of year");
        case 'W' -> out.append("week of year");
        case 'M' -> out.append("month");
        case 'Y' -> out.append("year");
        case 'N' -> out.append("autonumber");
        case 'P' -> out.append("autonumber div ").append(this.argument);
        case 'Q' -> out.append("autonumber div ").append(this.argument).append(" + 1");
        case 'K' -> out.append("autonumber div 1000");
      }
      if (this.digits > 1) {
        out.append(this.overflow ? ", min " : ", last ");
        out.append(this.digits).append(" digits");
      }
      out.append(']');
    }

    @Override
    public String toString() {
      StringBuilder out = new StringBuilder();
      out.append('{');
      for (int i = 0; i < this.digits - 1; i++) {
        out.append(this.overflow ? '0' : this.symbol);
      }
      out.append(this.symbol);
      if (this.argument > 0) {
        out.append(this.argument);
      }
      out.append('}');
      return out.toString();
    }

    /**
     * Only the first letter counts as the symbol, so "NK" is read as N with two digits; the
     * letters are not checked to be the same.
     */
    public static NumberPart parse(String part) throws ParseException {
      Pattern p = Pattern.compile("(0*)([NPQKYMDW]+)(\\d*)");
      Matcher m = p.matcher(part);
      boolean matches = m.matches();
      if (matches) {
        char symbol = m.group(2).charAt(0);
        int digits = m.group(1).length() + m.group(2).length();
        // Leading zeros mean a minimum width with no truncation; repeated letters mean a fixed
        // width that keeps the last digits.
        boolean overflow = digits <= 1 || !m.group(1).isEmpty();
        // A very long argument makes parseInt throw NumberFormatException, which is not a
        // ParseException.
        int arg = !m.group(3).isEmpty() ? Integer.parseInt(m.group(3)) : 0;
        if (symbol == 'P' || symbol == 'Q') {
          arg = Math.max(arg, 1);
        }
        return new NumberPart(symbol, digits, overflow, arg);
      }
      throw new ParseException("Not a valid dynamic element", 0);
    }

  }

}
