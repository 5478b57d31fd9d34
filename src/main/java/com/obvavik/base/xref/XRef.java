package com.obvavik.base.xref;

import com.obvavik.base.FoundationException;
import com.obvavik.base.url.URLCreator;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.ObjectProperties;

import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;

/**
 * A cross-reference from a fragment of a document to another document (or a fragment of it), as
 * written in PSML ("xref", "blockxref", "image" or "link" elements) or as stored in the database
 * (an XLink whose content role is "XRef" or "XRef-{display}", with a source locator of role
 * "xref-source", "xref-source-link" or "xref-source-manual-link" labelled with the type and
 * titled with the reverse title, and a target locator labelled with the reverse type and titled
 * with the title; level and config are properties of the XLink).
 */
public class XRef {

  private static final Logger LOGGER = LoggerFactory.getLogger(XRef.class);

  /** The fragment a reference points to when it names none. */
  private static final String DEFAULT_FRAGMENT = "default";

  private String element = "xref";

  private @Nullable URI sourceURI;

  private @Nullable String sourceFragment;

  private @Nullable URI targetURI = null;

  private @Nullable Long uriid = null;

  /**
   * Never null: "default" stands in whenever no fragment is named or stored.
   */
  private String targetFragment = DEFAULT_FRAGMENT;

  private @Nullable String href = null;

  private @Nullable String title = null;

  private @Nullable String display = null;

  private @Nullable String type = null;

  private @Nullable String labels = null;

  private @Nullable String level = null;

  private @Nullable String config = null;

  private boolean reverseLink = false;

  private @Nullable String reverseTitle = null;

  private @Nullable String reverseType = null;

  private @Nullable String content = null;

  private @Nullable XLink xlink = null;

  /**
   * Kept apart from the XLink so that a reference read from PSML with readId can carry its ID
   * without an XLink. getXLinkId prefers the XLink's own ID.
   */
  private @Nullable Long xlinkId = null;

  private boolean add = false;

  private boolean del = false;

  /**
   * Set only by retrieveTarget, when it changes uriid.
   */
  private boolean modified = false;

  private @Nullable String warning = null;

  /**
   * A cross-reference stored in the database.
   *
   * @param xlink the XRef XLink
   */
  public XRef(XLink xlink) {
    this.xlink = xlink;
    this.xlinkId = xlink.getId();
    String role = xlink.getContentRole();
    // For example "XRef-manual" gives the display "manual". A role of plain "XRef" leaves display
    // null.
    if (role != null && role.startsWith("XRef-")) this.display = role.substring(5);
    this.labels = xlink.getLabels();
    this.level = getLevelFromXlink(xlink);
    this.config = getConfigFromXlink(xlink);
    Iterator<LocatorForXLink> ends = xlink.getLocatorsForXLink();
    while (ends.hasNext()) {
      LocatorForXLink end = ends.next();
      Locator locator = end.getLocator();
      // Every locator whose role starts with "xref-source" is the source, and any other is the
      // target. If there are several of one kind, the last one read wins.
      boolean source = end.getRole() != null && end.getRole().startsWith("xref-source");
      if (source) {
        this.type = end.getLabel();
        this.reverseTitle = end.getTitle();
        // A plain "xref-source" role means the target does not link back.
        this.reverseLink = "xref-source-link".equals(end.getRole()) || "xref-source-manual-link".equals(end.getRole());
        if (locator != null) {
          this.sourceURI = locator.getURI();
          this.sourceFragment = locator.getFragment();
        }
      } else {
        this.reverseType = end.getLabel();
        this.title = end.getTitle();
        if (locator != null) {
          this.targetURI = locator.getURI();
          this.uriid = this.targetURI == null ? null : this.targetURI.getId();
          // A locator without a fragment keeps "default".
          if (locator.getFragment() != null) this.targetFragment = locator.getFragment();
        }
      }
    }
    // The stored XLink holds no element name, so only the "image" type is recognised. Every other
    // stored reference is an "xref".
    if ("image".equals(this.type)) this.element = "image";
  }

  /**
   * A reverse cross-reference read from PSML ("reversexref" element).
   *
   * @param source   the document holding the reference
   * @param fragment the fragment it points to in this document
   * @param atts     the attributes of the element
   */
  public XRef(@Nullable URI source, @Nullable String fragment, Attributes atts) {
    this.element = "reversexref";
    this.sourceURI = source;
    this.sourceFragment = atts.getValue("frag");
    // Runs first, because the lines below overwrite the values it read under their forward
    // meanings. The element must already be set, since readAttributes reads it.
    readAttributes(atts, false);
    // "frag" is the source fragment here, and "title" and "type" are those of the reverse link
    this.targetFragment = fragment == null ? DEFAULT_FRAGMENT : fragment;
    this.reverseTitle = atts.getValue("title");
    this.reverseType = atts.getValue("type");
    this.title = atts.getValue("forwardtitle");
    this.type = atts.getValue("forwardtype");
    // The "uriid" of a reversexref names the source document (see reverseXRefToPSML), not the
    // target, so it is dropped.
    this.uriid = null;
  }

  /**
   * A cross-reference read from PSML.
   *
   * @param source      the document holding it
   * @param fragment    the fragment holding it
   * @param atts        the attributes of the element
   * @param elementName "xref", "blockxref", "image" or "link"
   * @param readId      whether the "id" attribute is the ID of its XLink
   * @param ignoreURIID whether the "uriid" attribute is ignored, so the target is found from the
   *                    "href"
   */
  public XRef(@Nullable URI source, @Nullable String fragment, Attributes atts, String elementName, boolean readId, boolean ignoreURIID) {
    // The element is set before readAttributes, which reads it to choose "src" for images.
    this.element = elementName.toLowerCase();
    this.sourceURI = source;
    this.sourceFragment = fragment;
    readAttributes(atts, readId);
    // Cleared after readAttributes, which may have set it.
    if (ignoreURIID) this.uriid = null;
  }

  private void readAttributes(Attributes atts, boolean readId) {
    String id = atts.getValue("uriid");
    if (id != null && !id.isEmpty()) {
      try {
        this.uriid = Long.valueOf(id);
      } catch (NumberFormatException ex) {
        // The warning lasts only until retrieveTarget, which clears it first.
        this.warning = "Invalid URI ID in cross-reference: " + id;
      }
    }
    String frag = atts.getValue("frag");
    if (frag != null && !frag.isEmpty()) this.targetFragment = frag;
    // For images, "src" is preferred, and "href" is used only when "src" is absent.
    this.href = "image".equals(this.element) && atts.getValue("src") != null ? atts.getValue("src") : atts.getValue("href");
    this.title = atts.getValue("title");
    this.display = atts.getValue("display");
    this.type = atts.getValue("type");
    this.labels = atts.getValue("labels");
    this.level = atts.getValue("level");
    this.config = atts.getValue("config");
    // PSML's default for "reverselink" is true
    this.reverseLink = !"false".equals(atts.getValue("reverselink"));
    this.reverseTitle = atts.getValue("reversetitle");
    this.reverseType = atts.getValue("reversetype");
    if (readId && atts.getValue("id") != null) {
      try {
        this.xlinkId = Long.valueOf(atts.getValue("id"));
      } catch (NumberFormatException ex) {
        // not the ID of an XLink
      }
    }
  }

  // Targets
  // ----------------------------------------------------------------------------------------------

  /**
   * Finds the target from the "uriid".
   *
   * @param db the database
   * @throws FoundationException if the database cannot be read
   */
  public void retrieveTargetWithURIID(Database db) throws FoundationException {
    // Without a uriid there is nothing to look up, and any target found before is kept.
    if (this.uriid == null) return;
    try {
      this.targetURI = DatabaseQuery.getURIById(db, this.uriid);
    } catch (DatabaseException ex) {
      // Unlike retrieveTarget, a database failure here is thrown rather than kept as the warning.
      throw new FoundationException("Unable to load URI " + this.uriid + ": " + ex.getMessage(), ex);
    }
    if (this.targetURI == null) this.warning = "No URI with ID " + this.uriid;
  }

  /**
   * Finds the target: from the "uriid" if it names a URI, else from the "href" resolved against
   * the folder of the source document (a document of this server), else by creating the external
   * URL. A problem is kept as the warning.
   *
   * @param db       the database
   * @param scheme   the scheme of the source document
   * @param host     the host of the source document
   * @param port     the port of the source document
   * @param basePath the folder of the source document
   * @param creator  creates the URIs of external URLs
   */
  public void retrieveTarget(Database db, @Nullable String scheme, @Nullable String host, @Nullable Integer port,
      @Nullable String basePath, @Nullable URLCreator creator) {
    // Kept so that the finally block can tell whether the target ID changed.
    Long before = this.uriid;
    // Cleared so the warning reflects only this attempt.
    this.warning = null;
    try {
      if (this.uriid != null) {
        this.targetURI = DatabaseQuery.getURIById(db, this.uriid);
        // A uriid that names a URI wins over the href.
        if (this.targetURI != null) return;
        // The href is tried next. If it resolves, this warning is cleared.
        this.warning = "No URI with ID " + this.uriid;
      }
      // Empty hrefs, in-page anchors and mailto links name no document to find.
      if (this.href == null || this.href.isEmpty() || this.href.startsWith("#") || this.href.startsWith("mailto:")) {
        // A link may have no target, but other elements need a uriid or an href.
        if (this.uriid == null && this.href == null && !"link".equals(this.element)) this.warning = "Cross-reference without target";
        return;
      }
      String path = this.href;
      int hash = path.indexOf('#');
      if (hash >= 0) {
        // "doc.psml#sec2" gives the fragment "sec2" and the path "doc.psml". A bare trailing "#"
        // keeps the current fragment.
        if (hash + 1 < path.length()) this.targetFragment = path.substring(hash + 1);
        path = path.substring(0, hash);
      }
      // A path that starts with a scheme, such as "http:", is external.
      if (path.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
        if (creator != null) {
          // Without a creator, an external target stays unresolved and gets the warning below.
          this.targetURI = creator.create(path, db, true);
        }
      } else {
        // A relative path is joined to the folder and normalised. For example, base "/docs/a" and
        // "../b/c.psml" give "/docs/b/c.psml". An absolute path is used as written.
        String full = path.startsWith("/") ? path : normalise((basePath == null ? "" : basePath) + '/' + path);
        // The target is looked up on the same scheme, host and port as the source document.
        this.targetURI = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, full);
      }
      if (this.targetURI == null) {
        this.warning = "Unable to resolve cross-reference to " + this.href;
      } else {
        // Taking the target's ID as the uriid makes later PSML output point to it directly.
        this.uriid = this.targetURI.getId();
        this.warning = null;
      }
    } catch (FoundationException | DatabaseException ex) {
      LOGGER.debug("Unable to resolve cross-reference {}", this.href, ex);
      this.warning = "Unable to resolve cross-reference to " + (this.href != null ? this.href : this.uriid) + ": " + ex.getMessage();
    } finally {
      // In finally, so a change of uriid is recorded even after an early return or a failure.
      if (!Objects.equals(before, this.uriid)) this.modified = true;
    }
  }

  /**
   * Empty and "." segments are dropped, and ".." at the root is ignored. "/a//./b/../c" gives
   * "/a/c", and "/../x" gives "/x". The result always starts with "/" and never ends with one,
   * except "/" itself.
   */
  private static String normalise(String path) {
    java.util.Deque<String> parts = new java.util.ArrayDeque<>();
    for (String p : path.split("/")) {
      if (p.isEmpty() || ".".equals(p)) continue;
      if ("..".equals(p)) {
        if (!parts.isEmpty()) parts.removeLast();
      } else {
        parts.addLast(p);
      }
    }
    return "/" + String.join("/", parts);
  }

  // PSML output
  // ----------------------------------------------------------------------------------------------

  /**
   * Writes the cross-reference as PSML with its content.
   *
   * @param xml   where to write
   * @param db    the database, to add details of the target (may be null)
   * @param close whether to close the element (otherwise attributes can still be added)
   * @throws IOException if it cannot be written
   */
  public void xRefToPSML(XMLWriter xml, @Nullable Database db, boolean close) throws IOException {
    // Content is written only when closing, because after the content no attribute can be added.
    xRefToPSML(xml, db, close, close);
  }

  /**
   * Writes the cross-reference as PSML.
   *
   * @param xml            where to write
   * @param db             the database, to add details of the target (may be null)
   * @param includeContent whether to write its content (or title), which requires closing it
   * @param close          whether to close the element
   * @throws IOException if it cannot be written
   */
  public void xRefToPSML(XMLWriter xml, @Nullable Database db, boolean includeContent, boolean close) throws IOException {
    // A reversexref read from PSML is written as a forward "xref".
    String name = "reversexref".equals(this.element) ? "xref" : this.element;
    xml.openElement(name, includeContent);
    Long id = getXLinkId();
    if (id != null) xml.attribute("id", id.toString());
    writeAttributes(xml);
    if (this.targetURI != null) {
      if (this.targetURI.getDisplayTitle() != null) xml.attribute("urititle", this.targetURI.getDisplayTitle());
      if (this.targetURI.getType() != null) xml.attribute("mediatype", this.targetURI.getType());
      if (this.targetURI.getDocID() != null) xml.attribute("docid", this.targetURI.getDocID());
      if (this.targetURI.getDocumentType() != null) xml.attribute("documenttype", this.targetURI.getDocumentType());
    } else if (this.uriid == null && !"link".equals(this.element)) {
      xml.attribute("unresolved", "true");
    }
    if (includeContent) {
      if (this.content != null) xml.writeXML(this.content);
      else if (this.title != null && !"image".equals(name)) xml.writeText(this.title);
    }
    if (close) xml.closeElement();
  }

  /**
   * Writes the attributes that define the cross-reference, and its content, to compare it.
   *
   * @param xml where to write
   * @throws IOException if it cannot be written
   */
  public void xRefToPSMLForComparison(XMLWriter xml) throws IOException {
    // Leaves out the ID and the target details, so that two references compare by what they state,
    // not by how they were stored or resolved.
    xml.openElement("reversexref".equals(this.element) ? "xref" : this.element, this.content != null);
    writeAttributes(xml);
    if (this.content != null) xml.writeXML(this.content);
    xml.closeElement();
  }

  /**
   * Writes the cross-reference as seen from its target: a "reversexref".
   *
   * @param xml   where to write
   * @param close whether to close the element
   * @throws IOException if it cannot be written
   */
  public void reverseXRefToPSML(XMLWriter xml, boolean close) throws IOException {
    xml.openElement("reversexref", false);
    Long id = getXLinkId();
    if (id != null) xml.attribute("id", id.toString());
    // The uriid is that of the source document. The reversexref constructor drops it on reading.
    if (this.sourceURI != null && this.sourceURI.getId() != null) {
      xml.attribute("uriid", this.sourceURI.getId().toString());
      if (this.sourceURI.getDisplayTitle() != null) xml.attribute("urititle", this.sourceURI.getDisplayTitle());
      if (this.sourceURI.getType() != null) xml.attribute("mediatype", this.sourceURI.getType());
    }
    if (this.sourceFragment != null) xml.attribute("frag", this.sourceFragment);
    // Always written, since the target fragment is never null.
    xml.attribute("targetfrag", this.targetFragment);
    if (this.reverseTitle != null) xml.attribute("title", this.reverseTitle);
    if (this.reverseType != null) xml.attribute("type", this.reverseType);
    if (this.title != null) xml.attribute("forwardtitle", this.title);
    if (this.type != null) xml.attribute("forwardtype", this.type);
    if (this.display != null) xml.attribute("display", this.display);
    if (this.labels != null) xml.attribute("labels", this.labels);
    if (close) xml.closeElement();
  }

  private void writeAttributes(XMLWriter xml) throws IOException {
    if (this.uriid != null) xml.attribute("uriid", this.uriid.toString());
    // Links carry no fragment.
    if (!"link".equals(this.element)) xml.attribute("frag", this.targetFragment);
    if (this.href != null) xml.attribute("image".equals(this.element) ? "src" : "href", this.href);
    if (this.display != null) xml.attribute("display", this.display);
    if (this.type != null) xml.attribute("type", this.type);
    if (this.title != null) xml.attribute("title", this.title);
    if (this.labels != null) xml.attribute("labels", this.labels);
    if (this.level != null) xml.attribute("level", this.level);
    if (this.config != null) xml.attribute("config", this.config);
    // Always written, even when true, since an absent attribute would also read as true.
    xml.attribute("reverselink", Boolean.toString(this.reverseLink));
    if (this.reverseTitle != null) xml.attribute("reversetitle", this.reverseTitle);
    if (this.reverseType != null) xml.attribute("reversetype", this.reverseType);
  }

  // Static helpers
  // ----------------------------------------------------------------------------------------------

  /**
   * @param xlink an XRef XLink
   * @return its "level" property, or null
   */
  public static @Nullable String getLevelFromXlink(XLink xlink) {
    return first(ObjectProperties.toMap(xlink.getProperties()).get("level"));
  }

  /**
   * @param xlink an XRef XLink
   * @return its "config" property, or null
   */
  public static @Nullable String getConfigFromXlink(XLink xlink) {
    return first(ObjectProperties.toMap(xlink.getProperties()).get("config"));
  }

  private static @Nullable String first(java.util.@Nullable List<String> values) {
    // Only the first value of a property with several values is used.
    return values == null || values.isEmpty() ? null : values.getFirst();
  }

  // Getters and setters
  // ----------------------------------------------------------------------------------------------

  /** @return whether the reference was added (when comparing) */
  public boolean getAdd() {
    return this.add;
  }

  /** @param add whether the reference was added */
  public void setAdd(boolean add) {
    this.add = add;
  }

  /** @return whether the reference was deleted (when comparing) */
  public boolean getDel() {
    return this.del;
  }

  /** @param del whether the reference was deleted */
  public void setDel(boolean del) {
    this.del = del;
  }

  /** @return the XLink storing it, if any */
  public @Nullable XLink getXLink() {
    return this.xlink;
  }

  /** @param xlink the XLink storing it */
  public void setXLink(@Nullable XLink xlink) {
    this.xlink = xlink;
    if (xlink != null) this.xlinkId = xlink.getId();
  }

  private @Nullable Long getXLinkId() {
    // The XLink's own ID wins once it has one, for example after it has been saved.
    return this.xlink != null && this.xlink.getId() != null ? this.xlink.getId() : this.xlinkId;
  }

  /** @param content the content of the element, as XML */
  public void setContent(@Nullable String content) {
    this.content = content;
  }

  /** @return whether finding the target changed the URI it points to */
  public boolean wasModified() {
    return this.modified;
  }

  /** @return the problem met finding the target, or null */
  public @Nullable String getWarning() {
    return this.warning;
  }

  /** @return the ID of the target URI */
  public @Nullable Long getUriid() {
    return this.uriid;
  }

  /** @return the ID of the target URI */
  public @Nullable Long getTargetURIId() {
    return this.uriid;
  }

  /** @return the target URI, once found */
  public @Nullable URI getTargetURI() {
    return this.targetURI;
  }

  /** @return the target fragment ("default" when none is named) */
  public String getTargetFragment() {
    return this.targetFragment;
  }

  /** @return the href (or image source) as written */
  public @Nullable String getTargetHref() {
    return this.href;
  }

  /** @return the document holding the reference */
  public @Nullable URI getSourceURI() {
    return this.sourceURI;
  }

  /** @return the fragment holding the reference */
  public @Nullable String getSourceFragment() {
    return this.sourceFragment;
  }

  /** @return the title */
  public @Nullable String getTitle() {
    return this.title;
  }

  /** @param title the title */
  public void setTitle(@Nullable String title) {
    this.title = title;
  }

  /** @return how it displays ("document", "manual", "button"...) */
  public @Nullable String getDisplay() {
    return this.display;
  }

  /** @return its type ("none", "embed", "transclude", "alternate", "math"...) */
  public @Nullable String getType() {
    return this.type;
  }

  /** @return its labels, null if it has none */
  public String @Nullable [] getLabels() {
    // The values are split on commas without trimming: "a, b" gives "a" and " b". An empty string
    // gives null, like no labels.
    return this.labels == null || this.labels.isEmpty() ? null : this.labels.split(",");
  }

  /** @return its level */
  public @Nullable String getLevel() {
    return this.level;
  }

  /** @return its config */
  public @Nullable String getConfig() {
    return this.config;
  }

  /** @return whether the target links back */
  public boolean getReverseLink() {
    return this.reverseLink;
  }

  /** @return the title of the link back */
  public @Nullable String getReverseTitle() {
    return this.reverseTitle;
  }

  /** @return the type of the link back */
  public @Nullable String getReverseType() {
    return this.reverseType;
  }

  /** @return whether it is an image */
  public boolean isImage() {
    return "image".equals(this.element);
  }

  /** @return whether it is a link (an href, not a cross-reference) */
  public boolean isLink() {
    return "link".equals(this.element);
  }

  /** @return whether it points to an alternate version of the document */
  public boolean isAlternate() {
    return "alternate".equals(this.type);
  }

  @Override
  public String toString() {
    return this.element + "[uriid=" + this.uriid + ", frag=" + this.targetFragment + ", href=" + this.href
        + ", type=" + this.type + ", display=" + this.display + ", title=" + this.title + "]";
  }
}
