package com.obvavik.load.edits;

import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.document.StructureBuilder;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.xml.FatalErrorHandler;
import com.obvavik.db.Database;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.url.DefaultURLCreator;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Structure builder that splits a PSML document into its fragments,
 * collecting their contents, xrefs, labels and notes.
 */
public final class PSMLFragmentMediatorHandler extends StructureBuilder {

  /**
   * Prefix for every write failure recorded in the error list; such failures never abort the
   * parse.
   */
  private static final String XML_WRITING_FAILED = "Failed to write XML output: ";

  /**
   * Fragment id that holds the document properties and metadata, and the key under which locators
   * inside metadata record notes and labels.
   */
  private static final String METADATA_FRAGMENT = "default";

  /**
   * Parser factory so we only need to create it once.
   */
  private static SAXParserFactory factory;

  /**
   * Accumulated across the whole parse and returned by reference from getErrors; never cleared by
   * this class.
   */
  private final List<String> errors = new ArrayList<>();

  private final List<String> warnings = new ArrayList<>();

  /**
   * Pieces of the fragment being read, alternating text runs and xrefs in document order; cleared
   * once each fragment is stored.
   */
  private final List<ContentPart> contents = new ArrayList<>();

  /**
   * Section ids declared with overwrite="false"; allowsOverwrite checks fragments against this
   * list.
   */
  private final List<String> lockedSections = new ArrayList<>();

  /**
   * Keyed by fragment id after mapping through getFragmentIDs, so locators and fragment elements
   * with ids differing only in case land on the same entry.
   */
  private final Map<String, Fragment> fragments = new ConcurrentHashMap<>();

  /**
   * Character data not yet written to the comparison output, and the text of labels and note
   * content while storeText is set; cleared after every end tag.
   */
  private final StringBuilder tempCharacters = new StringBuilder();

  /**
   * Used to write to the actual contents of the fragment.
   */
  private Writer writer = new StringWriter();

  /**
   * XML writer for the fragment contents.
   */
  private XMLWriter xml = new XMLWriterNSImpl(this.writer, false);

  /**
   * Whether the overall document structure should also be built.
   */
  private boolean buildStructure = false;

  /**
   * Second output that drops whitespace-only text outside heading, para and preformat, so
   * fragments can be compared without formatting noise.
   */
  private Writer comparisonWriter = new StringWriter();

  private XMLWriter comparisonXml = new XMLWriterNSImpl(this.comparisonWriter, false);

  private final Map<String, String> namespaces = new HashMap<>();

  /**
   * Null while outside a fragment or properties element; characters and elements are only captured
   * while it is set.
   */
  private @Nullable Fragment currentFragment = null;

  private @Nullable String currentSectionId = null;

  private final @Nullable DefaultURLCreator urlCreator;

  private final @Nullable URL uploadUrl;

  private final URI currentUri;

  private final Database database;

  private @Nullable String currentLocatorFragment = null;

  private @Nullable String noteTitle = null;

  private @Nullable String noteContent = null;

  private @Nullable String noteLabels = null;

  /**
   * Set by labels, or by content inside a note, so text outside fragments is buffered; it stays
   * set for the rest of the parse.
   */
  private boolean storeText = false;

  /**
   * True only inside documentinfo, where uri elements give the source server of the document.
   */
  private boolean ignoreUri = false;

  /**
   * Used to determine whether whitespace can be ignored as formatting.
   */
  private boolean whiteSpaceSignificant = false;

  /**
   * Set when the source server's scheme, host or port differ from the current URI; passed to each
   * XRef built afterwards.
   */
  private boolean useUriId = false;

  /**
   * Set only by a fragments element with overwrite="false".
   */
  private boolean createNewFragments = false;

  public PSMLFragmentMediatorHandler(URI uri, Database db, @Nullable DefaultURLCreator urlCreator, @Nullable URL uploadUrl) {
    this.currentUri = uri;
    this.database = db;
    this.urlCreator = urlCreator;
    this.uploadUrl = uploadUrl;
  }

  /**
   * Once called, every SAX event is also passed to the parent builder, and media fragment depth is
   * then left to the parent.
   */
  void setBuildStructure() {
    this.buildStructure = true;
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    // Kept so that writers recreated by resetWriters declare the same prefixes.
    this.namespaces.put(prefix, uri);
    this.xml.setPrefixMapping(uri, prefix);
    this.comparisonXml.setPrefixMapping(uri, prefix);
  }

  @Override
  public void endPrefixMapping(String prefix) {
    this.namespaces.remove(prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

    // Must be computed before the compare check so attribute handling further down knows whether
    // this is a fragment.
    boolean isFragment = PSMLContentUtils.isFragmentElement(localName);

    // Everything under compare or compareto is skipped until its end tag; nested compare elements
    // are not counted.
    if ("compareto".equals(localName) || "compare".equals(localName)) {
      this.inCompare = true;
    }
    if (this.inCompare) {
      // We don't care about the compare/compareto elements
      return;
    }

    boolean stripMediaFragment = false;
    // Structural elements inside a media fragment are treated as content, not as document
    // structure.
    if (this.inMediaFragment == 0) {
      if ("locator".equals(localName)) {
        String locFragment = atts.getValue("fragment");
        if (locFragment != null) {
          // Lowercased for the lookup; an id with no mapping is used as written.
          this.currentLocatorFragment = getFragmentIDs().getOrDefault(locFragment.toLowerCase(), locFragment);
          Fragment frag = new Fragment(this.currentLocatorFragment, "application/vnd.obvavik.psml+xml");
          // We assume it's a deleted fragment until it's found in the content
          frag.setDeleted(true);
          frag.setEditXLinkID(atts.getValue("editid"));
          this.fragments.put(this.currentLocatorFragment, frag);
        } else {
          this.currentLocatorFragment = null;
        }

      } else if ("labels".equals(localName) || this.noteTitle != null && "content".equals(localName)) {
        this.storeText = true;
        this.tempCharacters.setLength(0);
      } else if ("note".equals(localName)) {
        this.noteTitle = atts.getValue("title");
      } else if (isFragment && !"true".equals(atts.getValue("deleted"))) {
        // A fragment element that is not deleted
        String frag = atts.getValue("id");
        if (frag != null) {
          String fragid = getFragmentIDs().getOrDefault(frag.toLowerCase(), frag);
          // Reuse the fragment declared by a locator, if any
          this.currentFragment = this.fragments.get(fragid);
          if (this.currentFragment == null) {
            this.currentFragment = new Fragment(fragid, "application/vnd.obvavik.psml+xml");
            this.fragments.put(fragid, this.currentFragment);
          } else {
            // Found in the content, so the locator's deleted assumption no longer holds.
            this.currentFragment.setDeleted(false);
          }
          this.currentFragment.setSectionId(this.currentSectionId);

          // Get the mediatype if specified
          String mediatype = atts.getValue("mediatype");
          if (null != mediatype) {
            this.currentFragment.setContentType(mediatype);
          }

          // Get the labels if specified
          String labels = atts.getValue("labels");
          if (null != labels) {
            this.currentFragment.setLabels(labels);
          }

          // Reset the buffers for incoming elements
          resetWriters();

          // The media fragment element itself is not written into its own contents.
          stripMediaFragment = PSMLContentUtils.isMediaFragmentElement(localName);
        }

      } else if ("section".equals(localName)) {
        this.currentSectionId = atts.getValue("id");
        if ("false".equals(atts.getValue("overwrite"))) {
          // A section without an id adds null here, which then matches fragments whose section id
          // is null.
          this.lockedSections.add(this.currentSectionId);
        }
      } else if ("fragments".equals(localName)) {
        this.currentSectionId = "fragments";
        if ("false".equals(atts.getValue("overwrite"))) {
          this.lockedSections.add(this.currentSectionId);
          this.createNewFragments = true;
        }
        // Fragments declared earlier by locators get their section assigned here.
        for (Map.Entry<String, Fragment> f : this.fragments.entrySet()) {
          // Ignore default fragment which is likely to have null section id
          if (!f.getKey().equals(METADATA_FRAGMENT)) {
            Fragment frag = f.getValue();
            // If a fragments section is defined, then fragments with no section id belong to that section
            if (frag.sectionId() == null) {
              frag.setSectionId(this.currentSectionId);
            }
          }
        }

      } else if ("documentinfo".equals(localName)) {
        this.ignoreUri = true;
      } else if (this.ignoreUri && "uri".equals(localName)) {
        // Ignore URI ids on xrefs when the document comes from another server
        String scheme = atts.getValue("scheme");
        String host = atts.getValue("host");
        String port = atts.getValue("port");
        if (scheme != null && host != null && port != null) {
          // Equality is tested on strings, so the port attribute must match the decimal form of
          // the URI's port exactly.
          this.useUriId = !scheme.equals(this.currentUri.getScheme()) || !host.equals(this.currentUri.getHost().getName()) || !port.equals(String.valueOf(this.currentUri.getPort()));
        }

      } else if ("properties".equals(localName)) {
        // Properties are stored in the default fragment
        String fragid = METADATA_FRAGMENT;
        // Replaces any default fragment already recorded, including one holding locator notes from
        // metadata.
        this.currentFragment = new Fragment(fragid, "application/vnd.obvavik.psml+xml");
        this.fragments.put(fragid, this.currentFragment);
        resetWriters();
      } else if ("metadata".equals(localName)) {
        // Metadata applies to the default fragment
        this.currentLocatorFragment = METADATA_FRAGMENT;
      }
    }

    if (this.currentFragment != null) {
      // Add to the contents of the current fragment
      if (this.inMediaFragment == 0 && ("xref".equalsIgnoreCase(localName) || "blockxref".equalsIgnoreCase(localName) || "image".equalsIgnoreCase(localName) || "link".equalsIgnoreCase(localName))) {
        XRef xr = new XRef(this.currentUri, this.currentFragment.getFragment(), atts, localName, false, this.useUriId);
        try {
          // Flush the current buffers of anything that preceded the xref
          this.xml.writeText("");
          String s = this.tempCharacters.toString();
          if (!s.trim().isEmpty() || this.whiteSpaceSignificant) {
            this.comparisonXml.writeText(s);
          }
          this.tempCharacters.setLength(0);
          this.comparisonXml.writeText("");
        } catch (IOException e) {
          this.errors.add(XML_WRITING_FAILED+e.getMessage());
        }
        // Text before the xref becomes its own part, then the xref follows, and both writers start
        // fresh so the xref's children are collected apart.
        this.contents.add(new ContentPart(this.writer.toString(), this.comparisonWriter.toString()));
        this.contents.add(new ContentPart(xr));
        resetWriters();
      } else {
        try {
          if (!stripMediaFragment) {
            // default to no namespace
            this.xml.openElement(uri != null && !uri.isEmpty() ? uri : null, localName, true);
          }
          // Flush the current buffers of anything that preceded the element
          String s = this.tempCharacters.toString();
          if (!s.trim().isEmpty() || this.whiteSpaceSignificant) {
            this.comparisonXml.writeText(s);
          }
          // Clear the buffers
          this.tempCharacters.setLength(0);

          if (!stripMediaFragment) {
            this.comparisonXml.openElement(uri != null && !uri.isEmpty() ? uri : null, localName, true);

            for (int i=0; i < atts.getLength(); i++) {
              String auri = atts.getURI(i);
              // default to no namespace
              if (auri != null && auri.length() == 0) auri = null;

              String name = atts.getLocalName(i);
              String value = atts.getValue(i);
              if (isFragment && "labels".equals(name)) {
                continue; // do not add labels
              }
              if (isFragment    && "id".equalsIgnoreCase(name)) {
                // The written id is normalised to the same mapped id used as the fragment key.
                value = this.getFragmentIDs().getOrDefault(value.toLowerCase(), value);
              }

              this.xml.attribute(auri, name, value);
              this.comparisonXml.attribute(auri, name, value);
            }
          }
        } catch (IOException ioe) {
          this.errors.add(XML_WRITING_FAILED+ioe.getMessage());
        }
      }
    }

    if (this.buildStructure) {
      // Add to overall document structure
      super.startElement(uri, localName, qName, atts);
    } else if (PSMLContentUtils.isMediaFragmentElement(localName)) {
      // Depth counter, so nested media fragments keep structural handling off until the outermost
      // one closes.
      this.inMediaFragment++;
    }

    // Whitespace-only text is kept in the comparison output only within these blocks; nesting is
    // not counted, so the first such end tag clears it.
    if (0 == this.inMediaFragment && ("heading".equals(localName) || "para".equals(localName) || "preformat".equals(localName))) {
      this.whiteSpaceSignificant = true;
    }
  }

  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {

    if (this.buildStructure) {
      // Add to overall document structure
      super.endElement(uri, localName, name);
    } else if (!this.inCompare && PSMLContentUtils.isMediaFragmentElement(localName)) {
      this.inMediaFragment--;
    }

    // Runs after the parent builder, so compare elements are still passed to the structure.
    if ("compareto".equals(localName) || "compare".equals(localName)) {
      this.inCompare = false;
      // We don't care about the compare/compareto elements
      return;
    }
    // Like startElement, nothing inside compare reaches the fragment handling below.
    if (this.inCompare)
      return;

    if (0 == this.inMediaFragment) {
      if ("section".equals(localName) || "fragments".equals(localName)) {
        this.currentSectionId = null;
      }
      if (this.currentLocatorFragment != null && this.noteTitle != null) {
        switch (localName) {
          case "labels":
            this.noteLabels = this.tempCharacters.toString();
            break;
          case "content":
            this.noteContent = this.tempCharacters.toString();
            break;
          case "note":
            // The note is added to the fragment the enclosing locator declared, or to the default
            // fragment inside metadata, which is created here if it does not exist.
            Fragment f = this.fragments.computeIfAbsent(this.currentLocatorFragment, k -> new Fragment(k, "application/vnd.obvavik.psml+xml"));
            f.addNote(this.noteTitle, this.noteContent, this.noteLabels);

            // Clear the title, content and labels, so each note only has its own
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
        this.ignoreUri = false;
      } else if ("metadata".equals(localName)) {
        this.currentLocatorFragment = null;
      }
    }

    if (this.currentFragment != null) {
      // Add to the contents of the current fragment
      if (this.inMediaFragment == 0 && ("xref".equalsIgnoreCase(localName) || "blockxref".equalsIgnoreCase(localName) || "image".equalsIgnoreCase(localName) || "link".equalsIgnoreCase(localName))) {
        // Holds only the xref's children, since the writers were reset when the xref opened.
        String xrefText = this.writer.toString();
        if (xrefText.length() > 0) {
          // add to the xref, not the tempCharacters buffer, because this could have xref children
          ContentPart xref = this.contents.get(this.contents.size()-1);
          if (xref.hasXRef()) {
            XRef xr = xref.getXRef();
            xr.setContent(xrefText);
            // Manual xrefs with no title take the plain text of their content as the title.
            if ("manual".equals(xr.getDisplay())) {
              String title = xr.getTitle();
              if (title == null || title.isEmpty()) {
                xr.setTitle(XMLHelpers.xmlToText(xrefText));
              }
            }
          }
        }
        resetWriters();
      } else {
        try {
          // Add the closing element to the current fragment contents
          if (!PSMLContentUtils.isMediaFragmentElement(localName)) {
            // Closing tags are written raw from the qualified name, matching the open tags left
            // unclosed by openElement.
            this.xml.writeXML("</"+name+">");
          }
          // Flush the current buffers of anything that preceded the closing tag
          String s = this.tempCharacters.toString();
          if (!s.trim().isEmpty() || this.whiteSpaceSignificant) {
            this.comparisonXml.writeText(s);
          }
          // Clear the buffers
          this.tempCharacters.setLength(0);
          if (!PSMLContentUtils.isMediaFragmentElement(localName)) {
            this.comparisonXml.writeXML("</"+name+">");
          }
        } catch (IOException ioe) {
          this.errors.add(XML_WRITING_FAILED+ioe.getMessage());
        }
      }
    }

    // Closes the fragment only at top level, so a nested fragment element inside a media fragment
    // does not end the outer one.
    if ((PSMLContentUtils.isFragmentElement(localName) || "properties".equals(localName)) && 0 == this.inMediaFragment) {
      if (this.currentFragment != null) {
        // Save the remaining contents of the current fragment
        try {
          this.writer.close();
          this.comparisonWriter.close();
          this.contents.add(new ContentPart(this.writer.toString(), this.comparisonWriter.toString()));
        } catch (IOException ioe) {
          this.errors.add(XML_WRITING_FAILED+ioe.getMessage());
        }
        // Just set the saved contents as the contents of the current fragments
        setCurrentContents();
        this.contents.clear();
        this.currentFragment = null;
      }
    }
    // Runs for every end tag, so text before a closing element never carries into the next
    // element.
    this.tempCharacters.setLength(0);
    if (0 == this.inMediaFragment && ("heading".equals(localName) || "para".equals(localName) || "preformat".equals(localName))) {
      this.whiteSpaceSignificant = false;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (this.buildStructure) {
      // Add to overall document structure
      super.characters(ch, start, length);
    }

    if (this.currentFragment != null) {
      try {
        String s = new String(ch, start, length);
        this.tempCharacters.append(s);
        this.xml.writeText(s);
      } catch (IOException ioe) {
        this.errors.add(XML_WRITING_FAILED+ioe.getMessage());
      }
    } else if (this.storeText) {
      this.tempCharacters.append(ch, start, length);
    }
  }

  @Override
  public void endDocument() {
    // Parts not stored by a closing fragment element are dropped.
    this.contents.clear();
  }

  public Collection<String> getFragments() {
    return this.fragments.keySet();
  }

  public @Nullable Fragment getFragment(String fragment) {
    return this.fragments.get(fragment);
  }

  public List<String> getErrors() {
    return this.errors;
  }

  public List<String> getWarnings() {
    return this.warnings;
  }

  /**
   * @param fragment  a {@link Fragment} to check against this doc's locked sections.
   *
   * @return true if the doc's section of that fragment is not locked.
   */
  public boolean allowsOverwrite(Fragment fragment) {
    // A null fragment is allowed.
    return null == fragment || !this.lockedSections.contains(fragment.sectionId());
  }

  /**
   * @return true if the fragments section does not allow overwriting, so new fragments can be created.
   */
  public boolean canCreateNewFragments() {
    return this.createNewFragments;
  }

  /**
   * Resolves the xrefs of the collected contents and adds the contents to the current fragment.
   * The default fragment is discarded when its contents are empty.
   */
  private void setCurrentContents() {
    // A fragment counts as empty only if it has no xref and every text part is empty.
    boolean empty = true;
    for (ContentPart part : this.contents) {
      if (part.hasXRef()) {
        // Without a URL creator, xrefs are neither resolved nor added to the fragment, but they
        // still make the fragment non-empty.
        if (this.urlCreator != null) {
          // External documents resolve links against the upload location using the configured
          // document scheme and port.
          if (URIs.isExternal(this.currentUri) && this.uploadUrl != null) {
            part.getXRef().retrieveTarget(
              this.database,
              Settings.getDocumentScheme(),
              this.uploadUrl.getHost(),
              Settings.getDocumentPort(),
              this.uploadUrl.getPath(),
              this.urlCreator
            );
          } else {
            String basePath = this.currentUri.getPath();
            // Example: a path of /ps/docs/a.psml gives the base /ps/docs.
            basePath = basePath.substring(0,basePath.lastIndexOf('/'));
            part.getXRef().retrieveTarget(
              this.database,
              this.currentUri.getScheme(),
              this.currentUri.getHost().getName(),
              this.currentUri.getPort(),
              basePath,
              this.urlCreator
            );
          }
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
      } else if (!part.toString().isEmpty()) {
        empty = false;
      }
    }
    // Only the default fragment is removed when empty; other empty fragments keep their contents.
    if (empty && METADATA_FRAGMENT.equals(this.currentFragment.getFragment())) {
      this.fragments.remove(METADATA_FRAGMENT);
    } else {
      this.currentFragment.addContents(this.contents);
    }
  }

  /**
   * Prepare the XML writers for the next element or fragment.
   */
  private void resetWriters() {
    // New writers are needed because the old ones may already be closed when a fragment ends.
    this.writer = new StringWriter();
    this.comparisonWriter = new StringWriter();
    this.xml = new XMLWriterNSImpl(this.writer, false);
    this.comparisonXml = new XMLWriterNSImpl(this.comparisonWriter, false);

    // Add the namespace declarations
    for (Map.Entry<String, String> ns : this.namespaces.entrySet()) {
      this.xml.setPrefixMapping(ns.getValue(), ns.getKey());
      this.comparisonXml.setPrefixMapping(ns.getValue(), ns.getKey());
    }
  }

  public void parse(InputStream xmlContents) throws SAXException, IOException {
    XMLReader reader;
    try {
      // Lazy, unsynchronised initialisation; two threads may each build a factory, and the last
      // assignment wins.
      if (factory == null) {
        initFactory();
      }
      SAXParser parser = factory.newSAXParser();
      reader = parser.getXMLReader();
    } catch (ParserConfigurationException ex) {
      throw new IOException("Failed to create an XML Reader", ex);
    }

    reader.setContentHandler(this);

    // Throw exceptions on fatal errors only
    reader.setErrorHandler(new FatalErrorHandler());

    try {
      // Parse the XML
      reader.parse(new InputSource(xmlContents));
    } finally {
      // The stream is closed even when parsing throws.
      xmlContents.close();
    }
  }

  private static void initFactory() throws ParserConfigurationException, SAXException {
    // Initialise the SAX parser factory if not done already
    SAXParserFactory f = XMLHelpers.safeSAXParserFactory();
    f.setValidating(false);
    // Namespace awareness is required for the uri and localName values and the prefix mapping
    // callbacks used above.
    f.setNamespaceAware(true);
    PSMLFragmentMediatorHandler.factory = f;
  }
}
