package com.obvavik.base.inspect;

import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.FileAttribute;
import com.obvavik.base.util.XMLHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the attributes of a PSML document from its document info and metadata, while it is
 * parsed: title, document ID, description, labels, document type, PSML level and publication;
 * and the properties of its metadata.
 */
public final class PSMLFileInspector extends DefaultHandler {

  /** The media type of PSML. */
  static final String PSML_MEDIA_TYPE = "application/vnd.obvavik.psml+xml";

  /**
   * A property of the document metadata.
   *
   * @param name     its name
   * @param title    its title, if any
   * @param value    its value (values joined by commas)
   * @param datatype its data type, if any
   */
  public record PSMLProperty(String name, @Nullable String title, String value, @Nullable String datatype) {

    /**
     * @param out where to write the property
     * @throws IOException if it cannot be written
     */
    public void print(UniversalPrinter out) throws IOException {
      out.startObject("property");
      out.field("name", this.name);
      if (this.title != null) out.field("title", this.title);
      out.field("value", this.value);
      if (this.datatype != null) out.field("datatype", this.datatype);
      out.endObject();
    }
  }

  private final Map<FileAttribute, String> attributes = new EnumMap<>(FileAttribute.class);

  private final List<PSMLProperty> properties = new ArrayList<>();

  /**
   * Names of the open elements, root first; the last one is the parent of the next element.
   */
  private final List<String> path = new ArrayList<>();

  private @Nullable StringBuilder text = null;

  private @Nullable String property = null;

  private @Nullable String propertyTitle = null;

  private @Nullable String propertyType = null;

  private final List<String> values = new ArrayList<>();

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    // Without namespace processing the parser may give an empty localName, so the qualified name
    // is used.
    String name = localName == null || localName.isEmpty() ? qName : localName;
    String parent = this.path.isEmpty() ? "" : this.path.getLast();
    this.path.add(name);
    // Only the root element named document gives type and level.
    if ("document".equals(name) && this.path.size() == 1) {
      put(FileAttribute.DOCUMENT_TYPE, atts.getValue("type"));
      put(FileAttribute.PSML_LEVEL, atts.getValue("level"));
    } else if ("uri".equals(name) && "documentinfo".equals(parent)) {
      put(FileAttribute.TITLE, atts.getValue("title"));
      put(FileAttribute.DOCUMENT_ID, atts.getValue("docid"));
      // the metadata of a URL (META-INF/_urls/) gives its scheme, host, port and decoded path
      String scheme = atts.getValue("scheme");
      String host = atts.getValue("host");
      String decodedpath = atts.getValue("decodedpath");
      if (scheme != null && host != null && decodedpath != null) {
        String port = atts.getValue("port");
        put(FileAttribute.URL, scheme + "://" + host + (port == null || port.isEmpty() ? "" : ":" + port) + decodedpath);
      }
    } else if ("publication".equals(name) && "documentinfo".equals(parent)) {
      put(FileAttribute.PUBLICATION_ID, atts.getValue("id"));
      put(FileAttribute.PUBLICATION_TYPE, atts.getValue("type"));
    } else if (inURI(parent) && ("displaytitle".equals(name) || "description".equals(name) || "labels".equals(name))) {
      // Text is collected only for these children of a uri element inside documentinfo.
      this.text = new StringBuilder();
    } else if ("property".equals(name) && this.path.contains("metadata") && atts.getValue("name") != null) {
      this.property = atts.getValue("name");
      this.propertyTitle = atts.getValue("title");
      this.propertyType = atts.getValue("datatype");
      this.values.clear();
      // A value attribute counts as the first value; value child elements add more after it.
      if (atts.getValue("value") != null) this.values.add(atts.getValue("value"));
    } else if ("value".equals(name) && this.property != null) {
      this.text = new StringBuilder();
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    // The parser may deliver one element's text in several chunks, so they are appended until
    // endElement.
    if (this.text != null) this.text.append(ch, start, length);
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    // Pop first, so that parent is the element enclosing the one that ends, as in startElement.
    String name = this.path.removeLast();
    String parent = this.path.isEmpty() ? "" : this.path.getLast();
    if (this.text != null && "value".equals(name) && this.property != null) {
      this.values.add(this.text.toString().trim());
      this.text = null;
    } else if (this.text != null && inURI(parent)) {
      String value = this.text.toString().trim();
      switch (name) {
        case "displaytitle" -> put(FileAttribute.TITLE, value);
        case "description" -> put(FileAttribute.DESCRIPTION, value);
        // Only labels reaches this branch besides the two named cases.
        default -> put(FileAttribute.LABELS, value);
      }
      this.text = null;
    } else if ("property".equals(name) && this.property != null) {
      // Values are joined by commas with no spaces, so ["a", "b"] gives "a,b" and no values give
      // "".
      this.properties.add(new PSMLProperty(this.property, this.propertyTitle, String.join(",", this.values), this.propertyType));
      this.property = null;
    }
  }

  private boolean inURI(String parent) {
    return "uri".equals(parent) && this.path.contains("documentinfo");
  }

  private void put(FileAttribute attribute, @Nullable String value) {
    // Missing or empty values never overwrite an attribute. A later non-empty one does, so
    // displaytitle replaces the title attribute of uri.
    if (value != null && !value.isEmpty()) this.attributes.put(attribute, value);
  }

  /**
   * @return the attributes read while parsing
   */
  public Map<FileAttribute, String> getAttributes() {
    // This is the live map held by the inspector.
    return this.attributes;
  }

  /**
   * @param file the PSML file parsed
   * @return the attributes read while parsing, with the file's name, extension, size and type
   */
  public Map<FileAttribute, String> inspect(File file) {
    Map<FileAttribute, String> all = new EnumMap<>(FileAttribute.class);
    all.putAll(FileInspection.inspect(file));
    all.putAll(this.attributes);
    // TYPE is set to PSML whatever the file's extension.
    all.put(FileAttribute.TYPE, PSML_MEDIA_TYPE);
    return all;
  }

  /**
   * @return the properties of the document metadata
   */
  public List<PSMLProperty> getMetadataProperties() {
    return this.properties;
  }

  /**
   * Reads the attributes of PSML.
   *
   * @param in the PSML
   * @return its attributes
   * @throws IOException if it cannot be read or parsed
   */
  public static Map<FileAttribute, String> inspect(InputStream in) throws IOException {
    PSMLFileInspector inspector = new PSMLFileInspector();
    try {
      XMLHelpers.safeSAXParserFactory().newSAXParser().parse(in, inspector);
    } catch (ParserConfigurationException | SAXException ex) {
      // Parser errors are wrapped, so callers handle only IOException.
      throw new IOException("Unable to parse PSML: " + ex.getMessage(), ex);
    }
    return inspector.getAttributes();
  }

  /**
   * Reads the attributes of a PSML file.
   *
   * @param file the PSML file
   * @return its attributes
   * @throws IOException if it cannot be read or parsed
   */
  static Map<FileAttribute, String> inspectFile(File file) throws IOException {
    // The stream is closed even when parsing fails.
    try (InputStream in = new FileInputStream(file)) {
      return inspect(in);
    }
  }
}
