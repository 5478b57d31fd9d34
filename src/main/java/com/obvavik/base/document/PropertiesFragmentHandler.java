package com.obvavik.base.document;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Splits the XML of a fragment in two around the end of the fragment element: the XML before
 * (from the start, including the fragment's start tag and its current properties) and the XML
 * after (from the fragment's end tag). Properties can then be added between the two. It also
 * reports the fragment element, its type and the names of its properties.
 */
public final class PropertiesFragmentHandler extends DefaultHandler {

  private final StringBuilder before = new StringBuilder();

  private final StringBuilder after = new StringBuilder();

  private StringBuilder out = this.before;

  private final List<String> propertyNames = new ArrayList<>();

  private final Map<String, String> prefixes = new LinkedHashMap<>();

  private @Nullable String fragmentElement = null;

  private @Nullable String fragmentType = null;

  private int depth = 0;

  private int fragmentDepth = -1;

  private boolean pendingStart = false;

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    this.prefixes.put(prefix, uri);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    closeStartTag();
    String name = localName == null || localName.isEmpty() ? qName : localName;
    this.depth++;
    if (this.fragmentElement == null && (PSMLContentUtils.isFragmentElement(name) || "properties".equals(name))) {
      this.fragmentElement = name;
      this.fragmentType = atts.getValue("type");
      this.fragmentDepth = this.depth;
    } else if (this.fragmentDepth > 0 && "property".equals(name) && atts.getValue("name") != null) {
      this.propertyNames.add(atts.getValue("name"));
    }
    this.out.append('<').append(qName);
    for (Map.Entry<String, String> p : this.prefixes.entrySet()) {
      this.out.append(p.getKey().isEmpty() ? " xmlns" : " xmlns:" + p.getKey()).append("=\"").append(XML.escapeAttr(p.getValue())).append('"');
    }
    this.prefixes.clear();
    for (int i = 0; i < atts.getLength(); i++) {
      this.out.append(' ').append(atts.getQName(i)).append("=\"").append(XML.escapeAttr(atts.getValue(i))).append('"');
    }
    this.pendingStart = true;
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    if (this.depth == this.fragmentDepth) {
      closeStartTag();
      this.out = this.after;
      this.fragmentDepth = -1;
    }
    if (this.pendingStart) {
      this.out.append("/>");
      this.pendingStart = false;
    } else {
      this.out.append("</").append(qName).append('>');
    }
    this.depth--;
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    closeStartTag();
    this.out.append(XML.escape(new String(ch, start, length)));
  }

  private void closeStartTag() {
    if (this.pendingStart) {
      this.out.append('>');
      this.pendingStart = false;
    }
  }

  /** @return the XML up to the end tag of the fragment element */
  public String getBeforeXML() {
    return this.before.toString();
  }

  /** @return the XML from the end tag of the fragment element */
  public String getAfterXML() {
    return this.after.toString();
  }

  /** @return the name of the fragment element, for example "properties-fragment" */
  public @Nullable String getFragmentElement() {
    return this.fragmentElement;
  }

  /** @return the type of the fragment, if any */
  public @Nullable String getFragmentType() {
    return this.fragmentType;
  }

  /** @return the names of the properties in the fragment, in order */
  public List<String> getPropertyNames() {
    return this.propertyNames;
  }
}
