/*
 * Builds an XML tree of cross-references for a requested URI. It lists the URI's own xrefs and can
 * follow them forward to targets and backward to sources, up to bounded depths. The request
 * handler prints the URI, then calls outputXRefs, which loads the PSML content and streams it
 * through a SAX handler. When each fragment ends, the handler writes the collected xrefs and calls
 * outputXRefs again for each linked URI, so the recursion runs inside parsing callbacks. All
 * levels share one buffered XMLWriter, one list of URI ids already expanded, and a running xref
 * count that stops collection at the size limit.
 */
package com.obvavik.xref;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.uri.URIErrorID;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Generate XRefTree.
 *
 */
@Requires(uri=true, group=true, database=true)
@PublicAPI
public final class XRefTreeLoader implements Generator, SingleCheck {

  /**
   * Default for the xrefsize parameter, which caps the xrefs collected across the whole tree, not
   * per URI.
   */
  private static final int MAX_NB_RESULTS = 500;

  /**
   * Upper bound for both the forwarddepth and reversedepth parameters; larger requested values are
   * reduced to it.
   */
  private static final int MAX_DEPTH = 20;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Viewing the xref tree needs the same permission as viewing the requested URI in the
    // requesting group.
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  /**
   * Reads the traversal options and builds the tree in a string-backed writer. The result is
   * copied to the response only at the end, so a URIException leaves only an error status.
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    Database db = req.getDatabase();
    URI uri = req.getURI();
    Group group = req.getGroup();
    boolean forward = req.getParameter(StandardParameters.forward, true);
    boolean reverse = req.getParameter(StandardParameters.reverse, false);
    boolean allfragments = req.getParameter(StandardParameters.allfragments, false);
    boolean duplicates = req.getParameter(StandardParameters.duplicates, false);

    String properties_param = req.getParameter(StandardParameters.properties);
    // An absent properties parameter gives an empty list, so no property values are copied into
    // fragments.
    List<String> properties = (properties_param == null) ? new ArrayList<>() : Arrays.asList(Strings.split(properties_param, ','));

    String types_param = req.getParameter(StandardParameters.types);
    // A null types list means no type filter: every xref and reverse xref is kept.
    List<String> types = (types_param == null) ? null : Arrays.asList(Strings.split(types_param, ','));

    // Only links whose type is in followtypes are expanded into their target's xrefs; other
    // targets are parsed only to check that the linked fragment exists. A null list would follow
    // every type.
    String followtypes_param = req.getParameter(StandardParameters.followtypes, "embed,transclude");
    List<String> followtypes = (followtypes_param == null) ? null : Arrays.asList(Strings.split(followtypes_param, ','));

    String version = req.getParameter(StandardParameters.version);
    // Depth 0 still lists the requested URI's own xrefs but expands none, because children are
    // called with depth -1. With forwarddepth 1, each target's xrefs are listed too, and each
    // further level adds one more hop.
    int forwarddepth = (int)req.getParameter(StandardParameters.forwarddepth, 0L);
    int reversedepth = (int)req.getParameter(StandardParameters.reversedepth, 0L);
    if (forwarddepth > MAX_DEPTH) {
      forwarddepth = MAX_DEPTH;
    }
    if (reversedepth > MAX_DEPTH) {
      reversedepth = MAX_DEPTH;
    }

    int xrefsize = (int)req.getParameter(StandardParameters.xrefsize, MAX_NB_RESULTS);
    // The requested limit is passed through the query page-size rule before being used as the
    // traversal cap.
    xrefsize = DatabaseQuery.getMaxPageSize(xrefsize);

    Publication pub = null;
    // The publication found on the URI's host is passed with the version when choosing which
    // release of each document to read.
    String publicationid = req.getParameter(StandardParameters.publicationid);
    if (!Strings.isEmpty(publicationid)) {
      pub = DatabaseQuery.getPublicationByPublicationIDHost(db, publicationid, uri.getHost());
    }

    // Building into this buffer instead of the response means a failure part way through writes
    // nothing to the client.
    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);

    try (UniversalPrinter p = new UniversalPrinter(new XMLOutputPrinter(xml))) {
      if (URIs.isExternal(uri)) {
        p.writeExternalURI(uri, false, null);
      } else {
      p.writeURI(uri, false);
    }

      try {
        // Starts with an empty visited list and a running count of 0, so the result is the total
        // number of xrefs and reverse xrefs collected in the tree.
        int nb = XRefTreeLoader.outputXRefs(xml, db, group, uri, types, followtypes, null, version, pub, forward, reverse, forwarddepth, reversedepth, null, allfragments, duplicates, properties, new ArrayList<>(), 0, xrefsize);
        // Reaching the cap means the handlers stopped collecting, so limitreached tells the client
        // the tree is truncated; for example, 500 collected with xrefsize 500.
        if (nb >= xrefsize) {
          xml.openElement("limitreached");
          xml.attribute("xrefs", xrefsize);
          xml.closeElement();
        }
      } catch (URIException e) {
        // Returning here skips copying the buffer, so the client receives only the error.
        res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.UNABLE_TO_RETRIEVE_XREFS, e.getMessage());
        return;
      }
    // Closes the URI element left open by the printer above, so the whole tree sits inside it.
    xml.closeElement();
    }

    XMLWriter out = res.getXMLWriter();
    out.writeXML(xml.toString());
  }

  /**
   * Writes the xrefs of one URI and, through the handler, the subtrees below them. It returns the
   * handler's final running count minus currentCounter, which is the number added by this call and
   * its descendants. xreftype is the type of the link that led here (null at the root).
   * fragmentid, when set, limits expansion to that fragment.
   */
  private static int outputXRefs(XMLWriter xml, Database db, Group group, URI uri, List<String> types, List<String> followtypes,
      String xreftype, String version, Publication pub, boolean forward, boolean reverse, int forwarddepth, int reversedepth,
      String fragmentid, boolean allfragments, boolean duplicates, List<String> properties, List<Long> alreadyDone, int currentCounter, int maxSize)
      throws URIException {
    // Recursive calls pass -1 for the direction not being followed, so both depths negative marks
    // the end of a chain. Non-PSML URIs have no content to parse.
    if ((forwarddepth < 0) && (reversedepth < 0) || !URIRule.isPSML(uri)) {
      return 0;
    }

    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    // With a version, content comes from the matching release instead of the current document; a
    // query failure aborts the whole tree.
    if (version != null) {
      try {
        resolver.setReleaseId(XLinkRule.getValidRelease(db, uri, null, version, pub));
      } catch (QueryFailedException e) {
        throw new URIException(e);
      }
    }

    InputStream in;
    try {
      in = resolver.getContent(db);
    } catch (URIException e) {
      throw new URIException("Unable to resolve content for URI ID: " + uri.getId() + " Error: " + e.getMessage());
    }

    boolean fragment_found = true;
    int xrefcount = currentCounter;
    // A link type outside followtypes is not expanded: only fragment presence is checked, and the
    // count is unchanged.
    if ((xreftype != null) && (followtypes != null) && !followtypes.contains(xreftype)) {
      if (fragmentid != null) {
        FindFragmentHandler xhandler = new FindFragmentHandler(fragmentid);
        XRefTreeLoader.parsePSML(uri, in, xhandler);
        fragment_found = xhandler.fragmentFound;
      }
    } else {
      // With no depth left, a URI's xrefs are still listed the first time it is reached, but not
      // when it was already recorded elsewhere in the tree.
      boolean goForward = forward && (forwarddepth > 0 || !alreadyDone.contains(uri.getId()));
      boolean goReverse = reverse && (reversedepth > 0 || !alreadyDone.contains(uri.getId()));
      // A recorded URI reached with no depth left gets an omitted marker, whose attributes say
      // which direction was cut short.
      if ((forward && forwarddepth <= 0 && alreadyDone.contains(uri.getId())) || (reverse && reversedepth <= 0 && alreadyDone.contains(uri.getId()))) {
        try {
          xml.openElement("omitted");
          if (forward) {
            xml.attribute("forward", Boolean.toString(forwarddepth <= 0 && alreadyDone.contains(uri.getId())));
          }
          if (reverse) {
            xml.attribute("reverse", Boolean.toString(reversedepth <= 0 && alreadyDone.contains(uri.getId())));
          }
          xml.closeElement();
        } catch (IOException ex) {
          throw new URIException("Failed to output omitted element: " + ex.getMessage());
        }
      }
      // With duplicates on, nothing is recorded, so a URI linked from several places is listed
      // each time. Depth, not this list, bounds the recursion: a recorded URI reached with depth
      // left is still expanded.
      if (!duplicates && !alreadyDone.contains(uri.getId())) {
        alreadyDone.add(uri.getId());
      }

      // The handler starts counting at currentCounter, so the size limit applies to the running
      // total of the whole tree.
      XRefTreeHandler xhandler = new XRefTreeHandler(xml, db, group, uri, types, followtypes, version, pub, goForward, goReverse, forwarddepth, reversedepth, fragmentid, allfragments, duplicates, properties, alreadyDone, currentCounter, maxSize);

      XRefTreeLoader.parsePSML(uri, in, xhandler);

      // Without a fragment filter nothing can be missing, so no fragmentnotfound element is
      // written.
      fragment_found = (fragmentid == null) || xhandler.fragmentFound;
      xrefcount = xhandler.counter;
    }

    if (!fragment_found) {
      try {
        xml.openElement("fragmentnotfound");
        xml.attribute("id", fragmentid);
        xml.closeElement();
      } catch (IOException ex) {
        throw new URIException("Failed to output fragmentnotfound element: " + ex.getMessage());
      }
    }

    return xrefcount - currentCounter;
  }

  /**
   * Both a thrown parse failure and any collected error messages become a URIException naming the
   * URI id. Collected messages are joined by newlines.
   */
  public static void parsePSML(URI uri, InputStream in, ContentHandler xhandler) throws URIException {
    List<String> errors = new ArrayList<>();
    try {
      XMLHelpers.parse(in, xhandler, errors, null);
    } catch (FoundationException e) {
      throw new URIException("Unable to parse content for URI ID: " + uri.getId() + " Error: " + e.getMessage());
    }
    if (!errors.isEmpty()) {
      StringBuilder err = new StringBuilder();
      for (String e : errors) {
        err.append(e).append("\n");
      }
      throw new URIException("Unable to parse content for URI ID: " + uri.getId() + " Error: " + err.toString());
    }
  }

  /**
   * Only records whether an element whose local name ends in fragment carries the wanted id; it
   * writes nothing. The suffix match also accepts names such as properties-fragment.
   */
  public static class FindFragmentHandler extends DefaultHandler {
    private static final String FRAGMENT_ELEMENT = "fragment";

    private static final String ID_ATTRIBUTE = "id";

    private final String fragmentId;

    private boolean fragmentFound = false;

    public FindFragmentHandler(String fragmentid) {
      this.fragmentId = fragmentid;
    }

    @Override
    public void startElement(String uri, String lName, String qName, Attributes atts)
        throws SAXException {
      if ((lName != null) && lName.endsWith(FRAGMENT_ELEMENT)) {
        String id = atts.getValue(ID_ATTRIBUTE);
        if ((id != null) && id.equals(this.fragmentId)) {
          this.fragmentFound = true;
        }
      }
    }
  }

  /**
   * Turns the SAX events of one PSML document into fragment elements holding its xrefs, reverse
   * xrefs, requested property values and labels, and recurses into linked URIs as each fragment
   * ends. Forward xrefs go into a per-fragment list and reverse xrefs into a map by fragment id.
   * Both are filtered by type and capped by the shared count.
   */
  public static class XRefTreeHandler extends DefaultHandler {
    private static final String DOCUMENTINFO_ELEMENT = "documentinfo";

    private static final String LOCATOR_ELEMENT = "locator";

    private static final String FRAGMENT_ELEMENT = "fragment";

    private static final String METADATA_ELEMENT = "metadata";

    private static final String PROPERTIES_FRAGMENT_ELEMENT = "properties-fragment";

    private static final String PROPERTIES_ELEMENT = "properties";

    private static final String PROPERTY_ELEMENT = "property";

    private static final String VALUE_ELEMENT = "value";

    private static final String XREF_ELEMENT = "xref";

    private static final String BLOCKXREF_ELEMENT = "blockxref";

    private static final String REVERSEXREF_ELEMENT = "reversexref";

    private static final String IMAGE_ELEMENT = "image";

    private static final String LABELS = "labels";

    private static final String BLOCK_ELEMENT = "block";

    private static final String INLINE_ELEMENT = "inline";

    private static final String LABEL_ATTRIBUTE = "label";

    private static final String NAME_ATTRIBUTE = "name";

    private static final String DATATYPE_ATTRIBUTE = "datatype";

    private static final String ID_ATTRIBUTE = "id";

    private static final String URIID_ATTRIBUTE = "uriid";

    private static final String FRAGMENT_ATTRIBUTE = "fragment";

    private static final String DEFAULT_FRAGMENT_ID = "default";

    private final XMLWriter xml;

    private final Database db;

    private final Group group;

    private final URI uri;

    private final List<String> types;

    private final List<String> followtypes;

    private final String version;

    private final Publication pub;

    private final boolean forward;

    private final boolean reverse;

    private final int forwardDepth;

    private final int reverseDepth;

    /**
     * Running total for the whole tree: it starts at the value passed in and grows with this
     * document's xrefs and each nested call's result. Collection stops once it reaches size.
     */
    private int counter;

    private final int size;

    /**
     * Shared with outputXRefs and every nested handler; ids are added by outputXRefs, never by the
     * handler.
     */
    private final List<Long> alreadyDone;

    /**
     * Fragment filter from the incoming link; null means every fragment of this document is
     * expanded.
     */
    private final String includeFragmentId;

    private final boolean allFragments;

    private final boolean duplicates;

    private final List<String> properties;

    /**
     * Name of the property currently open directly under properties or properties-fragment,
     * attached to xrefs found inside it.
     */
    private String property = null;

    /**
     * Copied property elements for the current fragment or metadata block, written out and reset
     * when that element ends.
     */
    private CharArrayWriter propertiesXml = new CharArrayWriter();

    private XMLWriter propertiesWriter = null;

    /**
     * True only inside a requested property whose datatype is not xref, so that its values are
     * copied.
     */
    private boolean inProperty = false;

    // List of elements in current hierachy
    private final ArrayDeque<String> elements = new ArrayDeque<>();

    // Maps fragment ids to the lists of reverse xrefs found in them
    private final Map<String, List<TreeXRef>> reverseXrefs = new HashMap<>();

    /**
     * Replaced with a new list at each fragment start, so it holds only the current fragment's
     * forward xrefs.
     */
    private List<TreeXRef> xrefs = null;

    /**
     * Set by a locator's fragment attribute, by documentinfo as default, or by a fragment
     * element's id; cleared when a locator or fragment ends.
     */
    private String fragmentId = null;

    /**
     * Label text from a locator's labels child, keyed by the locator's fragment attribute and
     * written as that fragment's labels attribute.
     */
    private final Map<String, String> fragmentLabels = new HashMap<>();

    /**
     * Labels of enclosing block elements, innermost at the head; an unlabeled block pushes none so
     * that pushes and pops stay paired.
     */
    private final Deque<String> blockLabels = new ArrayDeque<>();

    private final Deque<String> inlineLabels = new ArrayDeque<>();

    /**
     * Non-null only while the text of a locator's labels or a copied value is being collected.
     */
    private StringBuilder text = null;

    private boolean fragmentFound = false;

    public XRefTreeHandler(XMLWriter xml, Database db, Group group, URI uri, List<String> types, List<String> followtypes,
        String version, Publication pub, boolean forward, boolean reverse, int forwarddepth, int reversedepth, String fragmentid,
        boolean allfragments, boolean duplicates, List<String> properties, List<Long> done, int counter, int size) {
      this.xml = xml;
      this.db = db;
      this.group = group;
      this.uri = uri;
      this.types = types;
      this.followtypes = followtypes;
      this.version = version;
      this.pub = pub;
      this.forward = forward;
      this.reverse = reverse;
      this.forwardDepth = forwarddepth;
      this.reverseDepth = reversedepth;
      this.includeFragmentId = fragmentid;
      this.allFragments = allfragments;
      this.duplicates = duplicates;
      this.properties = properties;
      this.counter = counter;
      this.size = size;
      this.alreadyDone = done;

      this.propertiesWriter = new XMLWriterImpl(this.propertiesXml);
    }

    @Override
    public void startElement(String uri, String lName, String qName, Attributes atts)
        throws SAXException {
      // Reverse xrefs read while a locator is open are grouped under the fragment named by its
      // fragment attribute.
      if (LOCATOR_ELEMENT.equals(lName)) {
        this.fragmentId = atts.getValue(FRAGMENT_ATTRIBUTE);
      }
      if (DOCUMENTINFO_ELEMENT.equals(lName)) {
        this.fragmentId = DEFAULT_FRAGMENT_ID;
      }
      // Any element ending in fragment starts a new xref list, for example both fragment and
      // properties-fragment.
      if ((lName != null) && lName.endsWith(FRAGMENT_ELEMENT)) {
        this.fragmentId = atts.getValue(ID_ATTRIBUTE);
        if ((this.fragmentId != null) && this.fragmentId.equals(this.includeFragmentId)) {
          this.fragmentFound = true;
        }
        this.xrefs = new ArrayList<>();
      }
      // Once counter reaches size, further reverse xrefs are ignored. A missing or non-numeric
      // uriid fails the parse.
      if (REVERSEXREF_ELEMENT.equals(lName) && (this.fragmentId != null) && this.reverse && (this.counter < this.size)) {
        try {
          URI source = DatabaseQuery.getURIById(this.db, Long.parseLong(atts.getValue(URIID_ATTRIBUTE)));
          TreeXRef xref = new TreeXRef(source, this.fragmentId, atts);
          // Only xrefs of a listed type are kept and counted; a null types list keeps all.
          if ((this.types == null) || this.types.contains(xref.getType())) {
            List<TreeXRef> thexrefs = this.reverseXrefs.get(this.fragmentId);
            if (thexrefs == null) {
              thexrefs = new ArrayList<>();
              this.reverseXrefs.put(this.fragmentId, thexrefs);
            }
            thexrefs.add(xref);
            this.counter++;
          }
        } catch (QueryFailedException e) {
          throw new SAXException("Unable to get source URI ID: " + atts.getValue(URIID_ATTRIBUTE) + " Error: " + e.getMessage());
        } catch (NumberFormatException e) {
          throw new SAXException("reversexref attribute invalid uriid: " + atts.getValue(URIID_ATTRIBUTE));
        }
      }
      // Forward xrefs, block xrefs and images are kept only inside a known fragment, below the
      // limit, and when not marked unresolved.
      if ((XREF_ELEMENT.equals(lName) || BLOCKXREF_ELEMENT.equals(lName) || IMAGE_ELEMENT.equals(lName)) && (this.fragmentId != null)
          && this.forward && (this.counter < this.size)
          && !"true".equals(atts.getValue("unresolved"))) {
        TreeXRef xref = null;
        try {
          xref = new TreeXRef(this.uri, this.fragmentId, atts, lName, true, false);
          if ((this.types == null) || this.types.contains(xref.getType())) {
            // The target URI is loaded now so it can be expanded when the fragment ends. The
            // enclosing property name and label stacks are captured as they stand at this element.
            xref.retrieveTargetWithURIID(this.db);
            xref.setProperty(this.property);
            xref.setBlockLabels(this.blockLabels);
            xref.setInlineLabels(this.inlineLabels);
            this.xrefs.add(xref);
            this.counter++;
          }
        } catch (FoundationException e) {
          throw new SAXException("Unable to get target URI ID: " + xref.getTargetURIId() + " Error: " + e.getMessage());
        }
      }

      try {
        // peek() returns the parent here, because the current name is pushed only at the end of
        // this method.
        if (LABELS.equals(lName) && LOCATOR_ELEMENT.equals(this.elements.peek())) {
          this.text = new StringBuilder();
        } else if (BLOCK_ELEMENT.equals(lName)) {
          String label = atts.getValue(LABEL_ATTRIBUTE);
          this.blockLabels.push((label != null) ? label : "none");
        } else if (INLINE_ELEMENT.equals(lName)) {
          String label = atts.getValue(LABEL_ATTRIBUTE);
          this.inlineLabels.push((label != null) ? label : "none");
        } else if (PROPERTY_ELEMENT.equals(lName)
            && (PROPERTIES_FRAGMENT_ELEMENT.equals(this.elements.peek()) || PROPERTIES_ELEMENT.equals(this.elements.peek()))) {
          // Every property directly under properties or properties-fragment sets the name attached
          // to nested xrefs, but only requested non-xref properties are copied with all their
          // attributes.
          this.property = atts.getValue(NAME_ATTRIBUTE);
          if (this.properties.contains(this.property) && !XREF_ELEMENT.equals(atts.getValue(DATATYPE_ATTRIBUTE))) {
            this.propertiesWriter.openElement(lName);
            for (int i = 0; i < atts.getLength(); i++) {
              this.propertiesWriter.attribute(atts.getLocalName(i), atts.getValue(i));
            }
            this.inProperty = true;
          }
        } else if (VALUE_ELEMENT.equals(lName) && this.inProperty) {
          // Each value of a copied property becomes a value element whose text is gathered by
          // characters.
          this.propertiesWriter.openElement(lName);
          this.text = new StringBuilder();
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to open element " + lName, ex);
      }

      this.elements.push(lName);
    }

    @Override
    public void endElement(String uri, String lName, String qName) throws SAXException {
      try {
        if (LOCATOR_ELEMENT.equals(lName)) {
          // After a locator closes, reverse xrefs outside any fragment are ignored.
          this.fragmentId = null;
        }
        String properties = this.propertiesXml.toString();
        // Properties copied inside metadata are written as a metadata element instead of being
        // attached to a fragment.
        if (!properties.isEmpty() && METADATA_ELEMENT.equals(lName)) {
          this.xml.openElement(METADATA_ELEMENT, true);
          this.xml.writeXML(properties);
          this.xml.closeElement();
          this.propertiesXml.reset();
        } else if ((lName != null) && (lName.endsWith(FRAGMENT_ELEMENT) || DOCUMENTINFO_ELEMENT.equals(lName))) {
          // Reverse xrefs were grouped by the fragment id current when they were read, so the same
          // id finds them here.
          List<TreeXRef> reversexrefs = this.reverseXrefs.get(this.fragmentId);
          // A fragment is reduced to its copied properties, or omitted if it has none, in two
          // cases. One is when it lies outside the filter, unless it is the default fragment with
          // reverse depth left. The other is when it holds no xrefs of either kind.
          if (((this.includeFragmentId != null) && (!this.fragmentId.equals(this.includeFragmentId)) && (!DEFAULT_FRAGMENT_ID.equals(this.fragmentId) || (this.reverseDepth < 0)))
              || ((this.xrefs == null || this.xrefs.isEmpty()) && (reversexrefs == null || reversexrefs.isEmpty()))) {
            if (!properties.isEmpty()) {
              this.xml.openElement(FRAGMENT_ELEMENT, true);
              this.xml.attribute(ID_ATTRIBUTE, this.fragmentId);
              String frag_labels = this.fragmentLabels.get(this.fragmentId);
              if (frag_labels != null) {
                this.xml.attribute(LABELS, frag_labels);
              }
              this.xml.writeXML(properties);
              this.xml.closeElement();
            }
          } else {
            // Otherwise the fragment element wraps its properties, then its forward xrefs, then
            // its reverse xrefs, and each xref element holds the subtree expanded from it.
            this.xml.openElement(FRAGMENT_ELEMENT, true);
            this.xml.attribute(ID_ATTRIBUTE, this.fragmentId);
            String frag_labels = this.fragmentLabels.get(this.fragmentId);
            if (frag_labels != null) {
              this.xml.attribute(LABELS, frag_labels);
            }
            this.xml.writeXML(properties);
            if (this.xrefs != null) {
              for (TreeXRef xref : this.xrefs) {
                // The xref element stays open so the nested subtree is written inside it; it is
                // closed after the recursion.
                xref.xRefToPSML(this.xml, null, null);
                try {
                  // A target is expanded only from fragments passing the filter, only if it exists
                  // and belongs to the group, and only while forward depth is not negative.
                  // Reverse depth -1 is passed, so reverse links found below are listed at most
                  // and never expanded.
                  if (((this.includeFragmentId == null) || this.fragmentId.equals(this.includeFragmentId)) && (xref.getTargetURI() != null)
                      && URIRule.belongsToGroup(this.db, xref.getTargetURI().getId(), this.group.getName())
                      && this.forwardDepth >= 0) {
                        // The target fragment becomes the nested filter unless allFragments is set
                        // or the link points at the default fragment. The returned count is added
                        // so that later siblings see the new total.
                        this.counter += XRefTreeLoader.outputXRefs(this.xml, this.db, this.group,
                            xref.getTargetURI(), this.types, this.followtypes, xref.getType(), this.version, this.pub, this.forward, this.reverse,
                            this.forwardDepth - 1, -1, (!this.allFragments && !DEFAULT_FRAGMENT_ID.equals(xref.getTargetFragment())) ? xref.getTargetFragment() : null,
                            this.allFragments, this.duplicates, this.properties, this.alreadyDone, this.counter, this.size);
                      }
                } catch (DatabaseException | URIException e) {
                  throw new SAXException(e.getMessage());
                }
                this.xml.closeElement();
              }
            }
            if (reversexrefs != null) {
              for (TreeXRef xref : reversexrefs) {
                // Left open like forward xrefs so that the source's subtree nests inside it.
                xref.reverseXRefToPSML(this.xml, null, null);
                try {
                  // Sources are expanded from fragments passing the filter, or from the default
                  // fragment while reverse depth is not negative. The source must also exist and
                  // belong to the group.
                  if (((this.includeFragmentId == null) || this.fragmentId.equals(this.includeFragmentId) || (this.fragmentId.equals(DEFAULT_FRAGMENT_ID) && (this.reverseDepth >= 0)))
                      && (xref.getSourceURI() != null) && URIRule.belongsToGroup(this.db, xref.getSourceURI().getId(), this.group.getName())) {
                    // Forward depth -1 is passed, so from a source only further reverse links are
                    // followed, each step one level shallower.
                    this.counter += XRefTreeLoader.outputXRefs(this.xml, this.db, this.group,
                        xref.getSourceURI(), this.types, this.followtypes, xref.getType(), this.version, this.pub, this.forward, this.reverse,
                        -1, this.reverseDepth - 1, (!this.allFragments && !DEFAULT_FRAGMENT_ID.equals(xref.getSourceFragment())) ? xref.getSourceFragment() : null,
                        this.allFragments, this.duplicates, this.properties, this.alreadyDone, this.counter, this.size);
                  }
                } catch (DatabaseException | URIException e) {
                  throw new SAXException(e.getMessage());
                }
                this.xml.closeElement();
              }
            }
            this.xml.closeElement();
          }

          // Resetting the id and property buffer keeps the next fragment from inheriting them.
          this.fragmentId = null;
          this.propertiesXml.reset();
        }
      } catch (IOException e) {
        throw new SAXException(e.getMessage());
      }

      // Popped before the checks below, so peek() again returns the parent of the ending element.
      this.elements.pop();

      try {
        if (LABELS.equals(lName) && LOCATOR_ELEMENT.equals(this.elements.peek())) {
          // The fragment id here is still the locator's fragment attribute, because labels ends
          // before its locator does.
          this.fragmentLabels.put(this.fragmentId, this.text.toString());
          this.text = null;
        } else if (BLOCK_ELEMENT.equals(lName)) {
          // Each pop matches the push made at the start tag, since every block and inline element
          // pushes a label.
          this.blockLabels.pop();
        } else if (INLINE_ELEMENT.equals(lName)) {
          this.inlineLabels.pop();
        } else if (PROPERTY_ELEMENT.equals(lName)) {
          this.property = null;
          if (this.inProperty) {
            this.propertiesWriter.closeElement();
            this.inProperty = false;
          }
        } else if (VALUE_ELEMENT.equals(lName) && this.inProperty) {
          // Writes the collected text as the copied value's content, then closes the value
          // element.
          this.propertiesWriter.writeText(this.text.toString());
          this.text = null;
          this.propertiesWriter.closeElement();
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to close element " + lName, ex);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // Text is kept only while a labels or value element is collecting; all other character data
      // is ignored.
      if (this.text != null) {
        this.text.append(ch, start, length);
      }
    }

    /**
     * XRef that also carries the enclosing property name and block and inline label paths, written
     * as extra attributes.
     */
    private class TreeXRef extends XRef {
      private String property = null;

      private String blockLabels = null;

      private String inlineLabels = null;

      public TreeXRef(URI source, String fragment, Attributes atts, String type, boolean readId, boolean ignoreURIID) {
        super(source, fragment, atts, type, readId, ignoreURIID);
      }

      public TreeXRef(URI source, String fragment, Attributes atts) {
        super(source, fragment, atts);
      }

      public void setProperty(String property) {
        this.property = property;
      }

      /**
       * Joins labels from innermost to outermost, because pushes go to the head of the deque and
       * the iterator starts there. For example, a block labelled a containing one labelled b gives
       * b,a. An empty stack leaves null, so no attribute is written.
       */
      public void setBlockLabels(Deque<String> block) {
        this.blockLabels = null;
        if (block == null) {
          return;
        }
        Iterator<String> labeli = block.iterator();
        while (labeli.hasNext()) {
          if (this.blockLabels != null) {
            this.blockLabels += "," + labeli.next();
          } else {
            this.blockLabels = labeli.next();
          }
        }
      }

      public void setInlineLabels(Deque<String> inline) {
        this.inlineLabels = null;
        if (inline == null) {
          return;
        }
        Iterator<String> labeli = inline.iterator();
        while (labeli.hasNext()) {
          if (this.inlineLabels != null) {
            this.inlineLabels += "," + labeli.next();
          } else {
            this.inlineLabels = labeli.next();
          }
        }
      }

      public void xRefToPSML(XMLWriter xml, Database db, Long contextGroupID) throws IOException {
        // The extra attributes must come straight after the base element's start tag, before the
        // caller writes nested content.
        super.xRefToPSML(xml, db, false);
        if (this.blockLabels != null) {
          xml.attribute("blocklabels", this.blockLabels);
        }
        if (this.inlineLabels != null) {
          xml.attribute("inlinelabels", this.inlineLabels);
        }
        if (this.property != null) {
          xml.attribute("property", this.property);
        }
      }

      /**
       * Adds the same label attributes as xRefToPSML but never a property attribute.
       */
      public void reverseXRefToPSML(XMLWriter xml, Database db, Long contextGroupID) throws IOException {
        super.reverseXRefToPSML(xml, false);
        if (this.blockLabels != null) {
          xml.attribute("blocklabels", this.blockLabels);
        }
        if (this.inlineLabels != null) {
          xml.attribute("inlinelabels", this.inlineLabels);
        }
      }
    }
  }
}
