/*
 * Stand-in for the XML writer library's writer interface: a streaming writer of well-formed XML.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * Writes XML as a stream of elements, attributes and text.
 *
 * <p>A start tag stays open after {@link #openElement(String)} so that attributes can be added;
 * it is completed by the next text, markup or element written. Closing an element with no content
 * gives an empty element tag.
 */
public interface XMLWriter {

  /**
   * Writes the XML declaration (version 1.0, UTF-8).
   *
   * @throws IOException If thrown by the underlying writer.
   */
  void xmlDecl() throws IOException;

  /**
   * Sets the characters used for each level of indentation; an empty string turns indentation
   * off.
   *
   * @param spaces The indentation characters.
   */
  void setIndentChars(String spaces);

  /**
   * Maps a namespace URI to a prefix; the declaration is written on the next element opened.
   *
   * @param uri    The namespace URI.
   * @param prefix The prefix, empty for the default namespace.
   *
   * @throws UnsupportedOperationException If the writer is not namespace aware.
   */
  void setPrefixMapping(String uri, String prefix);

  /**
   * Opens an element that is not expected to have child elements.
   *
   * @param name The element name.
   *
   * @throws IOException If thrown by the underlying writer.
   */
  void openElement(String name) throws IOException;

  /**
   * Opens an element.
   *
   * @param name        The element name.
   * @param hasChildren Whether the element will have child elements (used for indentation).
   *
   * @throws IOException If thrown by the underlying writer.
   */
  void openElement(String name, boolean hasChildren) throws IOException;

  /**
   * Opens an element in a namespace.
   *
   * @param uri         The namespace URI, <code>null</code> or empty for none.
   * @param name        The local name.
   * @param hasChildren Whether the element will have child elements (used for indentation).
   *
   * @throws IOException If thrown by the underlying writer.
   * @throws UnsupportedOperationException If a namespace is given to a writer that is not
   *                                       namespace aware.
   */
  void openElement(@Nullable String uri, String name, boolean hasChildren) throws IOException;

  /**
   * Closes the last element opened.
   *
   * @throws IOException If thrown by the underlying writer.
   * @throws IllegalStateException If no element is open.
   */
  void closeElement() throws IOException;

  /**
   * Writes an empty element.
   *
   * @param name The element name.
   *
   * @throws IOException If thrown by the underlying writer.
   */
  void emptyElement(String name) throws IOException;

  /**
   * Writes an element holding only text.
   *
   * @param name The element name.
   * @param text The text, <code>null</code> for an empty element.
   *
   * @throws IOException If thrown by the underlying writer.
   */
  void element(String name, @Nullable String text) throws IOException;

  /**
   * Adds an attribute to the element just opened; a <code>null</code> value writes nothing.
   *
   * @param name  The attribute name.
   * @param value The attribute value.
   *
   * @throws IOException If thrown by the underlying writer.
   * @throws IllegalStateException If no start tag is open.
   */
  void attribute(String name, @Nullable String value) throws IOException;

  /**
   * Adds a numeric attribute to the element just opened.
   *
   * @param name  The attribute name.
   * @param value The attribute value.
   *
   * @throws IOException If thrown by the underlying writer.
   * @throws IllegalStateException If no start tag is open.
   */
  void attribute(String name, int value) throws IOException;

  /**
   * Adds an attribute in a namespace to the element just opened; a <code>null</code> value writes
   * nothing.
   *
   * @param uri   The namespace URI, <code>null</code> or empty for none.
   * @param name  The local name.
   * @param value The attribute value.
   *
   * @throws IOException If thrown by the underlying writer.
   * @throws IllegalStateException If no start tag is open.
   * @throws UnsupportedOperationException If a namespace is given to a writer that is not
   *                                       namespace aware.
   */
  void attribute(@Nullable String uri, String name, @Nullable String value) throws IOException;

  /**
   * Writes escaped text; an empty string still completes an open start tag.
   *
   * @param text The text, <code>null</code> writes nothing.
   *
   * @throws IOException If thrown by the underlying writer.
   */
  void writeText(@Nullable String text) throws IOException;

  /**
   * Writes escaped text.
   *
   * @param text   The characters.
   * @param offset The index of the first character.
   * @param length The number of characters.
   *
   * @throws IOException If thrown by the underlying writer.
   */
  void writeText(char[] text, int offset, int length) throws IOException;

  /**
   * Writes markup as is.
   *
   * @param xml The markup, <code>null</code> writes nothing.
   *
   * @throws IOException If thrown by the underlying writer.
   */
  void writeXML(@Nullable String xml) throws IOException;

  /**
   * Flushes the underlying writer.
   *
   * @throws IOException If thrown by the underlying writer.
   */
  void flush() throws IOException;

  /**
   * Closes the underlying writer; open elements are not closed.
   *
   * @throws IOException If thrown by the underlying writer.
   */
  void close() throws IOException;
}
