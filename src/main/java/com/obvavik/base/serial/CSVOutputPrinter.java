package com.obvavik.base.serial;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.jspecify.annotations.Nullable;

/**
 * Prints as CSV: every object named as the row (see {@link #setRows(String, Map)}) is a row, and
 * the fields inside it fill the columns named by their dotted path from the row ("member.email"
 * for the field email of the object member). Everything outside rows is left out.
 */
final class CSVOutputPrinter extends OutputPrinter {

  /**
   * Local time with no zone or offset, so a cell reads as the server's wall-clock time.
   */
  private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  private final Writer out;

  private @Nullable CSVPrinter csv;

  private String rowName = "";

  private Map<String, String> columns = new LinkedHashMap<>();

  private final Set<String> dateTimeFields = new HashSet<>();

  /** Names of the objects and collections open, from the outermost. */
  private final Deque<String> path = new ArrayDeque<>();

  /** Depth of the current row in the path, -1 outside rows. */
  private int rowDepth = -1;

  private final Map<String, String> row = new HashMap<>();

  /**
   * @param out where to print
   */
  CSVOutputPrinter(Writer out) {
    this.out = out;
  }

  /**
   * @param rowName the name of the objects printed as rows
   * @param columns the header of each column by the dotted path of its field
   */
  void setRows(String rowName, Map<String, String> columns) {
    this.rowName = rowName;
    this.columns = new LinkedHashMap<>(columns);
  }

  /**
   * @param fields the dotted paths of the fields holding ISO 8601 date-times, printed in the local
   *               time as "yyyy-MM-dd HH:mm:ss"
   */
  void setDateTimeFields(Collection<String> fields) {
    this.dateTimeFields.addAll(fields);
  }

  @Override
  public OutputType getType() {
    return OutputType.CSV;
  }

  @Override
  public void startObject(String name) {
    this.path.addLast(name);
    // Only the first object of that name starts a row; an object of the same name nested inside a
    // row stays part of that row.
    if (this.rowDepth < 0 && name.equals(this.rowName)) {
      // Depth is taken after the push, so it is the row object's own level: for the path
      // "members", "member" it is 2.
      this.rowDepth = this.path.size();
      this.row.clear();
    }
  }

  @Override
  public void endObject() {
    // Checked before the pop: the size equals the row depth only when the row object itself ends,
    // not a nested one.
    if (this.path.size() == this.rowDepth) {
      printRow();
      this.rowDepth = -1;
    }
    this.path.pollLast();
  }

  @Override
  public void startCollection(String name, @Nullable CollectionOption option) {
    this.path.addLast(name);
  }

  @Override
  public void endCollection() {
    this.path.pollLast();
  }

  @Override
  protected void printField(String name, Object value, @Nullable FieldOption option) {
    // Fields outside any row are dropped.
    if (this.rowDepth < 0) return;
    StringBuilder key = new StringBuilder();
    int depth = 0;
    for (String p : this.path) {
      depth++;
      // Only the names below the row make the key: with the path "members", "member", "group" and
      // row depth 2, the field "name" gives "group.name".
      if (depth > this.rowDepth) key.append(p).append('.');
    }
    key.append(name);
    String column = key.toString();
    // Fields with no column are dropped; a later field with the same key replaces the earlier one.
    if (!this.columns.containsKey(column)) return;
    String text = toText(value);
    // Applied to the text, so a value that does not parse as an offset date-time is kept as it is.
    if (this.dateTimeFields.contains(column)) text = toLocalDateTime(text);
    this.row.put(column, text);
  }

  @Override
  public void flush() {
    try {
      // Prints the header even when no row was printed, so empty output still has its column line.
      header();
      this.out.flush();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  private void printRow() {
    try {
      CSVPrinter printer = header();
      List<String> values = new ArrayList<>();
      for (String column : this.columns.keySet()) {
        // Fields missing from the row give empty cells; cells follow the order of the columns map.
        values.add(this.row.getOrDefault(column, ""));
      }
      printer.printRecord(values);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  private CSVPrinter header() throws IOException {
    CSVPrinter printer = this.csv;
    // The header is printed once, from the columns at that time; setRows after the first row or
    // flush changes the cells but not the header.
    if (printer == null) {
      printer = new CSVPrinter(this.out, CSVFormat.DEFAULT);
      printer.printRecord(this.columns.values());
      this.csv = printer;
    }
    return printer;
  }

  private static String toLocalDateTime(String iso) {
    try {
      return OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(DATE_TIME);
    } catch (DateTimeParseException ex) {
      return iso;
    }
  }

}
