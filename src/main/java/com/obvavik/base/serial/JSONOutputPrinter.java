package com.obvavik.base.serial;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

import org.jspecify.annotations.Nullable;

/**
 * Prints as JSON: an object is a JSON object (a member of its parent named after it, or an item
 * of the enclosing array), a field a member, a collection an array.
 *
 * <p>Output that starts with a collection or a field is wrapped in an object, closed at the end.
 *
 * <p>A field printed first in a collection of an object (as XML prints it on the collection's
 * element) is a member of that object, before the array.
 */
final class JSONOutputPrinter extends OutputPrinter {

  /**
   * ROOT_OBJECT is only the wrapper opened by ensureRoot; endObject never closes it.
   */
  private enum Level { OBJECT, ARRAY, ROOT_OBJECT }

  private final JsonGenerator json;

  private final Deque<Level> levels = new ArrayDeque<>();

  /** The name of the array started in an object and not printed yet, so that fields go before it. */
  private @Nullable String pendingArray = null;

  /**
   * @param out where to print
   */
  JSONOutputPrinter(Writer out) {
    try {
      this.json = new JsonFactory().createGenerator(out);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    // The writer belongs to the caller, so closing the generator must leave it open.
    this.json.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
  }

  @Override
  public OutputType getType() {
    return OutputType.JSON;
  }

  @Override
  public void startObject(String name) {
    try {
      // An object can be the first item of a deferred array, so that array is opened before it.
      openPendingArray();
      // There is no ensureRoot here: output that starts with an object is that object, unwrapped.
      if (this.levels.peek() == Level.ARRAY || this.levels.isEmpty()) {
        this.json.writeStartObject();
      } else {
        this.json.writeObjectFieldStart(name);
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    this.levels.push(Level.OBJECT);
  }

  @Override
  public void endObject() {
    end(Level.OBJECT);
  }

  @Override
  public void startCollection(String name, @Nullable CollectionOption option) {
    try {
      ensureRoot();
      openPendingArray();
      // Inside an array, a collection is an unnamed array; in an object, it is deferred so that
      // fields printed next are members of the object.
      if (this.levels.peek() == Level.ARRAY) {
        this.json.writeStartArray();
      } else {
        this.pendingArray = name;
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    this.levels.push(Level.ARRAY);
  }

  @Override
  public void endCollection() {
    end(Level.ARRAY);
  }

  @Override
  protected void printField(String name, Object value, @Nullable FieldOption option) {
    try {
      ensureRoot();
      // While an array is deferred, the field goes to the object with its name; inside an open
      // array it is a bare item.
      if (this.pendingArray != null || this.levels.peek() != Level.ARRAY) this.json.writeFieldName(name);
      if (value instanceof String s) {
        this.json.writeString(s);
      } else if (value instanceof Boolean b) {
        this.json.writeBoolean(b);
      } else if (value instanceof Integer i) {
        this.json.writeNumber(i);
      } else if (value instanceof Long l) {
        this.json.writeNumber(l);
      } else if (value instanceof String[] values) {
        this.json.writeStartArray();
        for (String v : values) this.json.writeString(v);
        this.json.writeEndArray();
      } else {
        // Other values, such as numbers that are neither Integer nor Long, are written as strings.
        this.json.writeString(value.toString());
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  @Override
  public void flush() {
    try {
      this.json.flush();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * Closes the object that wraps output started with a collection or field, then flushes.
   */
  @Override
  public void close() throws IOException {
    // Only the wrapper object is closed here, and only when it is the one level left.
    if (this.levels.size() == 1 && this.levels.peek() == Level.ROOT_OBJECT) {
      this.levels.pop();
      this.json.writeEndObject();
    }
    this.json.flush();
  }

  private void ensureRoot() throws IOException {
    if (this.levels.isEmpty()) {
      this.json.writeStartObject();
      this.levels.push(Level.ROOT_OBJECT);
    }
  }

  private void openPendingArray() throws IOException {
    if (this.pendingArray != null) {
      this.json.writeArrayFieldStart(this.pendingArray);
      this.pendingArray = null;
    }
  }

  private void end(Level expected) {
    Level level = this.levels.poll();
    // An empty stack, a mismatched end, or endObject on the wrapper all throw.
    if (level != expected) throw new IllegalStateException("No " + expected.name().toLowerCase() + " to end");
    try {
      // A collection ended with no items is opened here first, so it still prints as an empty
      // array.
      openPendingArray();
      if (level == Level.ARRAY) this.json.writeEndArray();
      else this.json.writeEndObject();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

}
