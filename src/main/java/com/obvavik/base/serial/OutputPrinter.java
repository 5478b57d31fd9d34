package com.obvavik.base.serial;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Prints structured output with calls that mean the same in every format: objects (XML elements,
 * JSON objects), collections (XML wrapper elements, JSON arrays) and fields (XML attributes, JSON
 * members).
 *
 * <p>Errors of the underlying writer are thrown as {@link java.io.UncheckedIOException}.
 */
public abstract class OutputPrinter implements Closeable {

  /**
   * How a collection is printed.
   */
  public enum CollectionOption {

    /** Only JSON has the collection: in XML the items go straight into the enclosing element. */
    JSON_ONLY
  }

  /**
   * How a field is printed.
   */
  public enum FieldOption {

    /** In XML, a child element holding the value as text. */
    XML_ELEMENT,

    /** In XML, the value is the text of the enclosing element. */
    XML_TEXT,

    /** In XML, a child element holding the value copied as XML (not escaped). */
    XML_COPY,

    /** Not printed in XML. */
    JSON_ONLY
  }

  /**
   * @return the format printed
   */
  public abstract OutputType getType();

  /**
   * Starts an object.
   *
   * @param name the name of the object (the XML element name)
   */
  public abstract void startObject(String name);

  /**
   * Ends the current object.
   */
  public abstract void endObject();

  /**
   * Starts a collection of objects or values.
   *
   * @param name   the name of the collection
   * @param option how to print it, null for everywhere
   */
  public abstract void startCollection(String name, @Nullable CollectionOption option);

  /**
   * Ends the current collection.
   */
  public abstract void endCollection();

  /**
   * Prints a field of the current object. Every other field method comes here.
   *
   * @param name   the name of the field
   * @param value  the value: a String, Boolean, Number or String[]
   * @param option how to print it, null for the default
   */
  protected abstract void printField(String name, Object value, @Nullable FieldOption option);

  /**
   * Sends what has been printed so far to the underlying writer.
   */
  public abstract void flush();

  /**
   * Flushes; the underlying writer is left open.
   */
  @Override
  public void close() throws IOException {
    // Subclasses may do more on close, as the JSON printer ends its wrapper object.
    flush();
  }

  /**
   * Starts a collection printed in every format.
   *
   * @param name the name of the collection
   */
  public void startCollection(String name) {
    // A null option means the collection is printed in every format.
    startCollection(name, null);
  }

  /**
   * Prints a text field; nothing when the value is null.
   *
   * @param name  the name of the field
   * @param value the value
   */
  public void field(String name, @Nullable String value) {
    // Null prints nothing; an empty string is still printed, unlike with optionalField.
    if (value != null) printField(name, value, null);
  }

  /**
   * Prints a text field; nothing when the value is null.
   *
   * @param name   the name of the field
   * @param value  the value
   * @param option how to print it
   */
  public void field(String name, @Nullable String value, @Nullable FieldOption option) {
    // Same null rule as above; the option only changes how XML prints the field.
    if (value != null) printField(name, value, option);
  }

  /**
   * Prints a field with several values (a JSON array; comma-separated in XML and CSV).
   *
   * @param name   the name of the field
   * @param values the values
   */
  public void field(String name, String[] values) {
    // A copy is passed, so later changes to the caller's array do not reach the printer.
    printField(name, Arrays.copyOf(values, values.length), null);
  }

  /**
   * Prints a field with several values (a JSON array; comma-separated in XML and CSV).
   *
   * @param name   the name of the field
   * @param values the values
   */
  public void field(String name, List<String> values) {
    // Lists become String[], the one multi-value type that printers handle.
    printField(name, values.toArray(new String[0]), null);
  }

  /**
   * @param name  the name of the field
   * @param value the value
   */
  public void field(String name, boolean value) {
    printField(name, value, null);
  }

  /**
   * @param name   the name of the field
   * @param value  the value
   * @param option how to print it
   */
  public void field(String name, boolean value, @Nullable FieldOption option) {
    printField(name, value, option);
  }

  /**
   * @param name  the name of the field
   * @param value the value
   */
  public void field(String name, int value) {
    printField(name, value, null);
  }

  /**
   * @param name   the name of the field
   * @param value  the value
   * @param option how to print it
   */
  public void field(String name, int value, @Nullable FieldOption option) {
    printField(name, value, option);
  }

  /**
   * @param name  the name of the field
   * @param value the value
   */
  public void field(String name, long value) {
    printField(name, value, null);
  }

  /**
   * @param name   the name of the field
   * @param value  the value
   * @param option how to print it
   */
  public void field(String name, long value, @Nullable FieldOption option) {
    printField(name, value, option);
  }

  /**
   * Prints a text field only when the value is neither null nor empty.
   *
   * @param name  the name of the field
   * @param value the value
   */
  public void optionalField(String name, @Nullable String value) {
    // Skips the empty string too, where field prints it.
    if (value != null && !value.isEmpty()) printField(name, value, null);
  }

  /**
   * Turns a field value into text for XML and CSV.
   *
   * @param value the value
   *
   * @return the text
   */
  static String toText(Object value) {
    // {"a", "b"} gives "a,b"; an empty array gives "".
    if (value instanceof String[] values) return String.join(",", values);
    // Boolean, Integer and Long give their usual text, such as "true" or "42".
    return value.toString();
  }

}
