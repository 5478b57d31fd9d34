/*
 * Stand-in for the XML writer library: the shared implementation of its writers, with or
 * without namespace support.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Writes XML to a {@link Writer}, keeping the stack of open elements and the state of the
 * current start tag.
 */
abstract class XMLWriterBase implements XMLWriter {

  /** The namespace URI bound to the "xml" prefix. */
  private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

  /** The indentation characters used when a writer is made with indentation on. */
  static final String DEFAULT_INDENT = "  ";

  /** Where the XML goes. */
  private final Writer out;

  /** Whether namespaces are handled. */
  private final boolean namespaceAware;

  /** The characters for one level of indentation, empty for none. */
  private String indentChars;

  /** The open elements, innermost first. */
  private final Deque<Element> elements = new ArrayDeque<>();

  /** Whether the start tag of the last element opened is not yet completed. */
  private boolean startTagOpen = false;

  /** Whether anything was written. */
  private boolean written = false;

  /** Prefixes by namespace URI (the default namespace is kept apart). */
  private final Map<String, String> prefixes = new HashMap<>();

  /** The default namespace URI, if any. */
  private @Nullable String defaultNamespace = null;

  /** Declarations to write on the next start tag: URI by prefix. */
  private final Map<String, String> pendingDeclarations = new LinkedHashMap<>();

  /** Counter for generated prefixes. */
  private int generatedPrefixes = 0;

  /**
   * @param out            Where the XML goes.
   * @param indent         Whether to indent the output.
   * @param namespaceAware Whether namespaces are handled.
   */
  XMLWriterBase(Writer out, boolean indent, boolean namespaceAware) {
    this.out = out;
    this.indentChars = indent ? DEFAULT_INDENT : "";
    this.namespaceAware = namespaceAware;
  }

  @Override
  public void xmlDecl() throws IOException {
    write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
  }

  @Override
  public void setIndentChars(String spaces) {
    this.indentChars = spaces;
  }

  @Override
  public void setPrefixMapping(String uri, String prefix) {
    checkNamespaceAware(uri);
    if (prefix.isEmpty()) {
      this.defaultNamespace = uri;
    } else {
      this.prefixes.put(uri, prefix);
    }
    this.pendingDeclarations.put(prefix, uri);
  }

  @Override
  public void openElement(String name) throws IOException {
    openElement(null, name, false);
  }

  @Override
  public void openElement(String name, boolean hasChildren) throws IOException {
    openElement(null, name, hasChildren);
  }

  @Override
  public void openElement(@Nullable String uri, String name, boolean hasChildren) throws IOException {
    checkNamespaceAware(uri);
    String qname = isEmpty(uri) ? name : qualify(uri, name, false);
    completeStartTag();
    Element parent = this.elements.peek();
    if (parent != null) {
      parent.hasChildElements = true;
      if (parent.hasChildren) newLine(this.elements.size());
    } else if (this.written) {
      newLine(0);
    }
    write("<" + qname);
    writeDeclarations();
    this.elements.push(new Element(qname, hasChildren));
    this.startTagOpen = true;
  }

  @Override
  public void closeElement() throws IOException {
    Element element = this.elements.poll();
    if (element == null) throw new IllegalStateException("No element to close");
    if (this.startTagOpen) {
      write("/>");
      this.startTagOpen = false;
    } else {
      if (element.hasChildren && element.hasChildElements) newLine(this.elements.size());
      write("</" + element.name + ">");
    }
  }

  @Override
  public void emptyElement(String name) throws IOException {
    openElement(null, name, false);
    closeElement();
  }

  @Override
  public void element(String name, @Nullable String text) throws IOException {
    openElement(null, name, false);
    writeText(text);
    closeElement();
  }

  @Override
  public void attribute(String name, @Nullable String value) throws IOException {
    attribute(null, name, value);
  }

  @Override
  public void attribute(String name, int value) throws IOException {
    attribute(null, name, Integer.toString(value));
  }

  @Override
  public void attribute(@Nullable String uri, String name, @Nullable String value) throws IOException {
    checkNamespaceAware(uri);
    if (!this.startTagOpen) throw new IllegalStateException("Attribute " + name + " is not in a start tag");
    if (value == null) return;
    String qname = isEmpty(uri) ? name : qualify(uri, name, true);
    writeDeclarations();
    write(" " + qname + "=\"" + XML.escapeAttr(value) + '"');
  }

  @Override
  public void writeText(@Nullable String text) throws IOException {
    if (text == null) return;
    completeStartTag();
    write(XML.escape(text));
  }

  @Override
  public void writeText(char[] text, int offset, int length) throws IOException {
    writeText(new String(text, offset, length));
  }

  @Override
  public void writeXML(@Nullable String xml) throws IOException {
    if (xml == null) return;
    completeStartTag();
    write(xml);
  }

  @Override
  public void flush() throws IOException {
    this.out.flush();
  }

  @Override
  public void close() throws IOException {
    this.out.close();
  }

  /**
   * Gives the qualified name for a namespace URI and a local name, declaring a new prefix when
   * the URI has none (attributes cannot use the default namespace).
   */
  private String qualify(String uri, String name, boolean attribute) {
    if (XML_NAMESPACE.equals(uri)) return "xml:" + name;
    if (!attribute && uri.equals(this.defaultNamespace)) return name;
    String prefix = this.prefixes.get(uri);
    if (prefix == null) {
      do {
        prefix = "ns" + this.generatedPrefixes++;
      } while (this.prefixes.containsValue(prefix));
      this.prefixes.put(uri, prefix);
      this.pendingDeclarations.put(prefix, uri);
    }
    return prefix + ':' + name;
  }

  /**
   * Writes the pending namespace declarations in the current start tag.
   */
  private void writeDeclarations() throws IOException {
    for (Map.Entry<String, String> declaration : this.pendingDeclarations.entrySet()) {
      String prefix = declaration.getKey();
      write((prefix.isEmpty() ? " xmlns" : " xmlns:" + prefix) + "=\"" + XML.escapeAttr(declaration.getValue()) + '"');
    }
    this.pendingDeclarations.clear();
  }

  private void completeStartTag() throws IOException {
    if (this.startTagOpen) {
      write(">");
      this.startTagOpen = false;
    }
  }

  private void newLine(int depth) throws IOException {
    if (this.indentChars.isEmpty()) return;
    write("\n" + this.indentChars.repeat(depth));
  }

  private void write(String s) throws IOException {
    this.out.write(s);
    this.written = true;
  }

  private void checkNamespaceAware(@Nullable String uri) {
    if (!this.namespaceAware && !isEmpty(uri))
      throw new UnsupportedOperationException("This XML writer is not namespace aware: " + uri);
  }

  private static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }

  /**
   * An open element.
   */
  private static final class Element {

    /** The qualified name. */
    final String name;

    /** Whether child elements were announced. */
    final boolean hasChildren;

    /** Whether child elements were written. */
    boolean hasChildElements = false;

    Element(String name, boolean hasChildren) {
      this.name = name;
      this.hasChildren = hasChildren;
    }
  }
}
