package com.obvavik.psml;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the properties that a document template defines for a fragment, so that they can be
 * added to an existing fragment.
 *
 * <p>The properties are taken from the first fragment of the template with the same element name
 * (and the same type if the type must match); the properties that the fragment already has are
 * left out.
 */
public final class DocumentTemplateHandler extends DefaultHandler {

  /** The name of the fragment element to look for, for example "properties-fragment". */
  private final @Nullable String fragmentElement;

  /** The type of the fragment. */
  private final @Nullable String fragmentType;

  /** The names of the properties that the fragment has already. */
  private final List<String> existing;

  /** Whether the type of the template fragment must be the same as the fragment's. */
  private final boolean matchType;

  /** The XML of the properties collected. */
  private final StringBuilder xml = new StringBuilder();

  /** Whether the fragment has been found and read. */
  private boolean done = false;

  /** Whether we are in the matching fragment. */
  private boolean inFragment = false;

  /** The depth in the property being copied; 0 when not in a property. */
  private int propertyDepth = 0;

  /** Whether a start tag is waiting to be closed. */
  private boolean pendingStart = false;

  /**
   * @param fragmentElement The name of the fragment element
   * @param fragmentType    The type of the fragment
   * @param existing        The names of the properties that the fragment has already
   * @param matchType       Whether the type of the template fragment must be the same
   */
  public DocumentTemplateHandler(@Nullable String fragmentElement, @Nullable String fragmentType,
      List<String> existing, boolean matchType) {
    this.fragmentElement = fragmentElement;
    this.fragmentType = fragmentType;
    this.existing = existing;
    this.matchType = matchType;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    // Without namespace processing the local name can be empty, so the qualified name is used.
    String name = localName == null || localName.isEmpty() ? qName : localName;
    // Checked first, so every element inside a copied property is copied whatever its name, and
    // only the depth changes.
    if (this.propertyDepth > 0) {
      copyStart(qName, atts);
      this.propertyDepth++;
    } else if (this.inFragment) {
      // Only a property whose name is not among the existing names starts a copy, at depth 1.
      if ("property".equals(name) && !this.existing.contains(atts.getValue("name"))) {
        copyStart(qName, atts);
        this.propertyDepth = 1;
      }
    } else if (!this.done && name.equals(this.fragmentElement)
        && (!this.matchType || Objects.equals(this.fragmentType, atts.getValue("type")))) {
      // The done flag limits this to the first matching fragment; without matchType any type
      // matches.
      this.inFragment = true;
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    if (this.propertyDepth > 0) {
      // An element whose start tag is still open had no content, so it is closed as empty, e.g.
      // <property name="a" value="1"/>.
      if (this.pendingStart) {
        this.xml.append("/>");
        this.pendingStart = false;
      } else {
        this.xml.append("</").append(qName).append('>');
      }
      // Reaching 0 on the property's own end tag means later elements are tested as properties
      // again.
      this.propertyDepth--;
    } else if (this.inFragment
        && (localName == null || localName.isEmpty() ? qName : localName).equals(this.fragmentElement)) {
      this.inFragment = false;
      this.done = true;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    if (this.propertyDepth > 0) {
      closeStartTag();
      this.xml.append(XML.escape(new String(ch, start, length)));
    }
  }

  private void copyStart(String qName, Attributes atts) {
    closeStartTag();
    this.xml.append('<').append(qName);
    for (int i = 0; i < atts.getLength(); i++) {
      this.xml.append(' ').append(atts.getQName(i)).append("=\"").append(XML.escapeAttr(atts.getValue(i))).append('"');
    }
    // The tag stays open until text or the end tag shows whether it can be self-closed.
    this.pendingStart = true;
  }

  private void closeStartTag() {
    if (this.pendingStart) {
      this.xml.append('>');
      this.pendingStart = false;
    }
  }

  /**
   * @return The XML of the properties that the template adds to the fragment.
   */
  public String getPropertyXML() {
    // Empty when no fragment matched or it had no property to add.
    return this.xml.toString();
  }

}
