package com.obvavik.base.serial;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Prints as XML: an object is an element, a field an attribute, a collection a wrapper element
 * (none for {@link OutputPrinter.CollectionOption#JSON_ONLY}).
 *
 * <p>A field that comes after the element already has content is printed as a child element,
 * since attributes can no longer be added.
 */
public final class XMLOutputPrinter extends OutputPrinter {

  /**
   * An element opened by this printer, or a collection printed without element.
   */
  private static final class Level {
    private final boolean element;
    private boolean content = false;

    Level(boolean element) {
      this.element = element;
    }
  }

  private final XMLWriter xml;

  private final Deque<Level> levels = new ArrayDeque<>();

  /**
   * Prints to the given XML writer.
   *
   * @param xml the XML writer
   */
  public XMLOutputPrinter(XMLWriter xml) {
    this.xml = xml;
  }

  /**
   * Prints to a string, returned by {@link #toString()}.
   */
  public XMLOutputPrinter() {
    this(new XMLStringWriter(XML.NamespaceAware.No, false));
  }

  @Override
  public OutputType getType() {
    return OutputType.XML;
  }

  @Override
  public void startObject(String name) {
    // The parent element now has content, so its later fields become child elements instead of
    // attributes.
    markContent();
    try {
      this.xml.openElement(name, true);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    // Pushed only after opening, so the markContent above marks the parent and not this new
    // element.
    this.levels.push(new Level(true));
  }

  @Override
  public void endObject() {
    close(true);
  }

  @Override
  public void startCollection(String name, @Nullable CollectionOption option) {
    if (option == CollectionOption.JSON_ONLY) {
      // A level with no element is still pushed so that endCollection has one to pop; fields
      // inside go to the nearest enclosing element.
      this.levels.push(new Level(false));
    } else {
      startObject(name);
    }
  }

  @Override
  public void endCollection() {
    close(false);
  }

  @Override
  protected void printField(String name, Object value, @Nullable FieldOption option) {
    if (option == FieldOption.JSON_ONLY) return;
    String text = toText(value);
    try {
      if (option == FieldOption.XML_TEXT) {
        markContent();
        this.xml.writeText(text);
      } else if (option == FieldOption.XML_COPY) {
        markContent();
        this.xml.openElement(name, true);
        this.xml.writeXML(text);
        this.xml.closeElement();
      } else if (option == FieldOption.XML_ELEMENT || hasContent()) {
        markContent();
        this.xml.element(name, text);
      } else {
        this.xml.attribute(name, text);
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  @Override
  public void flush() {
    try {
      this.xml.flush();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * @return the XML printed, when printing to a string; else the writer's description
   */
  @Override
  public String toString() {
    return this.xml.toString();
  }

  private void close(boolean object) {
    Level level = this.levels.poll();
    // Ending more objects or collections than were started fails here.
    if (level == null) throw new IllegalStateException("No " + (object ? "object" : "collection") + " to end");
    // Levels of JSON_ONLY collections opened no element, so there is nothing to close.
    if (level.element) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }
  }

  /**
   * @return the element that fields go to has content already
   */
  private boolean hasContent() {
    // The deque iterates from the most recently pushed level, so this finds the innermost open
    // element and skips collections without an element. With no element open, a field counts as
    // having no content and is printed as an attribute.
    for (Level level : this.levels) {
      if (level.element) return level.content;
    }
    return false;
  }

  /**
   * Does nothing when no element is open.
   */
  private void markContent() {
    for (Level level : this.levels) {
      if (level.element) {
        level.content = true;
        return;
      }
    }
  }

}
