package com.obvavik.base.document;

import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.PersistentCache;
import com.obvavik.base.publication.NumberedTOC;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.XRefLoopException;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves the current content of a document: the file of the URI (or the content of a fetcher),
 * arranged as its structure says, with the content of each fragment replaced by its latest edit
 * in the group, or by the latest edit before a release.
 *
 * <p>The whole document is returned, or a single fragment when one is set. The fragment
 * "default" is the document's metadata properties. Documents of a release are cached. A current
 * document has, before each fragment that others point to, a locator with the reverse
 * cross-references; a single fragment asked for with its edit details comes in a
 * "document-fragment", after a locator with its last edit.
 */
public final class DocumentContentResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentContentResolver.class);

  /** The cache of release documents, keyed by URI, group and release. */
  public static final CacheSpec<String, String> CACHE_SPEC =
      CacheSpec.of("psml-releases", String.class, String.class, 1000L, 256L);

  /** The fragment holding the document metadata. */
  private static final String METADATA_FRAGMENT = "default";

  /** The content role of an edit that deletes its fragment. */
  private static final String HIDDEN_ROLE = "Documentation-Hidden";

  /** The PSML media type. */
  private static final String PSML_MEDIA_TYPE = "application/vnd.obvavik.psml+xml";

  private static final int MAX_TRANSCLUSION_DEPTH = 3;

  /** The most reverse cross-references written in a document. */
  private static final int MAX_REVERSE_XREFS = 1000;

  private final long uriid;

  private final @Nullable String groupname;

  private final long groupid;

  private @Nullable String fragment = null;

  private boolean fragmentInfo = false;

  private boolean psmlFormat = false;

  private @Nullable URIFetcher fetcher = null;

  private @Nullable Long releaseId = null;

  private @Nullable UserDetails transclude = null;

  private @Nullable Publication publication = null;

  private int position = 1;

  private @Nullable String version = null;

  private @Nullable Long draftMemberId = null;

  private boolean original = false;

  private URIFetcherStatus status = URIFetcherStatus.SUCCESS;

  /**
   * @param uriid     the ID of the URI
   * @param groupname the group whose edits apply, null for the URI's own group
   */
  public DocumentContentResolver(Long uriid, @Nullable String groupname) {
    this(uriid.longValue(), groupname, -1L);
  }

  /**
   * @param uriid the ID of the URI
   * @param group the group whose edits apply, null for the URI's own group
   */
  public DocumentContentResolver(long uriid, @Nullable Group group) {
    this(uriid, group == null ? null : group.getName(), group == null || group.getId() == null ? -1L : group.getId());
  }

  /**
   * @param uriid     the ID of the URI
   * @param groupname the group whose edits apply
   * @param groupid   the ID of that group
   */
  public DocumentContentResolver(long uriid, @Nullable String groupname, long groupid) {
    this.uriid = uriid;
    this.groupname = groupname;
    this.groupid = groupid;
  }

  /** @param fragment the only fragment to return */
  public void setFragment(@Nullable String fragment) {
    this.fragment = fragment;
  }

  /** @param info whether the fragment returned carries its edit details (edit ID, labels) */
  public void setFragmentInfo(boolean info) {
    this.fragmentInfo = info;
  }

  /** @param psml whether PSML is asked for: media content is then wrapped in a media fragment */
  public void setPSMLFormat(boolean psml) {
    this.psmlFormat = psml;
  }

  /** @param fetcher where to read the document from instead of the URI's file */
  public void setFetcher(URIFetcher fetcher) {
    this.fetcher = fetcher;
  }

  /** @param release the ID of the release (version XLink) whose content is wanted, null for the current */
  public void setReleaseId(@Nullable Long release) {
    this.releaseId = release;
  }

  /** @param user the member for whom transcluded content is resolved */
  public void setTransclude(@Nullable UserDetails user) {
    this.transclude = user;
  }

  /**
   * @param pub       the publication whose numbering applies to the headings
   * @param pos       the position of the document in the publication
   * @param ver       the version of the publication, null for the current
   * @param transcluded whether transcluded documents are numbered too (kept for the numbering)
   */
  public void setPublication(Publication pub, int pos, @Nullable String ver, boolean transcluded) {
    this.publication = pub;
    this.position = pos;
    this.version = ver;
  }

  /** @param member the member whose draft edits are used over the published ones */
  public void includeDraftContent(@Nullable Long member) {
    this.draftMemberId = member;
  }

  /** @param file whether only the document file is wanted, without structure or edits */
  void setOriginal(boolean file) {
    this.original = file;
  }

  /** @return the status of reading the document, NOT_FOUND when it has no content */
  public URIFetcherStatus getStatus() {
    return this.status;
  }

  /**
   * Removes a release document from the cache.
   *
   * @param release the ID of the release
   */
  public void clearCacheDocument(long release) {
    try {
      PersistentCache.getInstance(CACHE_SPEC).remove(cacheKey(release));
    } catch (RuntimeException ex) {
      LOGGER.warn("Unable to clear cached document {}", cacheKey(release), ex);
    }
  }

  /**
   * @param db the database
   * @return the content as UTF-8 XML, without XML declaration
   * @throws URIException if the document or fragment cannot be found, read or parsed
   */
  public InputStream getContent(Database db) throws URIException {
    try {
      URI uri = DatabaseQuery.getURIById(db, this.uriid);
      if (uri == null) {
        this.status = URIFetcherStatus.NOT_FOUND;
        throw new URIException("No URI with ID " + this.uriid);
      }
      Group group = group(db, uri);
      String xml = resolveDocument(db, uri, group);
      if (this.fragment != null) xml = extractFragment(db, uri, group, xml, this.fragment);
      if (this.publication != null && this.psmlFormat && !xml.isEmpty()) {
        try (InputStream in = adjustContent(db, this.publication, this.position, uri, group, xml, this.fragment != null,
            this.version, false, null, false, null, null)) {
          xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
      }
      if (this.fragment != null && this.fragmentInfo && (xml.isEmpty() || isXML(xml))) xml = withLocator(db, uri, group, xml);
      return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    } catch (DatabaseException | IOException ex) {
      throw new URIException("Unable to resolve content of URI " + this.uriid + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * @param db the database
   * @return the whole document as UTF-8 XML, ignoring any fragment set
   * @throws URIException if the document cannot be found, read or parsed
   */
  String getDocument(Database db) throws URIException {
    String saved = this.fragment;
    this.fragment = null;
    try (InputStream in = getContent(db)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException ex) {
      throw new URIException(ex);
    } finally {
      this.fragment = saved;
    }
  }

  /**
   * Adjusts PSML for a publication: headings get the "prefix" of their number in the publication,
   * for the document at the given position.
   *
   * @param db           the database
   * @param publication  the publication
   * @param position     the position of the document in the publication
   * @param uri          the document
   * @param group        the group
   * @param psml         the PSML (a document or a fragment)
   * @param fragmentOnly whether the PSML is one fragment
   * @param version      the version of the publication, null or "current" for the current one
   * @param keepPrefixes whether existing prefixes are kept
   * @param unused1      not used
   * @param compare      whether the numbers are for comparing versions (marked "compare-prefix")
   * @param unused2      not used
   * @param unused3      not used
   * @return the adjusted PSML
   * @throws URIException if the PSML cannot be parsed
   * @throws DatabaseException if the publication cannot be read
   */
  public static InputStream adjustContent(Database db, Publication publication, int position, URI uri, Group group,
      String psml, boolean fragmentOnly, @Nullable String version, boolean keepPrefixes, @Nullable Object unused1,
      boolean compare, @Nullable Object unused2, @Nullable Object unused3) throws URIException, DatabaseException {
    FragmentNumbering numbering = null;
    try {
      PublicationManager manager = PublicationManager.singleton();
      NumberedTOC toc = version != null && !version.isEmpty() && !"current".equals(version)
          ? manager.getNumberedTOC(db, publication, version, uri)
          : manager.getNumberedTOC(db, publication, publication.getXLinkId() > 0);
      if (toc != null) numbering = toc.getFragmentNumbering();
    } catch (XRefLoopException ex) {
      LOGGER.warn("Publication {} has a loop, no numbering", publication.getPublicationId());
    }
    if (numbering == null) return new ByteArrayInputStream(psml.getBytes(StandardCharsets.UTF_8));
    Document doc = parse(psml);
    long id = uri.getId() == null ? -1 : uri.getId();
    for (Element frag : fragmentElements(doc.getDocumentElement())) {
      String fragid = frag.getAttribute("id");
      int index = 0;
      NodeList parts = frag.getElementsByTagName("*");
      for (int i = 0; i < parts.getLength(); i++) {
        Element part = (Element) parts.item(i);
        String name = localName(part);
        if (!"heading".equals(name) && !"para".equals(name) && !"blockxref".equals(name)) continue;
        index++;
        if (!"heading".equals(name)) continue;
        String prefix = numbering.getPrefix(id, position, fragid, index);
        String attribute = compare ? "compare-prefix" : "prefix";
        if (prefix != null) part.setAttribute(attribute, prefix);
        else if (!keepPrefixes) part.removeAttribute(attribute);
      }
    }
    return new ByteArrayInputStream(serialize(doc.getDocumentElement()).getBytes(StandardCharsets.UTF_8));
  }

  // private helpers
  // ----------------------------------------------------------------------------------------------

  private Group group(Database db, URI uri) throws DatabaseException, URIException {
    Group group = null;
    if (this.groupid > 0) group = DatabaseQuery.getGroupById(db, this.groupid);
    if (group == null && this.groupname != null) group = GroupRule.getGroup(db, this.groupname);
    if (group == null) {
      Collection<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, this.uriid);
      if (!groups.isEmpty()) group = groups.iterator().next();
    }
    if (group == null) throw new URIException("No group for URI " + this.uriid);
    return GroupRule.getEditGroup(db, group, uri);
  }

  private String cacheKey(long release) {
    return this.uriid + "-" + (this.groupid > 0 ? Long.toString(this.groupid) : this.groupname) + "-" + release;
  }

  private String resolveDocument(Database db, URI uri, Group group) throws DatabaseException, URIException {
    PersistentCache<String, String> cache = null;
    if (this.releaseId != null && this.fetcher == null && !this.original) {
      try {
        cache = PersistentCache.getInstance(CACHE_SPEC);
        String cached = cache.get(cacheKey(this.releaseId));
        if (cached != null) return cached;
      } catch (RuntimeException ex) {
        LOGGER.debug("Release cache not available", ex);
        cache = null;
      }
    }
    // media files and URLs: their content is their metadata and fragments, held in edits only
    boolean fromEdits = this.fetcher == null && !URIRule.isPSML(uri);
    String original = fromEdits ? editsSkeleton(db, uri, group) : readOriginal(uri);
    String xml;
    if (!isXML(original)) {
      xml = original;
    } else {
      Document doc = parse(original);
      Date before = null;
      if (this.releaseId != null) {
        XLink release = DatabaseQuery.getXLinkById(db, this.releaseId);
        if (release != null) before = release.getDate();
      }
      if (!this.original) {
        applyStructure(db, uri, group, doc);
        applyEdits(db, uri, group, doc, before);
        if (before == null) addReverseXRefs(db, uri, group, doc);
      }
      if (this.transclude != null) transclude(db, doc, 0);
      xml = serialize(doc.getDocumentElement());
    }
    if (cache != null) cache.put(cacheKey(this.releaseId), xml);
    return xml;
  }

  /**
   * The document of a URI that is not PSML: its metadata properties and a fragment for each
   * other fragment that has edits, to be filled by the edits.
   */
  private String editsSkeleton(Database db, URI uri, Group group) throws DatabaseException {
    StringBuilder xml = new StringBuilder("<document level=\"metadata\"><metadata><properties/></metadata>");
    List<String> fragments = new ArrayList<>();
    for (XLink edit : DatabaseQuery.getXLinksByURIGroupEditsFragment(db, uri, group, null, false)) {
      Iterator<LocatorForXLink> ends = edit.getLocatorsForXLink();
      while (ends.hasNext()) {
        Locator locator = ends.next().getLocator();
        String id = locator == null ? null : locator.getFragment();
        if (id != null && !METADATA_FRAGMENT.equals(id) && !fragments.contains(id)) fragments.add(id);
      }
    }
    if (!fragments.isEmpty()) {
      xml.append("<section id=\"content\">");
      for (String id : fragments) xml.append("<fragment id=\"").append(XML.escapeAttr(id)).append("\"/>");
      xml.append("</section>");
    }
    this.status = URIFetcherStatus.SUCCESS;
    return xml.append("</document>").toString();
  }

  private String readOriginal(URI uri) throws URIException {
    URIFetcher source = this.fetcher;
    try {
      if (source == null) source = new InternalURIFetcher(uri, null);
      this.status = source.getStatus();
      if (this.status != URIFetcherStatus.SUCCESS) {
        throw new URIException(source.getStatusMessage() != null ? source.getStatusMessage() : "Document not found");
      }
      try (InputStream in = source.getContent()) {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
    } catch (IOException ex) {
      this.status = URIFetcherStatus.NOT_FOUND;
      throw new URIException("Unable to read document: " + ex.getMessage(), ex);
    } finally {
      if (source != null && this.fetcher == null) {
        try {
          source.close();
        } catch (IOException ex) {
          LOGGER.debug("Unable to close fetcher", ex);
        }
      }
    }
  }

  /** Arranges the sections and fragments as the stored structure says. */
  private void applyStructure(Database db, URI uri, Group group, Document doc) throws DatabaseException, URIException {
    XLink structure = DatabaseQuery.getXLinkURIStructure(db, uri, group, null);
    String data = structure == null ? null : data(structure);
    if (data == null || data.isBlank()) return;
    Element root = doc.getDocumentElement();
    Element plan = parse(data).getDocumentElement();
    Map<String, Element> fragments = new LinkedHashMap<>();
    Map<String, Element> sections = new LinkedHashMap<>();
    for (Element section : children(root, "section")) {
      sections.put(section.getAttribute("id"), section);
      for (Element frag : children(section, null)) {
        if (PSMLContentUtils.isFragmentElement(localName(frag))) fragments.put(frag.getAttribute("id"), frag);
      }
      root.removeChild(section);
    }
    for (Element toc : children(root, "toc")) root.removeChild(toc);
    for (Element part : children(plan, null)) {
      if ("toc".equals(localName(part))) {
        root.appendChild(doc.createElementNS(root.getNamespaceURI(), "toc"));
        continue;
      }
      if (!"section".equals(localName(part))) continue;
      Element section = sections.get(part.getAttribute("id"));
      if (section == null) {
        section = doc.createElementNS(root.getNamespaceURI(), "section");
        section.setAttribute("id", part.getAttribute("id"));
      } else {
        for (Element frag : children(section, null)) {
          if (PSMLContentUtils.isFragmentElement(localName(frag))) section.removeChild(frag);
        }
      }
      List<Element> titles = children(part, "title");
      if (!titles.isEmpty() && children(section, "title").isEmpty()) {
        section.insertBefore(doc.importNode(titles.getFirst(), true), section.getFirstChild());
      }
      for (Element ref : children(part, "fragment-ref")) {
        String id = ref.getAttribute("id");
        Element frag = fragments.get(id);
        if (frag == null) {
          frag = doc.createElementNS(root.getNamespaceURI(), "fragment");
          frag.setAttribute("id", id);
        }
        section.appendChild(frag);
      }
      root.appendChild(section);
    }
  }

  /**
   * Puts before each fragment that other documents point to (before the document info for the whole
   * document) a locator holding the reverse cross-references to it, as XRefTreeLoader reads them.
   */
  private void addReverseXRefs(Database db, URI uri, Group group, Document doc) throws DatabaseException {
    List<XLink> reverse = DatabaseQuery.getReverseXRefsByURIGroups(db, uri.getId(), List.of(group), 1, MAX_REVERSE_XREFS, true);
    if (reverse.isEmpty()) return;
    Map<String, Element> locators = new LinkedHashMap<>();
    Element root = doc.getDocumentElement();
    for (XLink xl : reverse) {
      XRef xref = new XRef(xl);
      Element locator = locators.get(xref.getTargetFragment());
      if (locator == null) {
        locator = doc.createElementNS(root.getNamespaceURI(), "locator");
        locator.setAttribute("fragment", xref.getTargetFragment());
        locators.put(xref.getTargetFragment(), locator);
      }
      try {
        XMLStringWriter out = new XMLStringWriter(XML.NamespaceAware.No);
        xref.reverseXRefToPSML(out, true);
        locator.appendChild(doc.importNode(parse(out.toString()).getDocumentElement(), true));
      } catch (IOException | URIException ex) {
        LOGGER.debug("Unable to write reverse cross-reference {}", xl.getId(), ex);
      }
    }
    List<Element> info = children(root, "documentinfo");
    Element first = info.isEmpty() ? null : info.getFirst();
    if (locators.containsKey(METADATA_FRAGMENT) && first != null) root.insertBefore(locators.get(METADATA_FRAGMENT), first);
    for (Element frag : fragmentElements(root)) {
      Element locator = locators.get(frag.getAttribute("id"));
      if (locator != null && frag.getParentNode() != null) frag.getParentNode().insertBefore(locator, frag);
    }
  }

  /** Replaces the content of each fragment by its latest edit. */
  private void applyEdits(Database db, URI uri, Group group, Document doc, @Nullable Date before) throws DatabaseException {
    Element root = doc.getDocumentElement();
    Map<String, Element> targets = new LinkedHashMap<>();
    Element properties = metadataProperties(root);
    if (properties != null) targets.put(METADATA_FRAGMENT, properties);
    for (Element frag : fragmentElements(root)) {
      if (!frag.getAttribute("id").isEmpty()) targets.put(frag.getAttribute("id"), frag);
    }
    for (Map.Entry<String, Element> target : targets.entrySet()) {
      XLink edit = lastEdit(db, uri, group, target.getKey(), before);
      if (edit == null) continue;
      Element current = target.getValue();
      if (HIDDEN_ROLE.equals(edit.getContentRole())) {
        current.getParentNode().removeChild(current);
        continue;
      }
      Element replacement = editElement(doc, edit, target.getKey());
      if (replacement == null) continue;
      if (this.fragmentInfo && edit.getId() != null) {
        replacement.setAttribute("editid", edit.getId().toString());
        if (edit.getLabels() != null && !edit.getLabels().isEmpty()) replacement.setAttribute("labels", edit.getLabels());
      }
      current.getParentNode().replaceChild(replacement, current);
    }
  }

  private @Nullable XLink lastEdit(Database db, URI uri, Group group, String fragmentId, @Nullable Date before) throws DatabaseException {
    // the edits of a release are those made up to the release
    Date createdBefore = before == null ? null : new Date(before.getTime() + 1);
    boolean draft = this.draftMemberId != null && before == null;
    return DatabaseQuery.getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(db, uri, group,
        fragmentId, draft, true, true, createdBefore, null, null);
  }

  /** The element that an edit holds, or a fragment wrapping its content. */
  private @Nullable Element editElement(Document doc, XLink edit, String fragmentId) {
    Iterator<Content> contents = edit.getContents();
    if (!contents.hasNext()) return null;
    Content content = contents.next();
    String data = content.getData() == null ? "" : content.getData();
    String type = content.getType() == null ? PSML_MEDIA_TYPE : content.getType();
    try {
      if (PSML_MEDIA_TYPE.equals(type) || (type.endsWith("xml") && isXML(data))) {
        Element element = parse(data).getDocumentElement();
        String name = localName(element);
        if (!PSMLContentUtils.isFragmentElement(name) && !"properties".equals(name)) {
          String wrapped = "<fragment id=\"" + XML.escapeAttr(fragmentId) + "\">" + data + "</fragment>";
          element = parse(wrapped).getDocumentElement();
        }
        return (Element) doc.importNode(element, true);
      }
    } catch (URIException ex) {
      LOGGER.warn("Edit {} of fragment {} is not well-formed: {}", edit.getId(), fragmentId, ex.getMessage());
    }
    Element media = doc.createElementNS(doc.getDocumentElement().getNamespaceURI(), "media-fragment");
    media.setAttribute("id", fragmentId);
    media.setAttribute("mediatype", type);
    media.setTextContent(data);
    return media;
  }

  /** Copies the content of transcluded fragments into their cross-references. */
  private void transclude(Database db, Document doc, int depth) {
    if (depth >= MAX_TRANSCLUSION_DEPTH) return;
    NodeList xrefs = doc.getElementsByTagName("*");
    List<Element> found = new ArrayList<>();
    for (int i = 0; i < xrefs.getLength(); i++) {
      Element e = (Element) xrefs.item(i);
      if ("blockxref".equals(localName(e)) && "transclude".equals(e.getAttribute("type")) && !e.getAttribute("uriid").isEmpty()) found.add(e);
    }
    for (Element xref : found) {
      try {
        DocumentContentResolver target = new DocumentContentResolver(Long.parseLong(xref.getAttribute("uriid")), this.groupname);
        target.setPSMLFormat(true);
        target.setFragment(xref.getAttribute("frag").isEmpty() ? METADATA_FRAGMENT : xref.getAttribute("frag"));
        String content;
        try (InputStream in = target.getContent(db)) {
          content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Element element = (Element) doc.importNode(parse(content).getDocumentElement(), true);
        while (xref.getFirstChild() != null) xref.removeChild(xref.getFirstChild());
        xref.appendChild(element);
      } catch (URIException | IOException | NumberFormatException ex) {
        LOGGER.debug("Unable to transclude {}", xref.getAttribute("uriid"), ex);
      }
    }
  }

  private String extractFragment(Database db, URI uri, Group group, String xml, String fragmentId) throws URIException, DatabaseException {
    if (!isXML(xml)) {
      // a media file: the fragment is its content
      if (!this.psmlFormat) return xml;
      return "<media-fragment id=\"" + XML.escapeAttr(fragmentId) + "\">" + XML.escape(xml) + "</media-fragment>";
    }
    Element root = parse(xml).getDocumentElement();
    if (METADATA_FRAGMENT.equals(fragmentId)) {
      Element properties = metadataProperties(root);
      if (properties != null) return serialize(properties);
    }
    for (Element frag : fragmentElements(root)) {
      if (fragmentId.equals(frag.getAttribute("id"))) return serialize(frag);
    }
    // a fragment that is only in the database (created, not in the file or structure yet)
    XLink edit = lastEdit(db, uri, group, fragmentId, null);
    if (edit != null && !HIDDEN_ROLE.equals(edit.getContentRole())) {
      Document doc = parse("<document/>");
      Element element = editElement(doc, edit, fragmentId);
      if (element != null) return serialize(element);
    }
    // a deleted fragment is only its locator
    if (this.fragmentInfo && edit != null) return "";
    this.status = URIFetcherStatus.NOT_FOUND;
    throw new URIException("No fragment " + fragmentId + " in URI " + this.uriid);
  }

  /**
   * The fragment in a document-fragment, after the locator that carries its last edit (ID, date and
   * labels): the locator alone when the fragment is deleted.
   */
  private String withLocator(Database db, URI uri, Group group, String xml) throws DatabaseException {
    String id = this.fragment == null ? METADATA_FRAGMENT : this.fragment;
    XLink edit = lastEdit(db, uri, group, id, null);
    StringBuilder out = new StringBuilder("<document-fragment uriid=\"").append(this.uriid).append("\">");
    out.append("<locator fragment=\"").append(XML.escapeAttr(id)).append('"');
    if (edit != null && edit.getId() != null) {
      out.append(" editid=\"").append(edit.getId()).append('"');
      Date date = edit.getModifiedDate() != null ? edit.getModifiedDate() : edit.getDate();
      if (date != null) out.append(" modified=\"").append(ISO8601.format(date.getTime(), ISO8601.DATETIME)).append('"');
    }
    out.append('>');
    if (edit != null && edit.getLabels() != null && !edit.getLabels().isEmpty())
      out.append("<labels>").append(XML.escape(edit.getLabels())).append("</labels>");
    return out.append("</locator>").append(xml).append("</document-fragment>").toString();
  }

  private static @Nullable Element metadataProperties(Element root) {
    for (Element metadata : children(root, "metadata")) {
      for (Element properties : children(metadata, "properties")) return properties;
    }
    return null;
  }

  private static List<Element> fragmentElements(Element root) {
    List<Element> fragments = new ArrayList<>();
    NodeList all = root.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++) {
      Element e = (Element) all.item(i);
      if (PSMLContentUtils.isFragmentElement(localName(e)) && !insideFragment(e)) fragments.add(e);
    }
    if (PSMLContentUtils.isFragmentElement(localName(root))) fragments.addFirst(root);
    return fragments;
  }

  private static boolean insideFragment(Element e) {
    for (Node n = e.getParentNode(); n instanceof Element p; n = p.getParentNode()) {
      if (PSMLContentUtils.isFragmentElement(localName(p))) return true;
    }
    return false;
  }

  private static List<Element> children(Element parent, @Nullable String name) {
    List<Element> list = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element e && (name == null || name.equals(localName(e)))) list.add(e);
    }
    return list;
  }

  private static String localName(Element e) {
    return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
  }

  private static @Nullable String data(XLink xlink) {
    Iterator<Content> contents = xlink.getContents();
    return contents.hasNext() ? contents.next().getData() : null;
  }

  private static boolean isXML(String content) {
    String s = content.stripLeading();
    if (s.startsWith("\uFEFF")) s = s.substring(1);
    return s.startsWith("<");
  }

  /**
   * @param xml some XML
   * @return the parsed document
   * @throws URIException if it is not well-formed
   */
  static Document parse(String xml) throws URIException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
      factory.setNamespaceAware(true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
      return builder.parse(new InputSource(new StringReader(xml.startsWith("\uFEFF") ? xml.substring(1) : xml)));
    } catch (ParserConfigurationException | SAXException | IOException ex) {
      throw new URIException("Unable to parse PSML: " + ex.getMessage(), ex);
    }
  }

  /**
   * @param node an element
   * @return its XML, without declaration
   */
  static String serialize(Node node) {
    try {
      Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      StringWriter out = new StringWriter();
      transformer.transform(new DOMSource(node), new StreamResult(out));
      return out.toString();
    } catch (TransformerException ex) {
      throw new IllegalStateException("Unable to serialize XML", ex);
    }
  }
}
