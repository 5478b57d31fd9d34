package com.obvavik.export;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.util.MemberTempFiles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Exports URIs, with the URIs they reach through their XRefs, into a zip file in the member's
 * temporary folder for the group (served by the member resource servlet).
 *
 * <p>The URIs to export are found by a {@link URIExportProcessor}. In the zip, the path of a
 * document is its path from the context folder; documents outside the context go in "_local/"
 * (or "local/", "local2/"... for an independent export), with their path from the site prefix.
 * PSML documents are written as resolved for the release asked for (current by default, the
 * uploaded file for the original release), numbered for the publication when asked; other files
 * are copied. The metadata of a file "a/b.pdf" goes in "META-INF/a/b.pdf.psml" when only
 * metadata is exported for files. External URIs (URLs) exported, or all those reached when asked,
 * are listed in "META-INF/urls.xml". The XRefs of the PSML documents between publications are
 * written as their text, unless they are asked for.
 */
public final class ExportThread extends ProcessThread {

  private final @Nullable Group exportGroup;

  private final String context;

  private final UserDetails userDetails;

  /**
   * Keeps the order the URIs were added in and drops duplicates, so each URI is processed once.
   */
  private final Set<Long> toExport = new LinkedHashSet<>();

  private int forwardDepth = 0;

  private int reverseDepth = 0;

  private String @Nullable [] types = null;

  private @Nullable String release = null;

  private @Nullable String compare = null;

  private @Nullable String publicationId = null;

  private boolean processPublication = false;

  private int position = 1;

  private boolean allUrls = false;

  private boolean metadataOnly = false;

  private boolean binaryMetadataOnly = false;

  private boolean interpublicationXrefs = false;

  private int independent = 0;

  private boolean loadImages = true;

  private boolean loadAlternates = false;

  private boolean failOnError = true;

  /**
   * Volatile because writeThreadElements reads the progress from another thread while the export
   * runs.
   */
  private volatile int total = 0;

  private volatile int current = 0;

  /**
   * Stays null until a complete zip is written, so the status only names a zip that can be
   * downloaded.
   */
  private volatile @Nullable String zipName = null;

  /**
   * @param username the username of the member exporting
   * @param group    the group the documents are exported from
   * @param context  the context folder: paths in the zip are relative to it
   * @param details  the details of the member, for the access checks
   */
  public ExportThread(String username, @Nullable Group group, String context, UserDetails details) {
    super(username, "Export", group);
    this.exportGroup = group;
    this.context = context;
    this.userDetails = details;
  }

  // Settings
  // ----------------------------------------------------------------------------------------------

  /**
   * @param uriid the ID of a URI to export
   */
  public void addURIToExport(@Nullable Long uriid) {
    // Null IDs are ignored, and a duplicate ID is kept once.
    if (uriid != null) this.toExport.add(uriid);
  }

  /**
   * @param forward the depth of the XRefs followed from the URIs
   * @param reverse the depth of the XRefs followed to the URIs
   * @param xrefTypes the types of XRefs followed, null for all
   */
  public void setXRefFilter(int forward, int reverse, String @Nullable [] xrefTypes) {
    this.forwardDepth = forward;
    this.reverseDepth = reverse;
    this.types = xrefTypes;
  }

  /**
   * @param version the version (release) of the documents, null for the current one
   */
  public void setRelease(@Nullable String version) {
    this.release = version;
  }

  /**
   * @param version the version the release is compared with, "current" for the current one
   */
  public void setCompare(@Nullable String version) {
    this.compare = version;
  }

  /**
   * @param id      the ID of the publication of the documents, may be null
   * @param process whether to number the documents for the publication
   * @param pos     the position of the documents in the publication
   */
  public void setPublication(@Nullable String id, boolean process, int pos) {
    this.publicationId = id;
    this.processPublication = process;
    this.position = pos;
  }

  /**
   * @param all whether all the URLs reached are listed, not only those exported
   */
  public void setAllUrls(boolean all) {
    this.allUrls = all;
  }

  /**
   * @param metadata       whether only the metadata of the files is exported (no documents)
   * @param binaryMetadata whether files other than PSML are exported as their metadata only
   */
  public void setMetadataOnly(boolean metadata, boolean binaryMetadata) {
    this.metadataOnly = metadata;
    this.binaryMetadataOnly = binaryMetadata;
  }

  /**
   * @param xrefs whether the XRefs between publications are kept (the documents keep their XRefs
   *              as they are)
   */
  public void setInterpublicationXrefs(boolean xrefs) {
    this.interpublicationXrefs = xrefs;
  }

  /**
   * @param number the number of the independent folders ("local", "local2"...), 0 for none
   */
  public void setIndependent(int number) {
    this.independent = number;
  }

  /**
   * @param images     whether images referenced are exported
   * @param alternates whether alternates referenced are exported
   */
  public void setLoadDetails(boolean images, boolean alternates) {
    this.loadImages = images;
    this.loadAlternates = alternates;
  }

  /**
   * @param fail whether a URI that cannot be exported fails the export; otherwise it is a warning
   */
  public void setFailOnError(boolean fail) {
    this.failOnError = fail;
  }

  // Process
  // ----------------------------------------------------------------------------------------------

  @Override
  public void process() {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        // -1 means no maximum, so here the export always runs to the end.
        processURIs(db, tr, -1);
      } catch (DatabaseException ex) {
        fail("Failed to export: " + ex.getMessage());
      } finally {
        // the export writes nothing to the database
        tr.abort();
      }
    } catch (OpenDatabaseException ex) {
      fail("Failed to open the database: " + ex.getMessage());
    }
  }

  /**
   * Exports the URIs, unless there are more than the maximum.
   *
   * @param db  the database
   * @param tr  the transaction, begun (the export only reads)
   * @param max the maximum number of URIs to export now, -1 for no maximum
   *
   * @return true if there are more URIs than the maximum, so nothing was exported and the export
   *         must run in the background; false when the export is done (the thread is completed,
   *         failed if the database could not be read).
   */
  public boolean processURIs(Database db, Transaction tr, int max) {
    try {
      return exportURIs(db, max);
    } catch (DatabaseException ex) {
      fail("Failed to export: " + ex.getMessage());
      complete("Export failed");
      return false;
    }
  }

  private boolean exportURIs(Database db, int max) throws DatabaseException {
    Group group = this.exportGroup;
    if (group == null) {
      fail("The export needs a group");
      complete("Nothing exported");
      return false;
    }
    Member member = DatabaseQuery.getMemberByUsername(db, getUsername());
    if (member == null) {
      fail("Unknown member " + getUsername());
      complete("Nothing exported");
      return false;
    }
    updateStatus(ProcessStage.Status.INPROGRESS, "Finding the documents to export", false);
    // Only a positive maximum is checked, so both 0 and -1 export at once. The reach is computed
    // by a separate processor and is computed again for the export.
    if (max > 0 && countExceeds(db, group, member, max)) return true;

    URIExportProcessor processor = newProcessor(db, group, member);
    for (Long uriid : this.toExport) {
      // A cancellation stops the loop. The check below then completes the thread before any zip is
      // written.
      if (wasCancelled()) break;
      URI uri = DatabaseQuery.getURIById(db, uriid);
      if (uri == null) {
        // problem() either fails and completes the thread (return false) or records a warning and
        // goes on.
        if (!problem("Invalid URI ID " + uriid)) return false;
        continue;
      }
      try {
        processor.process(uri, 0);
      } catch (ExportException | URIException ex) {
        if (!problem(ex.getMessage())) return false;
      }
    }
    // Image errors are always warnings, even when failOnError is set.
    for (String error : processor.getResolveImageErrors()) {
      updateStatus(ProcessStage.Status.WARNING, error);
    }
    if (wasCancelled()) {
      complete("Export cancelled");
      return false;
    }
    // A failed write fails the thread, but complete() below is still reached. current then counts
    // only the entries written before the failure.
    try {
      writeZip(db, group, member, processor);
    } catch (IOException ex) {
      fail("Failed to write the export: " + ex.getMessage());
    }
    complete(wasCancelled() ? "Export cancelled" : "Exported " + this.current + " URIs");
    return false;
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("export");
    out.field("current", this.current);
    out.field("total", this.total);
    String name = this.zipName;
    if (name != null) {
      out.field("name", name);
      if (this.exportGroup != null) out.field("group", this.exportGroup.getName());
    }
    out.endObject();
  }

  // Helpers
  // ----------------------------------------------------------------------------------------------

  /**
   * Reports a URI that cannot be exported.
   *
   * @return true to go on, false if the export failed (and is completed)
   */
  private boolean problem(@Nullable String message) {
    // On failure the thread is already completed, so callers must return at once without
    // completing it again.
    if (this.failOnError) {
      fail("Failed to export: " + message);
      complete("Export failed");
      return false;
    }
    updateStatus(ProcessStage.Status.WARNING, "URI not exported: " + message);
    return true;
  }

  private URIExportProcessor newProcessor(Database db, Group group, Member member) {
    URIExportProcessor processor = new URIExportProcessor(this, this.context);
    processor.setPermissions(db, group, new Permissions(), member.getId(), this.userDetails);
    processor.setXRefDepths(this.forwardDepth, this.reverseDepth);
    processor.setLoadDetails(this.loadImages, this.loadAlternates);
    // Without a release the processor keeps its own default.
    if (this.release != null) processor.setRelease(this.release);
    processor.setCompare(this.compare);
    processor.setPublicationID(this.publicationId);
    if (this.types != null) processor.addTypes(Arrays.asList(this.types));
    return processor;
  }

  /**
   * @return whether the export reaches more than the maximum number of URIs.
   */
  private boolean countExceeds(Database db, Group group, Member member, int max) throws DatabaseException {
    URIExportProcessor counter = newProcessor(db, group, member);
    for (Long uriid : this.toExport) {
      URI uri = DatabaseQuery.getURIById(db, uriid);
      if (uri == null) continue;
      try {
        counter.process(uri, max);
      } catch (ExportException | URIException ex) {
        // reported when the URIs are exported
        return false;
      }
      // Checked after each URI to export, so counting stops as soon as the maximum is passed.
      // Exactly max URIs still export now.
      if (counter.getURIs().size() > max) return true;
    }
    return false;
  }

  private void writeZip(Database db, Group group, Member member, URIExportProcessor processor)
      throws IOException, DatabaseException {
    // sorted by path: folders before their content
    TreeMap<String, URI> internal = new TreeMap<>();
    // utp can be looked up again by ID when writing, because internal keeps only the URI.
    Map<Long, URIToProcess> byId = new HashMap<>();
    List<URI> urls = new ArrayList<>();
    for (URIToProcess utp : processor.getURIs()) {
      byId.put(utp.getURIID(), utp);
      URI uri = DatabaseQuery.getURIById(db, utp.getURIID());
      // A URI that no longer exists is skipped without a warning.
      if (uri == null) continue;
      if (uri.isExternal()) {
        // Unless allUrls is set, only the URLs whose utp isFromExport are listed.
        if (this.allUrls || utp.isFromExport()) urls.add(uri);
      } else {
        String path = entryPath(uri);
        // Two URIs with the same path keep only the one put last.
        if (path != null) internal.put(path, uri);
      }
    }
    Publication publication = publication(db, processor);
    // Each URL counts as one, matching current += urls.size() below.
    this.total = internal.size() + urls.size();
    File folder = MemberTempFiles.getTempFolder(member, group);
    // The thread ID keeps the zips of different exports apart in the same member folder.
    String name = "export-" + getThreadID() + ".zip";
    File zip = new File(folder, name);
    // Entry names are encoded as UTF-8.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), StandardCharsets.UTF_8)) {
      for (var entry : internal.entrySet()) {
        if (wasCancelled()) break;
        URIToProcess utp = byId.get(entry.getValue().getId());
        write(out, db, group, entry.getKey(), entry.getValue(), utp, publication);
        this.current++;
      }
      if (!urls.isEmpty() && !wasCancelled()) {
        writeURLs(out, urls);
        this.current += urls.size();
      }
    }
    // A cancelled export leaves no partial zip, and zipName stays null.
    if (wasCancelled()) {
      Files.deleteIfExists(zip.toPath());
    } else {
      this.zipName = name;
    }
  }

  /**
   * @return the path of a URI in the zip, null for the context folder itself.
   */
  private @Nullable String entryPath(URI uri) {
    String path = uri.getDecodedPath();
    // The context folder itself gets no entry, and neither does a URI without a path.
    if (path == null || path.equals(this.context)) return null;
    // For context "/ps/g/docs", "/ps/g/docs/a/b.psml" gives "a/b.psml". Appending '/' keeps
    // "/ps/g/docsx/c.psml" from matching.
    if (path.startsWith(this.context + '/')) return path.substring(this.context.length() + 1);
    String prefix = GlobalSettings.getSitePrefix() + '/';
    // With site prefix "/ps", "/ps/other/c.pdf" gives "other/c.pdf". A path without the prefix
    // only loses its leading slashes.
    String local = path.startsWith(prefix) ? path.substring(prefix.length()) : path.replaceFirst("^/+", "");
    // 0 or less gives "_local", 1 gives "local", 2 gives "local2", and so on.
    String root = this.independent > 0 ? "local" + (this.independent == 1 ? "" : Integer.toString(this.independent)) : "_local";
    return root + '/' + local;
  }

  private @Nullable Publication publication(Database db, URIExportProcessor processor) throws DatabaseException {
    // Documents are numbered only when processing is asked for with a non-empty publication ID.
    if (!this.processPublication || this.publicationId == null || this.publicationId.isEmpty()) return null;
    Publication pub = processor.getPublication();
    if (pub != null) return pub;
    // Otherwise the publication is looked up by its ID and the host of the first URI to export
    // that still exists.
    for (Long uriid : this.toExport) {
      URI uri = DatabaseQuery.getURIById(db, uriid);
      if (uri != null) return DatabaseQuery.getPublicationByPublicationIDHost(db, this.publicationId, uri.getHost());
    }
    return null;
  }

  private void write(ZipOutputStream out, Database db, Group group, String path, URI uri,
      @Nullable URIToProcess utp, @Nullable Publication publication) throws IOException, DatabaseException {
    // Folders only get a directory entry, marked by the trailing '/'. With metadataOnly they get
    // nothing.
    if ("folder".equals(uri.getType())) {
      if (!this.metadataOnly) {
        out.putNextEntry(new ZipEntry(path + '/'));
        out.closeEntry();
      }
      return;
    }
    File file = new File(URIRule.getRealPath(uri.getPath()));
    // Release ID 0 is the original release: the uploaded file is copied as it is, without being
    // resolved.
    boolean original = utp != null && utp.hasRelease() && utp.getReleaseID() == 0L;
    try {
      if (URIRule.isPSML(uri)) {
        // With metadataOnly, PSML documents get no entry at all. Only files other than PSML get
        // their metadata.
        if (this.metadataOnly) return;
        if (original) {
          copy(out, path, file);
        } else {
          DocumentContentResolver resolver = resolver(uri, group, utp, publication);
          InputStream content = resolver.getContent(db);
          // XRefs between publications are removed only from resolved content. A copied original
          // keeps them.
          entry(out, path, this.interpublicationXrefs ? content : withoutInterpublicationXRefs(db, uri, content));
        }
      } else if (this.metadataOnly || this.binaryMetadataOnly) {
        // Metadata is resolved for the current state, with no release or publication.
        DocumentContentResolver resolver = resolver(uri, group, null, null);
        entry(out, "META-INF/" + path + ".psml", resolver.getContent(db));
      } else {
        copy(out, path, file);
      }
    } catch (URIException ex) {
      // With failOnError, the whole export fails. Otherwise the entry is skipped with a warning,
      // and writeZip still counts it in current.
      if (this.failOnError) throw new IOException("Unable to export " + path + ": " + ex.getMessage(), ex);
      updateStatus(ProcessStage.Status.WARNING, "Unable to export " + path + ": " + ex.getMessage());
    }
  }

  private DocumentContentResolver resolver(URI uri, Group group, @Nullable URIToProcess utp,
      @Nullable Publication publication) {
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName(), group.getId());
    resolver.setPSMLFormat(true);
    // Only a positive release ID is set. 0 is copied from the file and never reaches the resolver.
    if (utp != null && utp.hasRelease() && utp.getReleaseID() > 0) resolver.setReleaseId(utp.getReleaseID());
    if (publication != null) resolver.setPublication(publication, this.position, this.release, false);
    return resolver;
  }

  /**
   * @return the PSML of a document in publications without its XRefs between publications: an XRef
   *         to (or from) a document in publications, none of them the document's, becomes its text
   */
  private static InputStream withoutInterpublicationXRefs(Database db, URI uri, InputStream content)
      throws IOException, DatabaseException {
    Set<Long> own = publicationIds(db, uri.getId());
    // A document in no publication is returned unchanged, and its stream is left unread.
    if (own.isEmpty()) return content;
    // The original stream is closed here. The result is an in-memory copy.
    try (InputStream in = content) {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
      factory.setNamespaceAware(true);
      // External entities and DTDs are not loaded, so parsing reads nothing beyond the document.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document doc = factory.newDocumentBuilder().parse(in);
      NodeList all = doc.getElementsByTagName("*");
      // Collected first because getElementsByTagName is live. Replacing nodes while walking it
      // would shift the items.
      List<Element> xrefs = new ArrayList<>();
      for (int i = 0; i < all.getLength(); i++) {
        Element e = (Element) all.item(i);
        // Matches xref, blockxref and reversexref with a numeric uriid. A missing uriid reads as
        // "" and is skipped.
        if (e.getTagName().matches("(block|reverse)?xref") && e.getAttribute("uriid").matches("\\d+")) xrefs.add(e);
      }
      for (Element xref : xrefs) {
        Set<Long> target = publicationIds(db, Long.valueOf(xref.getAttribute("uriid")));
        // An XRef is kept when its target is in no publication, or shares at least one publication
        // with the document.
        if (!target.isEmpty() && Collections.disjoint(own, target)) {
          // The XRef is replaced by its text only, so any markup inside it is lost.
          xref.getParentNode().replaceChild(doc.createTextNode(xref.getTextContent()), xref);
        }
      }
      Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      ByteArrayOutputStream xml = new ByteArrayOutputStream();
      transformer.transform(new DOMSource(doc), new StreamResult(xml));
      return new ByteArrayInputStream(xml.toByteArray());
    } catch (ParserConfigurationException | SAXException | TransformerException ex) {
      throw new IOException("Unable to remove the XRefs between publications: " + ex.getMessage(), ex);
    }
  }

  /**
   * @return the IDs of the XLinks of the publications a document is in
   */
  private static Set<Long> publicationIds(Database db, Long uriid) throws DatabaseException {
    Set<Long> ids = new HashSet<>();
    // The IDs are compared as sets, so a document in a publication twice counts once.
    for (Publication pub : DatabaseQuery.getPublicationsByURI(db, uriid)) ids.add(pub.getXLinkId());
    return ids;
  }

  private static void entry(ZipOutputStream out, String path, InputStream content) throws IOException {
    // The content is closed even when the entry cannot be written.
    try (InputStream in = content) {
      out.putNextEntry(new ZipEntry(path));
      in.transferTo(out);
      out.closeEntry();
    }
  }

  private void copy(ZipOutputStream out, String path, File file) throws IOException {
    if (!file.isFile()) {
      // A missing file either fails the export or is skipped with a warning.
      if (this.failOnError) throw new IOException("Missing file for " + path);
      updateStatus(ProcessStage.Status.WARNING, "Missing file for " + path);
      return;
    }
    ZipEntry entry = new ZipEntry(path);
    // The entry keeps the file's modification time.
    entry.setTime(file.lastModified());
    out.putNextEntry(entry);
    // The cast selects Files.copy(Path, OutputStream), which leaves the zip stream open for the
    // next entries.
    Files.copy(file.toPath(), (OutputStream) out);
    out.closeEntry();
  }

  private static void writeURLs(ZipOutputStream out, List<URI> urls) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("urls", true);
    for (URI url : urls) {
      xml.openElement("url");
      // A URL without an ID gets an empty id attribute.
      xml.attribute("id", url.getId() == null ? "" : url.getId().toString());
      xml.attribute("href", URIRule.getURIString(url));
      xml.attribute("title", url.getDisplayTitle());
      xml.closeElement();
    }
    xml.closeElement();
    xml.flush();
    out.putNextEntry(new ZipEntry("META-INF/urls.xml"));
    out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
    out.closeEntry();
  }

}
