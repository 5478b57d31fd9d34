/*
 * Stand-in for the XML writer library's in-memory writer.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

import org.jspecify.annotations.Nullable;

/**
 * An XML writer that writes to memory; {@link #toString()} returns what was written so far (a
 * start tag still open for attributes is not completed).
 *
 * <p>Its methods throw no {@link IOException} since writing to memory cannot fail.
 */
public final class XMLStringWriter implements XMLWriter {

  /** The buffer. */
  private final StringWriter buffer = new StringWriter();

  /** The writer to the buffer. */
  private final XMLWriterBase xml;

  /**
   * A writer without indentation.
   *
   * @param namespaces Whether namespaces are handled.
   */
  public XMLStringWriter(XML.NamespaceAware namespaces) {
    this(namespaces, false);
  }

  /**
   * @param namespaces Whether namespaces are handled.
   * @param indent     Whether to indent the output.
   */
  public XMLStringWriter(XML.NamespaceAware namespaces, boolean indent) {
    this.xml = namespaces == XML.NamespaceAware.Yes ? new XMLWriterNSImpl(this.buffer, indent) : new XMLWriterImpl(this.buffer, indent);
  }

  @Override
  public void xmlDecl() {
    run(this.xml::xmlDecl);
  }

  @Override
  public void setIndentChars(String spaces) {
    this.xml.setIndentChars(spaces);
  }

  @Override
  public void setPrefixMapping(String uri, String prefix) {
    this.xml.setPrefixMapping(uri, prefix);
  }

  @Override
  public void openElement(String name) {
    run(() -> this.xml.openElement(name));
  }

  @Override
  public void openElement(String name, boolean hasChildren) {
    run(() -> this.xml.openElement(name, hasChildren));
  }

  @Override
  public void openElement(@Nullable String uri, String name, boolean hasChildren) {
    run(() -> this.xml.openElement(uri, name, hasChildren));
  }

  @Override
  public void closeElement() {
    run(this.xml::closeElement);
  }

  @Override
  public void emptyElement(String name) {
    run(() -> this.xml.emptyElement(name));
  }

  @Override
  public void element(String name, @Nullable String text) {
    run(() -> this.xml.element(name, text));
  }

  @Override
  public void attribute(String name, @Nullable String value) {
    run(() -> this.xml.attribute(name, value));
  }

  @Override
  public void attribute(String name, int value) {
    run(() -> this.xml.attribute(name, value));
  }

  @Override
  public void attribute(@Nullable String uri, String name, @Nullable String value) {
    run(() -> this.xml.attribute(uri, name, value));
  }

  @Override
  public void writeText(@Nullable String text) {
    run(() -> this.xml.writeText(text));
  }

  @Override
  public void writeText(char[] text, int offset, int length) {
    run(() -> this.xml.writeText(text, offset, length));
  }

  @Override
  public void writeXML(@Nullable String xml) {
    run(() -> this.xml.writeXML(xml));
  }

  @Override
  public void flush() {
    // Nothing is buffered outside memory.
  }

  @Override
  public void close() {
    // Closing a string buffer has no effect; the content stays readable.
  }

  /**
   * @return The XML written so far.
   */
  @Override
  public String toString() {
    return this.buffer.toString();
  }

  /**
   * Runs a write to memory, which cannot fail.
   */
  private static void run(Write write) {
    try {
      write.run();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * A write that may declare an I/O exception.
   */
  @FunctionalInterface
  private interface Write {
    void run() throws IOException;
  }
}
