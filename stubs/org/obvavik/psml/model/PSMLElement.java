/*
 * Stand-in for the PSML library's element model: a PSML element with attributes and children
 * (elements or text), written out through the XML writer.
 */
package org.obvavik.psml.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A PSML element.
 */
public final class PSMLElement {

  private final String name;

  private final Map<String, String> attributes = new LinkedHashMap<>();

  private final List<Object> children = new ArrayList<>();

  /**
   * @param name the element name, e.g. "para" or "heading".
   */
  public PSMLElement(String name) {
    this.name = name;
  }

  /** @return the element name. */
  public String getName() {
    return this.name;
  }

  /**
   * @param att   the attribute name.
   * @param value its value.
   * @return this element.
   */
  public PSMLElement setAttribute(String att, String value) {
    this.attributes.put(att, value);
    return this;
  }

  /**
   * @param child the element to add.
   * @return the child.
   */
  public PSMLElement add(PSMLElement child) {
    this.children.add(child);
    return child;
  }

  /**
   * @param text the text to add.
   */
  public void addText(String text) {
    if (!text.isEmpty()) this.children.add(text);
  }

  /** @return the child elements and texts, in order. */
  public List<Object> getChildren() {
    return this.children;
  }

  /**
   * Writes this element as XML.
   *
   * @param xml the XML writer.
   * @throws IOException if it cannot be written.
   */
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement(this.name, !this.children.isEmpty());
    for (Map.Entry<String, String> a : this.attributes.entrySet()) {
      xml.attribute(a.getKey(), a.getValue());
    }
    for (Object child : this.children) {
      if (child instanceof PSMLElement e) e.toXML(xml);
      else xml.writeText(child.toString());
    }
    xml.closeElement();
  }
}
