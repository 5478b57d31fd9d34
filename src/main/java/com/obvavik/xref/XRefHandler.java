/*
 * Parses XML with SAX and splits it into fragments keyed by their id attribute (properties uses
 * the key "default"). For each fragment it keeps an ordered list of parts: serialized XML text,
 * and XRef objects built from xref, blockxref, image and link elements outside media fragments.
 * When an XRef element ends, the text writer is replaced, so each text part holds only the markup
 * between XRefs. At the end of a fragment the list is dropped if it holds no XRef, unless the
 * element is properties. Call parse first, then read the results with getFragments, getContents
 * and getXRefs.
 */
package com.obvavik.xref;

import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.document.StructureBuilder;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.UnforeseenException;
import com.obvavik.common.xml.FatalErrorHandler;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A handler helper to extract XRefs.
 */
public final class XRefHandler extends StructureBuilder {

  /**
   * The factory
   */
  private static SAXParserFactory factory;

  /**
   * list of errors.
   */
  private final List<String> errors = new ArrayList<>();

  /**
   * The uri which being processed
   */
  private final URI currentUri;

  /**
   * Contents of the current fragments parsed.
   */
  private final Map<String, List<ContentPart>> _contents = new ConcurrentHashMap<>();

  /**
   * XML writer.
   */
  private XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.Yes);

  /**
   * Namespaces.
   */
  private final Map<String, String> namespaces = new HashMap<>();

  /**
   * Current fragment being processed.
   */
  private String currentFragment = null;

  /**
   * The contents for the XRef that is being processed.
   */
  private XMLStringWriter currentXRefContent = null;

  /**
   * The XRef whose contents are currently processing.
   */
  private XRef currentXRef = null;

  /**
   * Whether the unresolved XRefs are nevertheless included in the result.
   */
  private boolean includeUnresolvedXRefs = false;

  /**
   * Whether to build structure tree.
   */
  private final boolean buildStructure;

  /**
   * Main constructor.
   * @param uri The URI which will be processed (i.e. setting the source uri of the XRefs).
   * @param buildstructure The structure builder enabled.
   */
  public XRefHandler(URI uri, boolean buildstructure) {
    super();
    // A null URI is rejected at construction, so every XRef built later has a source URI.
    if (uri == null)
      throw new NullPointerException("No specified URI.");
    this.currentUri = uri;
    this.buildStructure = buildstructure;
  }

  /**
   * @param includeUnresolvedxrefs Whether unresolved XRefs are included.
   */
  public void setIncludeUnresolvedXRefs(boolean includeUnresolvedxrefs) {
    // The flag is copied into each XRef part when that part is added, so it must be set before
    // parse to take effect.
    this.includeUnresolvedXRefs = includeUnresolvedxrefs;
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    // The mapping is kept so that resetWriters can register it again on each new text writer.
    this.namespaces.put(prefix, uri);
    this.xml.setPrefixMapping(uri, prefix);
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    // Only the stored map is updated; the current writer keeps the mapping it already has.
    this.namespaces.remove(prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    if (this.buildStructure)
      super.startElement(uri, localName, qName, atts);

    // An XRef element is handled only when the media fragment depth is zero. The text written so
    // far becomes a part, followed by the XRef part. A new writer then collects the element's
    // inner content until the matching end tag.
    if (("xref".equalsIgnoreCase(localName) || "blockxref".equalsIgnoreCase(localName) || "image".equalsIgnoreCase(localName) || "link".equalsIgnoreCase(localName)) && this.inMediaFragment == 0) {
      this.currentXRef = new XRef(this.currentUri, this.currentFragment, atts, localName, false, false);
      this.xml.writeText("");
      addContent(this.xml.toString());
      addContent(this.currentXRef);
      this.currentXRefContent = new XMLStringWriter(XML.NamespaceAware.Yes);

    } else if (this.currentXRefContent != null) {
      // Elements nested in an XRef go to the XRef content writer, with attributes written by local
      // name only.
      this.currentXRefContent.openElement(localName, true);
      for (int i = 0; i < atts.getLength(); i++) {
        this.currentXRefContent.attribute(atts.getLocalName(i), atts.getValue(i));
      }

    } else {
      // A section or fragment element with an id becomes the current fragment; a section without
      // an id keeps the previous one. Its list is replaced by an empty one, so a repeated id loses
      // its earlier parts.
      if (("section".equalsIgnoreCase(localName) || PSMLContentUtils.isFragmentElement(localName)) && this.inMediaFragment == 0) {
        String frag = atts.getValue("id");
        if (frag != null)
          this.currentFragment = frag;
        if (this.currentFragment != null) {
          this._contents.put(this.currentFragment, new ArrayList<>());
        }

        resetWriters();

      } else if ("properties".equalsIgnoreCase(localName) && this.inMediaFragment == 0) {
        // Special case for properties
        this.currentFragment = "default";
        // Each properties element starts the "default" list again.
        this._contents.put(this.currentFragment, new ArrayList<>());
        resetWriters();
      }

      // Markup outside any fragment is not serialized.
      if (this.currentFragment != null) {
        this.xml.openElement(uri, localName, true);
        for (int i = 0; i < atts.getLength(); i++) {
          String auri = atts.getURI(i);
          // An empty attribute namespace is turned into null so the attribute is written without a
          // namespace.
          if (auri != null && auri.length() == 0) auri = null;
          this.xml.attribute(auri, atts.getLocalName(i), atts.getValue(i));
        }
      }
    }

    // The depth is raised after the checks above, so the media fragment element itself counts as
    // outside, and endElement lowers it first to match.
    if (PSMLContentUtils.isMediaFragmentElement(localName))
      this.inMediaFragment++;
  }

  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {
    if (PSMLContentUtils.isMediaFragmentElement(localName))
      this.inMediaFragment--;
    if (this.buildStructure)
      super.endElement(uri, localName, name);

    if (("xref".equalsIgnoreCase(localName) || "blockXref".equalsIgnoreCase(localName) || "image".equalsIgnoreCase(localName) || "link".equalsIgnoreCase(localName)) && this.inMediaFragment == 0) {
      // An end tag with no recorded XRef, for example one inside a media fragment, is ignored.
      if (this.currentXRef == null) return;
      // A fresh writer means the fragment text that follows the XRef starts a new part and does
      // not repeat the earlier text.
      resetWriters();
      String content = this.currentXRefContent == null ? null : this.currentXRefContent.toString();
      if (content != null && !content.isEmpty()) {
        this.currentXRef.setContent(content);
        // For a manual display with no title, the title becomes the plain text of the content.
        if ("manual".equals(this.currentXRef.getDisplay())) {
          String title = this.currentXRef.getTitle();
          if (title == null || title.isEmpty())
            this.currentXRef.setTitle(XMLHelpers.xmlToText(content));
        }
      }
      this.currentXRef = null;
      this.currentXRefContent = null;

    } else if (this.currentXRefContent != null) {
      this.currentXRefContent.closeElement();

    } else if (this.currentFragment != null || PSMLContentUtils.isFragmentElement(localName) || "properties".equalsIgnoreCase(localName)) {
      if (this.currentFragment != null) {
        // The close tag is written as raw markup using the qualified name.
        this.xml.writeXML("</"+name+">");
      }

      if ((PSMLContentUtils.isFragmentElement(localName) || "properties".equalsIgnoreCase(localName)) && this.inMediaFragment == 0) {
        addContent(this.xml.toString());

        // We may have to remove content parts
        if (this.currentFragment != null) {
          // The list of a properties element is always kept; any other fragment with only text
          // parts is removed. For example, a fragment holding just a paragraph disappears from
          // getFragments.
          boolean removeContents = !"properties".equalsIgnoreCase(localName);
          List<ContentPart> parts = this._contents.get(this.currentFragment);
          for (int i = 0; removeContents && i < parts.size(); i++) {
            if (parts.get(i).xrefContent != null) {
              removeContents = false;
            }
          }
          if (removeContents) {
            this._contents.remove(this.currentFragment);
          }
        }

        // Clearing the fragment means the text between fragments is neither serialized nor stored.
        this.currentFragment = null;
      }
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (this.buildStructure)
      super.characters(ch, start, length);

    if (this.currentXRef != null) {
      // currentXRefContent is set and cleared together with currentXRef, so it is non-null here.
      this.currentXRefContent.writeText(ch, start, length);

    } else if (this.currentFragment != null) {
      this.xml.writeText(ch, start, length);
    }
  }

  @Override
  public void endDocument() throws SAXException {
    // Flushes the remaining text; addContent ignores it when no fragment is open.
    addContent(this.xml.toString());
  }

  public Iterator<String> getFragments() {
    // The keys come from a ConcurrentHashMap, so they are not returned in document order.
    return this._contents.keySet().iterator();
  }

  /**
   * Joins the parts in order. Each XRef part is rendered through ContentPart.toString. An unknown
   * fragment gives an empty builder.
   */
  public StringBuilder getContents(String fragment) {
    StringBuilder newContents = new StringBuilder();
    List<ContentPart> contents = this._contents.get(fragment);
    if (contents != null) {
      for (ContentPart part : contents) {
        newContents.append(part.toString());
      }
    }
    return newContents;
  }

  public Iterator<XRef> getXRefs(String fragment) {
    List<XRef> xrefs = new ArrayList<>();
    List<ContentPart> contents = this._contents.get(fragment);
    if (contents != null) {
      for (ContentPart part : contents) {
        if (part.xrefContent != null)
          xrefs.add(part.xrefContent);
      }
    }
    return xrefs.iterator();
  }

  public List<String> getErrors() {
    return this.errors;
  }

  /**
   * Set a fragment to only process when parsing.
   *
   * @param fragment The fragment to only process.
   */
  public void setOnlyFragment(String fragment) {
    // Only the current fragment is preset. Parts are stored only after a list is created for that
    // key when a fragment element starts.
    this.currentFragment = fragment;
  }

  public void parse(InputStream xmlContents) throws SAXException, IOException, ParserConfigurationException {
    // The parser factory is static, created on the first parse and reused by later parses.
    if (factory == null)
      initFactory();

    XMLReader reader = factory.newSAXParser().getXMLReader();
    reader.setContentHandler(this);
    reader.setErrorHandler(new FatalErrorHandler());

    reader.parse(new InputSource(xmlContents));
  }

  /**
   * Initialise the factory
   *
   * @throws SAXException If thrown while parsing the document.
   * @throws ParserConfigurationException If the parser is incorrectly configured.
   */
  private static void initFactory() throws SAXException, ParserConfigurationException {
    SAXParserFactory f = XMLHelpers.safeSAXParserFactory();
    f.setValidating(false);
    // Namespace awareness is needed so SAX supplies local names and prefix mapping events.
    f.setNamespaceAware(true);
    factory = f;
  }

  private void resetWriters() {
    // A new writer starts with no prefixes, so the mappings currently in scope are registered
    // again.
    this.xml = new XMLStringWriter(XML.NamespaceAware.Yes);
    for (Map.Entry<String,String> ns : this.namespaces.entrySet()) {
      this.xml.setPrefixMapping(ns.getValue(), ns.getKey());
    }
  }

  private void addContent(String content) {
    if (this.currentFragment == null) return;
    List<ContentPart> contents = this._contents.get(this.currentFragment);
    // Parts are dropped when no fragment is open or its list was removed.
    if (contents == null) return;
    contents.add(new ContentPart(content));
  }

  private void addContent(XRef xref) {
    if (this.currentFragment == null) return;
    List<ContentPart> contents = this._contents.get(this.currentFragment);
    if (contents == null) return;
    contents.add(new ContentPart(xref, this.includeUnresolvedXRefs));
  }

  /**
   * Content part for the fragment contents.
   * The part can contain text or an XRef.
   */
  private static class ContentPart {
    /**
     * Exactly one of stringContent and xrefContent is non-null, as set by the two constructors.
     */
    private final String stringContent;
    private final XRef   xrefContent;
    private final boolean includeUnresolvedXRefs;
    public ContentPart(String content) {
      this.stringContent = content;
      this.xrefContent = null;
      this.includeUnresolvedXRefs = false;
    }
    public ContentPart(XRef xref, boolean unresolved) {
      this.stringContent = null;
      this.xrefContent = xref;
      this.includeUnresolvedXRefs = unresolved;
    }
    @Override
    public String toString() {
      if (this.stringContent != null)
        return this.stringContent;
      // An unresolved XRef, one with a null uriid, renders as an empty string unless unresolved
      // XRefs were included when the part was created.
      if (this.xrefContent.getUriid() == null && !this.includeUnresolvedXRefs)
        return "";
      XMLStringWriter xsw = new XMLStringWriter(XML.NamespaceAware.No);
      try {
        this.xrefContent.xRefToPSML(xsw, null, true, true);
      } catch (IOException ex) {
        // The IOException is wrapped in an unchecked exception because toString cannot throw
        // checked exceptions.
        throw new UnforeseenException(ex);
      }
      return xsw.toString();
    }
  }

}
