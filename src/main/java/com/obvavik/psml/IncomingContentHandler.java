package com.obvavik.psml;

import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that copies an incoming PSML document to the output writer. It stamps the
 * first-level fragments with the assigned ID and, when given, the assigned type. An outermost
 * media fragment element is stripped and only its content is copied.
 */
public final class IncomingContentHandler extends DefaultHandler {

  /**
   * ID attribute
   */
  private static final String ID_ATTRIBUTE = "id";

  /**
   * Labels attribute
   */
  private static final String LABELS_ATTRIBUTE = "labels";

  /**
   * Type attribute
   */
  private static final String TYPE_ATTRIBUTE = "type";

  /**
   * Media type attribute
   */
  private static final String MEDIATYPE_ATTRIBUTE = "mediatype";

  /**
   * Writer
   */
  private XMLWriter xml = null;

  /**
   * Output
   */
  private final Writer out;

  /**
   * ID assigned to this incoming fragment
   */
  private final String newFragment;

  /**
   * PSML type assigned to this incoming fragment
   */
  private final String fragType;

  /**
   * PSML type of this loaded fragment
   */
  private String loadedFragType;

  /**
   * Media Type of this loaded fragment
   */
  private String loadedMediaType = null;

  /**
   * Root element
   */
  private String rootElement = null;

  /**
   * Did we find a media fragment?
   */
  private boolean mediaFragmentStripped = false;

  /**
   * Have we found a fragment?
   */
  private boolean fragmentFound = false;

  /**
   * Have we found psml metadata?
   */
  private boolean metadataFound = false;

  /**
   * Namespace prefixes
   */
  private final Map<String, String> namespaces = new HashMap<>();

  /**
   * Are we currently within a media fragment?
   */
  private int inMediaFragment = 0;

  /**
   * @param output  The output writer
   * @param newfrag The new fragment ID
   * @param type    The type
   */
  IncomingContentHandler(Writer output, String newfrag, String type) {
    this.out = output;
    this.newFragment = newfrag;
    this.fragType = type;
    // Starts as the requested type. It is only replaced by the media fragment's own type attribute
    // when no type was requested.
    this.loadedFragType = this.fragType;
  }


  /**
   * @return true if the new document was metadata.
   */
  public boolean isMetadata() {
    return this.metadataFound;
  }

  String getRootElement() {
    return this.rootElement;
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    // Mappings are kept because the writer may not exist yet. They are replayed onto the writer
    // when it is created.
    this.namespaces.put(prefix, uri);
    if (this.xml != null) {
      this.xml.setPrefixMapping(uri, prefix);
    }
  }

  @Override
  public void endPrefixMapping(String prefix) {
    this.namespaces.remove(prefix);
  }

  @Override
  public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {
    // record root element
    if (this.rootElement == null) {
      this.rootElement = lName;
    }

    // Are we selecting fragments?
    final boolean isFragment = PSMLContentUtils.isFragmentElement(lName) && this.inMediaFragment == 0;

    // We have encountered a fragment
    if (isFragment) this.fragmentFound = true;

    // Did we find psml metadata?
    if ("properties".equals(lName) && !this.fragmentFound) this.metadataFound = true;

    // Are we in a media fragment? (ignore)
    if (PSMLContentUtils.isMediaFragmentElement(lName) && this.inMediaFragment == 0) {
      // in content-fragment means that we strip off this fragment and copy the content
      if (this.loadedFragType == null) {
        // Only the outermost media fragment (depth 0) supplies the loaded type and media type.
        this.loadedFragType = atts.getValue(TYPE_ATTRIBUTE);
      }
      this.loadedMediaType = atts.getValue(MEDIATYPE_ATTRIBUTE);
      this.mediaFragmentStripped = true;
    } else {
      if (this.xml == null) {
        this.xml = new XMLWriterNSImpl(this.out);
        // Declares the prefixes already in scope, such as those on the root, which were seen
        // before any element was copied.
        for (Map.Entry<String, String> ns : this.namespaces.entrySet()) {
          this.xml.setPrefixMapping(ns.getValue(), ns.getKey());
        }
      }
      // copy the element
      try {
        this.xml.openElement(Strings.isEmpty(uri) ? null : uri, lName, true);
        // if we have type defined, we use this for the type of the fragment
        if (isFragment) {
          // set ID so we know the ID we have assigned
          this.xml.attribute(ID_ATTRIBUTE, this.newFragment);
          if (this.fragType != null) {
            this.xml.attribute(TYPE_ATTRIBUTE, this.fragType);
          }
        }

        for (int i = 0; i < atts.getLength(); i++) {
          // The new ID and type were written above, so the originals are dropped to avoid
          // duplicate attributes. Labels on a fragment are never copied.
          if (isFragment && (ID_ATTRIBUTE.equals(atts.getLocalName(i))
                          || LABELS_ATTRIBUTE.equals(atts.getLocalName(i))
                          || (this.fragType != null && TYPE_ATTRIBUTE.equals(atts.getLocalName(i))))) {
            continue;
          }
          this.xml.attribute(Strings.isEmpty(atts.getURI(i)) ? null : atts.getURI(i),
              atts.getLocalName(i),
              atts.getValue(i));
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to open element " + lName, ex);
      }
    }

    // increment at end to track nested media fragments
    if (PSMLContentUtils.isMediaFragmentElement(lName)) {
      // Incremented after the checks, so the outermost media fragment still sees depth 0 and
      // nested ones see 1 or more.
      this.inMediaFragment++;
    }
  }

  @Override
  public void endElement(String uri, String lName, String qName) throws SAXException {
    // Decremented first, so the outermost media fragment's end tag sees depth 0.
    if (PSMLContentUtils.isMediaFragmentElement(lName)) {
      this.inMediaFragment--;
    }
    // The closing tag of the stripped media fragment is skipped to match the open tag that was
    // never written.
    if (!this.mediaFragmentStripped || this.inMediaFragment > 0){
      if (this.xml != null) {
        try {
          this.xml.closeElement();
        } catch (IOException ex) {
          throw new SAXException("Failed to close element " + lName, ex);
        }
      }
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      // Text that arrives before any element has been copied goes straight to the raw writer.
      if (this.xml != null) this.xml.writeText(ch, start, length);
      else this.out.write(ch, start, length);
    } catch (IOException ex) {
      throw new SAXException("Failed to write text", ex);
    }
  }


  String getLoadedFragType() {
    return this.loadedFragType;
  }

  String getLoadedMediaType() {
    return this.loadedMediaType;
  }

  public boolean wasMediaFragmentStripped() {
    return this.mediaFragmentStripped;
  }
  
}
