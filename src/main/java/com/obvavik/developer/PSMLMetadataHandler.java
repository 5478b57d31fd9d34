/*
 * A SAX handler that copies the content of a PSML "metadata" element into a Fragment named
 * "default". It writes two strings: xml holds the elements and text as read, and comparisonXml
 * holds the same elements with only non-blank text. A "property" element whose name is in the
 * existing map is replaced in both strings by the stored PSML, and its own events are skipped. A
 * new property is built in a separate writer and appended to xml when it ends. Call
 * setExistingProperties before parse, then read getFragment, getProperties and getErrors.
 */
package com.obvavik.developer;

import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.Strings;
import com.obvavik.common.xml.FatalErrorHandler;
import com.obvavik.load.edits.ContentPart;
import com.obvavik.load.edits.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public final class PSMLMetadataHandler extends DefaultHandler {

  private static final String XML_WRITING_FAILED = "Failed to write XML output: ";
  private static final String METADATA_FRAGMENT  = "default";

  /**
   * Created on the first parse and then shared by all instances. Only readers are made from it per
   * parse.
   */
  private static SAXParserFactory factory;

  private final List<String> errors = new ArrayList<>();

  private final List<String> warnings = new ArrayList<>();

  /**
   * Stays null until a "metadata" element starts. While it is null, every event outside metadata
   * is dropped.
   */
  private @Nullable Fragment metadataFragment = null;

  /**
   * Holds text seen since the last element boundary, so that only non-blank runs reach
   * comparisonXml.
   */
  private final StringBuilder tempCharacters = new StringBuilder();

  private XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);

  /**
   * Maps a property name to its stored PSML. A property found here is reused instead of being
   * rebuilt from the input.
   */
  private Map<String, String> existingProperties = Collections.emptyMap();

  /**
   * Records the PSML used for every property met, whether reused or newly built.
   */
  private final Map<String, String> loadedProperties = new HashMap<>();

  private XMLWriter comparisonXml = new XMLStringWriter(XML.NamespaceAware.No);

  /**
   * Non-null only while inside a new property. Open and close events then go to this writer
   * instead of xml.
   */
  private @Nullable XMLWriter propertyPSML = null;

  private @Nullable String currentPropertyName = null;

  /**
   * True while inside a property taken from the existing map, so that property's own events are
   * not written a second time.
   */
  private boolean ignore = false;

  public void setExistingProperties(@Nullable Map<String, String> existingProperties) {
    // A null map becomes empty, so every property is then treated as new.
    this.existingProperties = existingProperties == null? Collections.emptyMap() : existingProperties;
  }


  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    // Starting "metadata" creates fresh writers and a fresh fragment. A second metadata element
    // replaces the first one's fragment and output.
    if ("metadata".equals(localName)) {
      this.metadataFragment = new Fragment(METADATA_FRAGMENT, "application/vnd.obvavik.psml+xml");
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      this.comparisonXml = new XMLStringWriter(XML.NamespaceAware.No);
    } else if (this.metadataFragment != null) {
      if ("property".equals(localName)) {
        String pname = atts.getValue("name");
        // The stored PSML is written to both outputs and the element's own events are skipped. A
        // write failure is recorded in errors, not thrown.
        if (this.existingProperties.containsKey(pname)) {
          try {
            String propPSML = this.existingProperties.get(pname);
            xml.writeXML(propPSML);
            this.comparisonXml.writeXML(propPSML);
            this.loadedProperties.put(pname, propPSML);
            this.ignore = true;
          } catch (IOException ioe) {
            this.errors.add(XML_WRITING_FAILED + ioe.getMessage());
          }
        } else {
          // Property wasn't found so we need to create a new property
          this.currentPropertyName = pname;
          this.propertyPSML = new XMLStringWriter(XML.NamespaceAware.No);
        }
      }
      if (!ignore) {
        try {
          XMLWriter psml = propertyPSML == null? xml : this.propertyPSML;
          psml.openElement(localName, true);
          // Write the characters
          writeTempCharacters();
          // Open the element
          this.comparisonXml.openElement(localName, true);
          for (int i = 0; i < atts.getLength(); i++) {
            String name = atts.getLocalName(i);
            String value = atts.getValue(i);
            psml.attribute(name, value);
            this.comparisonXml.attribute(name, value);
          }
        } catch (IOException ioe) {
          this.errors.add(XML_WRITING_FAILED + ioe.getMessage());
        }
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String name) {
    // Closing metadata ends both writers and adds one ContentPart holding both strings. It is
    // added only when its text is not empty.
    if ("metadata".equals(localName) && this.metadataFragment != null) {
      ContentPart content = null;
      try {
        this.xml.close();
        this.comparisonXml.close();
        content = new ContentPart(xml.toString(), comparisonXml.toString());
      } catch (IOException ioe) {
        this.errors.add(XML_WRITING_FAILED + ioe.getMessage());
      }
      if (content != null && !Strings.isEmpty(content.toString())) {
        this.metadataFragment.addContents(List.of(content));
      }
    } else if (this.metadataFragment != null) {
      XMLWriter psml = this.propertyPSML == null? this.xml : this.propertyPSML;
      try {
        // Skipped elements were never opened, so they are not closed.
        if (!ignore) {
          psml.closeElement();
          writeTempCharacters();
          this.comparisonXml.closeElement();
        }
        // At the end of a property, a new property's PSML is copied into xml and recorded. All
        // property state is reset, including ignore.
        if ("property".equals(localName)) {
          if (this.currentPropertyName != null && this.propertyPSML != null) {
            String propPSML = this.propertyPSML.toString();
            // Save the property details
            this.loadedProperties.put(this.currentPropertyName, propPSML);
            // Write the content for the loaded property
            this.xml.writeXML(propPSML);
          }
          this.propertyPSML = null;
          this.currentPropertyName = null;
          this.ignore = false;
        }
      } catch (IOException ioe) {
        this.errors.add(XML_WRITING_FAILED + ioe.getMessage());
      }
    }
    // The text buffer is cleared after every end tag, so text from one element never carries into
    // the next.
    this.tempCharacters.setLength(0);
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    // Text goes to the current writer at once, but reaches comparisonXml only later, through the
    // buffer.
    if (this.metadataFragment != null && !this.ignore) {
      try {
        String s = new String(ch, start, length);
        this.tempCharacters.append(s);
        XMLWriter psml = this.propertyPSML == null? this.xml : this.propertyPSML;
        psml.writeText(s);
      } catch (IOException ioe) {
        this.errors.add(XML_WRITING_FAILED + ioe.getMessage());
      }
    }
  }

  private void writeTempCharacters() throws IOException {
    String s = this.tempCharacters.toString();
    // Whitespace-only runs are dropped from the comparison string. For example, "\n  " between two
    // tags is not written there, but "Title" is.
    if (!s.trim().isEmpty()) {
      this.comparisonXml.writeText(s);
    }
    this.tempCharacters.setLength(0);
  }

  /**
   * Returns the live map, not a copy. It is complete only after parse returns.
   */
  public Map<String,String> getProperties() {
    return this.loadedProperties;
  }

  public @Nullable Fragment getFragment() {
    return this.metadataFragment;
  }

  public List<String> getErrors() {
    return this.errors;
  }

  public List<String> getWarnings() {
    return this.warnings;
  }

  /**
   * Uses this handler with a FatalErrorHandler. The stream is always closed, even when parsing
   * throws.
   */
  public void parse(InputStream xmlContents) throws SAXException, IOException {
    XMLReader reader;
    try {
      if (factory == null) {
        PSMLMetadataHandler.initFactory();
      }
      reader = factory.newSAXParser().getXMLReader();
    } catch (ParserConfigurationException ex) {
      throw new IOException("Failed to create an XML Reader", ex);
    }
    reader.setContentHandler(this);
    reader.setErrorHandler(new FatalErrorHandler());
    try {
      reader.parse(new InputSource(xmlContents));
    } finally {
      xmlContents.close();
    }
  }

  private static void initFactory() throws ParserConfigurationException, SAXException {
    SAXParserFactory f = XMLHelpers.safeSAXParserFactory();
    f.setValidating(false);
    // Namespace awareness is needed because every handler method matches on localName, which SAX
    // parsers may leave empty otherwise.
    f.setNamespaceAware(true);
    factory = f;
  }
}
