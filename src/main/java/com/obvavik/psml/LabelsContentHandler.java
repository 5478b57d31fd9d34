/*
 * Copies each SAX event straight into an XMLWriter built on the given output, and gives the first
 * fragment element a labels attribute when it has none. Elements, their attributes and text are
 * all re-emitted unchanged, and namespace prefixes reported by the parser are passed on to the
 * writer. The only state is the pending labels string, which is consumed by the first fragment
 * element.
 */
package com.obvavik.psml;

import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.io.Writer;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class LabelsContentHandler extends DefaultHandler {

  private static final String LABELS_ATTRIBUTE = "labels";

  private XMLWriter xml = null;

  /**
   * Labels still to be applied; set to null once the first fragment element has been written, so
   * it is used at most once.
   */
  private @Nullable String fragLabels;

  /**
   * @param output The output writer
   * @param labels The fragment labels
   */
  LabelsContentHandler(Writer output, @Nullable String labels) {
    this.xml = new XMLWriterNSImpl(output);
    this.fragLabels = labels;
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    // Declared on the writer so later elements and attributes in this namespace keep the same
    // prefix.
    this.xml.setPrefixMapping(uri, prefix);
  }

  @Override
  public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {
    boolean isFragment = PSMLContentUtils.isFragmentElement(lName);
    // copy the element
    try {
      this.xml.openElement(Strings.isEmpty(uri) ? null : uri, lName, true);
      // copy attributes (ID and type should not have changed)
      for (int i = 0; i < atts.getLength(); i++) {
        this.xml.attribute(Strings.isEmpty(atts.getURI(i)) ? null : atts.getURI(i),
            atts.getLocalName(i),
            atts.getValue(i));
      }
      // Add labels to the first fragment if it has none
      if (isFragment) {
        // Labels are added only when the incoming fragment has no labels attribute, found by
        // qualified name, and the supplied value is neither null nor empty. An existing labels
        // attribute was already copied by the loop above and is kept.
        if (atts.getValue(LABELS_ATTRIBUTE) == null && this.fragLabels != null && !this.fragLabels.isEmpty()) {
          this.xml.attribute(LABELS_ATTRIBUTE, this.fragLabels);
        }
        // Cleared whether or not labels were written, so a second fragment never receives them,
        // even when the first fragment already had its own.
        this.fragLabels = null;
      }
    } catch (IOException ex) {
      throw new SAXException("Failed to open element " + lName, ex);
    }
  }

  @Override
  public void endElement(String uri, String lName, String qName) throws SAXException {
    try {
      this.xml.closeElement();
    } catch (IOException ex) {
      throw new SAXException("Failed to close element " + lName, ex);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      this.xml.writeText(ch, start, length);
    } catch (IOException ex) {
      throw new SAXException("Failed to write text", ex);
    }
  }

}
