package com.obvavik.psml.mediator;

import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.document.StructureBuilder;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.xml.FatalErrorHandler;
import com.obvavik.db.Database;
import com.obvavik.db.model.URI;
import com.obvavik.load.edits.ContentPart;
import com.obvavik.load.edits.Fragment;
import com.obvavik.url.DefaultURLCreator;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads PSML and loads fragments.
 *
 */
public final class DocumentContentLoader extends StructureBuilder {

  /**
   * Prefix of every message added to errors when writing to an XML writer fails; parsing continues
   * after such a failure.
   */
  private static final String XML_WRITING_FAILED = "Failed to write XML output: ";
  /**
   * ID of the fragment that holds the document properties and metadata; it is dropped if it ends
   * up with no content.
   */
  private static final String METADATA_FRAGMENT = "default";

  /**
   * SAX Factory to create the XML parser.
   */
  private static SAXParserFactory factory = null;

  /**
   * List of errors and warnings.
   */
  private final List<String> errors = new ArrayList<>();
  private final List<String> warnings = new ArrayList<>();

  /**
   * A list of the contents of the current fragment / section being processed.
   */
  private final List<ContentPart> contents = new ArrayList<>();

  /**
   * The sections that cannot be overwritten.
   */
  private final List<String> lockedSections = new ArrayList<>();

  /**
   * The set of all fragments contained within the PSML documnet.
   */
  private final Map<String, Fragment> fragments = new ConcurrentHashMap<>();

  /**
   * The following hold text content and the current XML output being written.
   */
  private final StringBuilder tempCharacters = new StringBuilder();
  /**
   * Each content part is written twice: writer keeps the exact XML, while comparisonWriter keeps a
   * copy without whitespace-only text, used for comparison.
   */
  private Writer writer = new StringWriter();
  private XMLWriter xml = new XMLWriterNSImpl(this.writer, false);

  /**
   * Used to build up the structure of the PSM document
   */
  private boolean buildStructure = false;

  /**
   * The following hold text content and the current XML output being written.
   */
  private Writer comparisonWriter = new StringWriter();
  private XMLWriter comparisonXml = new XMLWriterNSImpl(comparisonWriter, false);

  /**
   * A list of prefixes and namespaces used by the XML documents.
   */
  private final Map<String,String> namespaces = new HashMap<>();

  /**
   * The current fragment being processed.
   */
  private Fragment currentFragment = null;

  /**
   * The current section being processed.
   */
  private String currentSectionId = null;

  /**
   * Used to resolve the targets of XRefs.
   */
  private final DefaultURLCreator urlCreator;

  /**
   * The URI of the PSML document being edited (to create XRefs).
   */
  private final URI currentUri;

  /**
   * The database used to resolve the targets of XRefs.
   */
  private final Database database;

  /**
   * The following fields track when processing a note.
   */
  private String currentLocatorFragment = null;
  private String noteTitle = null;
  private String noteContent = null;
  private String noteLabels = null;

  /**
   * Set to <code>true</code> when the parser should store the current text.
   */
  private boolean storeText = false;

  /**
   * Set to <code>true</code> when in documentinfo.
   */
  private boolean inDocumentInfo = false;

  /**
   * Set to <code>true</code> when white space is significant.
   */
  private boolean whiteSpaceSignificant = false;

  /**
   * Set to <code>true</code> if important elements (URI) are different.
   */
  private boolean ignoreUriIdOnXRefCreate = false;

  /**
   * Set to <code>true</code> if new fragments can be created.
   */
  private boolean createNewFragments = false;

  /**
   * Creates a new content loader.
   *
   */
  public DocumentContentLoader(URI uri, Database db, DefaultURLCreator urlCreator) {
    this.currentUri = uri;
    this.urlCreator = urlCreator;
    this.database = db;
  }

  /**
   * Enables building the document structure while loading.
   */
  void setBuildStructure() {
    this.buildStructure = true;
  }

  // SAX handler implementation
  // ------------------------------------------------------------------------

  /**
   * Handle a namespace.
   *
   * @param prefix the namespace prefix.
   * @param uri    the namespace URI.
   */
  @Override
  public void startPrefixMapping(String prefix, String uri) {
    // Mappings are recorded so that resetWriters can declare them again on each new pair of
    // writers.
    this.namespaces.put(prefix, uri);
    this.xml.setPrefixMapping(uri, prefix);
    this.comparisonXml.setPrefixMapping(uri, prefix);
  }

  /**
   * Handle a namespace.
   *
   * @param prefix the namespace prefix.
   */
  @Override
  public void endPrefixMapping(String prefix) {
    // Only the map is updated; writers already created keep the mapping until they are replaced.
    this.namespaces.remove(prefix);
  }

  /**
   * Handle a new element.
   *
   * @param uri       the URI of the element's namespace.
   * @param localName the local name of the element, without prefix.
   * @param qName     the qName of the element, with prefix.
   * @param atts      the element's attributes.
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    // Compare blocks are skipped entirely, including nested elements, until the matching end tag
    // clears inCompare.
    boolean isFragment = PSMLContentUtils.isFragmentElement(localName);

    if ("compareto".equals(localName) || "compare".equals(localName)) {
      this.inCompare = true;
    }
    if (this.inCompare) {
      return;
    }

    boolean stripMediaFragment = false;

    // ** Notes, Fragments, Sections and document info **
    if (this.inMediaFragment==0) {
      if ("locator".equals(localName)) {
        // Create a new fragment, mark as deleted if no fragment is specified
        String locFragment = atts.getValue("fragment");
        if (locFragment != null) {
          // A locator first creates the fragment as deleted; it is undeleted only if a matching
          // fragment element follows. IDs are mapped case-insensitively through getFragmentIDs.
          this.currentLocatorFragment = this.getFragmentIDs().getOrDefault(locFragment.toLowerCase(), locFragment);
          Fragment frag = new Fragment(this.currentLocatorFragment, "application/vnd.obvavik.psml+xml");
          frag.setDeleted(true);
          frag.setEditXLinkID(atts.getValue("editid"));
          this.fragments.put(this.currentLocatorFragment, frag);
        } else {
          this.currentLocatorFragment = null;
        }

      } else if ("labels".equals(localName) || this.noteTitle!=null && "content".equals(localName)) {
        this.storeText = true;
        this.tempCharacters.setLength(0);

      } else if ("note".equals(localName)) {
        this.noteTitle = atts.getValue("title");

      } else if (isFragment && !"true".equals(atts.getValue("deleted"))) {
        String frag = atts.getValue("id");
        if (frag != null) {
          // Reusing the fragment already registered by a locator keeps its edit ID and labels and
          // clears the deleted flag.
          String fragid = this.getFragmentIDs().getOrDefault(frag.toLowerCase(), frag);
          this.currentFragment = this.fragments.get(fragid);
          if (this.currentFragment == null) {
            this.currentFragment = new Fragment(fragid, "application/vnd.obvavik.psml+xml");
            this.fragments.put(fragid, this.currentFragment);
          } else {
            this.currentFragment.setDeleted(false);
          }

          // Use the current section as parent
          this.currentFragment.setSectionId(this.currentSectionId);

          // Check other attributes
          String mediatype = atts.getValue("mediatype");
          if (mediatype != null) {
            this.currentFragment.setContentType(mediatype);
          }
          String labels = atts.getValue("labels");
          if (labels != null) {
            this.currentFragment.setLabels(labels);
          }

          // Each fragment starts with fresh writers so no content from the previous fragment leaks
          // in.
          resetWriters();

          // Media fragment elements are not copied into the content; only their children are.
          stripMediaFragment = PSMLContentUtils.isMediaFragmentElement(localName);
        }

      } else if ("section".equals(localName)) {
        this.currentSectionId = atts.getValue("id");
        if ("false".equals(atts.getValue("overwrite"))) {
          // A section with overwrite="false" locks its fragments; allowsOverwrite checks this by
          // section ID.
          this.lockedSections.add(this.currentSectionId);
        }

      } else if ("fragments".equals(localName)) {
        this.currentSectionId = "fragments";
        if ("false".equals(atts.getValue("overwrite"))) {
          this.lockedSections.add(this.currentSectionId);
          // A locked fragments section is the only case that allows new fragments to be created.
          this.createNewFragments = true;
        }
        // assign all fragments to that section
        for (Map.Entry<String, Fragment> fragment : this.fragments.entrySet()) {
          // do not assign default here
          if (!fragment.getKey().equals("default")) {
            Fragment frag = fragment.getValue();
            if (frag.sectionId() == null) {
              frag.setSectionId(this.currentSectionId);
            }
          }
        }

      } else if ("documentinfo".equals(localName)) {
        this.inDocumentInfo = true;

      // Extract URI to see if document has changed
      } else if (this.inDocumentInfo && "uri".equals(localName)) {
        String scheme = atts.getValue("scheme");
        String host = atts.getValue("host");
        String port = atts.getValue("port");
        if (scheme != null && host != null && port != null) {
          // If the document's own scheme, host or port differs from the URI being loaded, new
          // XRefs ignore URI IDs. Any missing attribute leaves the previous flag as it was.
          this.ignoreUriIdOnXRefCreate = !scheme.equals(this.currentUri.getScheme())
                                   || !host.equals(this.currentUri.getHost().getName())
                                   || !port.equals(String.valueOf(this.currentUri.getPort()));
        }

      } else if ("properties".equals(localName)) {
        // Create the default fragment to contain the PSML properties
        String fragid = METADATA_FRAGMENT;
        this.currentFragment = new Fragment(fragid, "application/vnd.obvavik.psml+xml");
        this.fragments.put(fragid, this.currentFragment);
        resetWriters();

      } else if ("metadata".equals(localName)) {
        // all metadata is loaded into the default fragment
        this.currentLocatorFragment = METADATA_FRAGMENT;
      }
    }

    // ** Remember last contents **
    if (this.currentFragment != null) {
      // If it's an XRef
      if (this.inMediaFragment==0 && ("xref".equalsIgnoreCase(localName)
              || "blockxref".equalsIgnoreCase(localName)
              || "image".equalsIgnoreCase(localName)
              || "link".equalsIgnoreCase(localName))) {
        // Use the current contents
        XRef xr = new XRef(this.currentUri, this.currentFragment.getFragment(), atts, localName, false, this.ignoreUriIdOnXRefCreate);
        try {
          // Writing empty text closes any pending start tag, so the writer holds complete markup
          // before it is cut off into a content part.
          this.xml.writeText("");
          // Remove leading and trailing whitespaces unless white space is significant
          String s = this.tempCharacters.toString();
          if (!s.trim().isEmpty() || this.whiteSpaceSignificant) {
            this.comparisonXml.writeText(s);
          }
          this.tempCharacters.setLength(0);
          this.comparisonXml.writeText("");
        } catch (IOException e) {
          this.errors.add(XML_WRITING_FAILED + e.getMessage());
        }
        // Content is split around each XRef: the text so far becomes a part, then the XRef itself;
        // the XRef's inner content goes to fresh writers and is attached when the element ends.
        this.contents.add(new ContentPart(this.writer.toString(), this.comparisonWriter.toString()));
        this.contents.add(new ContentPart(xr));
        resetWriters();

      } else {
        // Other elements
        try {
          // The media fragment element itself is not written
          if (!stripMediaFragment) {
            // An empty namespace URI is passed as null so the element is written without a
            // namespace.
            this.xml.openElement(uri != null && !uri.isEmpty() ? uri : null, localName, true);
          }
          // Remove leading and trailing whitespaces unless white space is significant
          String s = this.tempCharacters.toString();
          if (!s.trim().isEmpty() || this.whiteSpaceSignificant) {
            this.comparisonXml.writeText(s);
          }
          this.tempCharacters.setLength(0);
          if (!stripMediaFragment) {
            this.comparisonXml.openElement(uri != null && !uri.isEmpty() ? uri : null, localName, true);
            for (int i = 0; i < atts.getLength(); i++) {
              String auri = atts.getURI(i);
              // An empty attribute namespace is treated as none, the same as for element names.
              if (auri != null && auri.length() == 0) {
                auri = null;
              }
              String name = atts.getLocalName(i);
              String value = atts.getValue(i);

              // omit the labels of fragments
              if (!isFragment || !"labels".equals(name)) {
                if (isFragment && "id".equalsIgnoreCase(name)) {
                  value = this.getFragmentIDs().getOrDefault(value.toLowerCase(), value);
                }
                this.xml.attribute(auri, name, value);
                this.comparisonXml.attribute(auri, name, value);
              }
            }
          }
        } catch (IOException ioe) {
          this.errors.add(XML_WRITING_FAILED + ioe.getMessage());
        }
      }
    }

    // ** Build structure **
    if (this.buildStructure) {
      // When building structure, the superclass tracks media fragment depth itself; otherwise it
      // is counted here.
      super.startElement(uri, localName, qName, atts);

    } else if (PSMLContentUtils.isMediaFragmentElement(localName)) {
      this.inMediaFragment++;
    }

    // are whitespaces relevant?
    if (inMediaFragment==0 && ("heading".equals(localName) || "para".equals(localName) || "preformat".equals(localName))) {
      this.whiteSpaceSignificant = true;
    }
  }

  /**
   * Handle the end of an element.
   *
   * @param uri       the URI of the element's namespace.
   * @param localName the local name of the element, without prefix.
   * @param name      the qName of the element, with prefix.
   */
  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {

    // ** Build structure **
    if (!this.inCompare && this.buildStructure) {
      // Elements in compare blocks are skipped here, so that this mirrors the update made in
      // startElement.
      super.endElement(uri, localName, name);

    } else if (!this.inCompare && PSMLContentUtils.isMediaFragmentElement(localName)) {
      this.inMediaFragment--;
    }

    if ("compareto".equals(localName) || "compare".equals(localName)) {
      this.inCompare = false;
      return;
    } else if (this.inCompare) {
      return;
    }

    if (this.inMediaFragment==0) {
      // ** Mark end of section **
      if ("section".equals(localName) || "fragments".equals(localName)) {
        this.currentSectionId = null;
      }

      // ** Notes, Fragments, Sections and document info **
      if (this.currentLocatorFragment!=null && this.noteTitle != null) {
        switch (localName) {
          case "labels":
            this.noteLabels = this.tempCharacters.toString();
            break;
          case "content":
            this.noteContent = this.tempCharacters.toString();
            break;
          case "note":
            // The fragment the locator or metadata start registered, created here if it does not exist.
            Fragment f = this.fragments.computeIfAbsent(this.currentLocatorFragment, k -> new Fragment(k, "application/vnd.obvavik.psml+xml"));
            f.addNote(this.noteTitle, this.noteContent, this.noteLabels);
            this.noteTitle = null;
            this.noteContent = null;
            this.noteLabels = null;
            break;
          default:
            break;
        }

      } else if (this.currentLocatorFragment != null && "labels".equals(localName)) {
        Fragment f = this.fragments.get(this.currentLocatorFragment);
        f.setLabels(this.tempCharacters.toString());

      } else if ("locator".equals(localName)) {
        this.currentLocatorFragment = null;

      } else if ("documentinfo".equals(localName)) {
        this.inDocumentInfo = false;
      } else if ("metadata".equals(localName)) {
        this.currentLocatorFragment = null;
      }
    }


    // ** Fragment contents **
    if (this.currentFragment != null) {
      // XRef
      if (this.inMediaFragment==0 && ("xref".equalsIgnoreCase(localName)
              || "blockxref".equalsIgnoreCase(localName)
              || "image".equalsIgnoreCase(localName)
              || "link".equalsIgnoreCase(localName))) {
        String xrefText = this.writer.toString();
        // The writer now holds only the XRef's inner content, because the writers were reset at
        // the XRef start.
        if (xrefText.length() > 0) {
          // The last part is the XRef only if nothing else was added in between; the hasXRef check
          // guards this.
          ContentPart xref = this.contents.get(this.contents.size() - 1);
          if (xref.hasXRef()) {
            XRef xr = xref.getXRef();
            xr.setContent(xrefText);
            // If no title was specified, remove inline tags
            if ("manual".equals(xr.getDisplay())) {
              String title = xr.getTitle();
              if (title == null || title.isEmpty()) {
                // For manual display with no title, the title becomes the plain text of the
                // content.
                xr.setTitle(XMLHelpers.xmlToText(xrefText));
              }
            }
          }
        }
        // Start a new XML before processing further....
        resetWriters();

      } else {
        // Other elements
        try {
          if (!PSMLContentUtils.isMediaFragmentElement(localName)) {
            // The closing tag is written as raw XML with the qName, because the writer did not
            // open it when stripping or resetting.
            this.xml.writeXML("</" + name + ">");
          }
          // Remove leading and trailing whitespaces unless white space is significant
          String s = this.tempCharacters.toString();
          if (!s.trim().isEmpty() || this.whiteSpaceSignificant) {
            this.comparisonXml.writeText(s);
          }
          this.tempCharacters.setLength(0);
          if (!PSMLContentUtils.isMediaFragmentElement(localName)) {
            this.comparisonXml.writeXML("</" + name + ">");
          }
        } catch (IOException ioe) {
          this.errors.add(XML_WRITING_FAILED + ioe.getMessage());
        }
      }
    }

    // Processing the content of the fragment
    if (PSMLContentUtils.isFragmentElement(localName) || "properties".equals(localName)) {
      if (this.inMediaFragment==0 && this.currentFragment != null) {
        try {
          // The fragment's final part is taken when its element or properties ends, then contents
          // are cleared for the next fragment.
          this.writer.close();
          this.comparisonWriter.close();
          this.contents.add(new ContentPart(this.writer.toString(), this.comparisonWriter.toString()));
        } catch (IOException ioe) {
          this.errors.add(XML_WRITING_FAILED + ioe.getMessage());
        }
        setCurrentContents();
        this.contents.clear();
        this.currentFragment = null;
      }

    } // End fragment processing

    // Any text left over is dropped at every end tag, so text never carries past an element
    // boundary.
    this.tempCharacters.setLength(0);

    // are whitespaces relevant?
    if (inMediaFragment==0 && ("heading".equals(localName) || "para".equals(localName) || "preformat".equals(localName))) {
      this.whiteSpaceSignificant = false;
    }
  }

  /**
   * Handle some character data.
   *
   * @param ch     the characters from the XML document.
   * @param start  the start position in the array.
   * @param length the number of characters to read from the array.
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (this.buildStructure) {
      super.characters(ch, start, length);
    }

    // writing only happens within a fragment
    if (this.currentFragment != null) {
      // Handle character data
      try {
        // Text is written to the exact writer at once, but to the comparison writer only when the
        // next tag comes, once whitespace filtering can be decided.
        String s = new String(ch, start, length);
        this.tempCharacters.append(s);
        this.xml.writeText(s);
      } catch (IOException ioe) {
        this.errors.add(XML_WRITING_FAILED + ioe.getMessage());
      }
    } else if (this.storeText) {
      this.tempCharacters.append(ch, start, length);
    }
  }

  @Override
  public void endDocument() {
    // Any part left unattached because a fragment never closed is discarded.
    this.contents.clear();
  }

  /**
   * @return List of all fragments id in the document.
   */
  public Collection<String> getFragments() {
    // This is a live view of the map, so it changes if loading continues.
    return this.fragments.keySet();
  }

  /**
   * Returns the fragment.
   *
   * @param fragment The fragment id.
   * @return The fragment.
   */
  public Fragment getFragment(String fragment) {
    return this.fragments.get(fragment);
  }

  /**
   * Return a list of all errors generated in this document.
   *
   * @return List of errors.
   */
  public List<String> getErrors() {
    return this.errors;
  }

  /**
   * Return a list of all warnings generated in this document.
   *
   * @return List of warnings.
   */
  public List<String> getWarnings() {
    return this.warnings;
  }

  /**
   * Check if fragment can be overwritten.
   *
   * @return <code>true</code> if fragment can be overwritten.
   */
  public boolean allowsOverwrite(Fragment fragment) {
    // A null fragment, or one outside a locked section, can be overwritten.
    return fragment == null || !this.lockedSections.contains(fragment.sectionId());
  }

  /**
   * Check if fragment set allows new fragments
   *
   * @return <code>true</code> if new fragments can be added.
   */
  public boolean canCreateNewFragments() {
    return this.createNewFragments;
  }

  // Private helpers
  // ----------------------------------------------------------------------------------------------

  /**
   * Adds the current contents to the current fragment.
   *
   */
  private void setCurrentContents() {
    boolean empty = true;
    for (ContentPart part : this.contents) {
      if (part.hasXRef()) {
        // Retrieve the PUID
        if (this.urlCreator != null) {
          String basePath = this.currentUri.getPath();
          // The base path is the directory of the document; this assumes the path contains a '/'.
          basePath = basePath.substring(0, basePath.lastIndexOf('/'));
          part.getXRef().retrieveTarget(this.database, this.currentUri.getScheme(), this.currentUri.getHost().getName(),
                                                        this.currentUri.getPort(), basePath, this.urlCreator);
          String warning = part.getXRef().getWarning();
          if (warning != null) {
            this.warnings.add(warning);
          }
          if (part.getXRef().wasModified()) {
            this.currentFragment.setHasModifiedXRefs(true);
          }

          this.currentFragment.addXref(part.getXRef());
        }
        empty = false;
      } else if (part.toString().length() > 0) {
        empty = false;
      }
    }
    // Ignore the default fragment if it did not have any contents
    if (empty && METADATA_FRAGMENT.equals(this.currentFragment.getFragment())) {
      this.fragments.remove(METADATA_FRAGMENT);
    } else {
      this.currentFragment.addContents(this.contents);
    }
  }

  /**
   * Resets current content writers with same namespaces.
   *
   */
  private void resetWriters() {
    this.writer = new StringWriter();
    this.xml = new XMLWriterNSImpl(this.writer, false);
    // A new writer knows no prefixes, so the in-scope mappings are declared again to keep prefixed
    // output consistent.
    for (Map.Entry<String,String> ns : this.namespaces.entrySet()) {
      this.xml.setPrefixMapping(ns.getValue(), ns.getKey());
    }

    this.comparisonWriter = new StringWriter();
    this.comparisonXml = new XMLWriterNSImpl(this.comparisonWriter, false);
    for (Map.Entry<String,String> ns : this.namespaces.entrySet()) {
      this.comparisonXml.setPrefixMapping(ns.getValue(), ns.getKey());
    }
  }

  /**
   * Parses an XML input stream and load the content.
   *
   * @param xmlContents The PSML input to parse.
   *
   * @throws SAXException Should a SAX error occur.
   * @throws IOException  Should an I/O error occur.
   */
  public void parse(InputStream xmlContents) throws SAXException, IOException {
    XMLReader reader;
    try {
      // The factory is created lazily and shared by all instances; this check is not synchronized.
      if (factory == null) {
        initFactory();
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
      // The stream is always closed, even when parsing fails.
      xmlContents.close();
    }
  }

  /**
   * Just inits the SAX Parser Factory.
   *
   * @throws ParserConfigurationException
   *             Should an error occur during parsing.
   * @throws SAXException
   *             Should a SAX error occur.
   */
  private static void initFactory() throws ParserConfigurationException, SAXException {
    SAXParserFactory f = XMLHelpers.safeSAXParserFactory();
    f.setValidating(false);
    // Namespace awareness is needed so localName and the prefix mappings are reported.
    f.setNamespaceAware(true);
    DocumentContentLoader.factory = f;
  }

}
