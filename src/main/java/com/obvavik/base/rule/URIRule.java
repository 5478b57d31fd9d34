package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.util.FragmentIDsLoader;
import com.obvavik.base.util.Medias;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.URIs;
import com.obvavik.db.util.XLinks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import org.jspecify.annotations.Nullable;

/**
 * The rules of URIs: documents, folders and URLs, their paths and names, their files, their
 * history and the groups that see them.
 *
 * <p>The path of a document of this server starts with the site prefix and is percent-encoded,
 * for example "/ps/acme/docs/my%20file.psml"; its file is in the documents folder
 * ({@link Settings#getDocumentPath()}) at "acme/docs/my file.psml".
 */
public final class URIRule {

  private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(URIRule.class);

  /** The media type of PSML documents. */
  public static final String PSML_MEDIA_TYPE = "application/vnd.obvavik.psml+xml";

  /** The content role of the history records of a URI. */
  static final String HISTORY_ROLE = "uri-properties";

  /** A valid document ID: letters, digits, '_', '-' and '.', at most 100 characters. */
  private static final Pattern DOCUMENT_ID = Pattern.compile("[A-Za-z0-9_.\\-]{1,100}");

  /** A valid document or URL type: letters, digits, '_' and '-', at most 100 characters. */
  private static final Pattern DOCUMENT_TYPE = Pattern.compile("[A-Za-z0-9_\\-]{1,100}");

  /** The name of the archive folder of a group folder, as ArchiveURI and MoveURIThread expect it. */
  static final String ARCHIVE_FOLDER = "archive";

  private URIRule() {
  }

  /**
   * Whether a query returned more results than the page held; set by the queries that take it.
   */
  public static final class LimitReached {
    /** Set when more results exist than were returned. */
    public boolean reached = false;
  }

  /**
   * What the changes of a deleted URI need once the URI is gone.
   */
  public static final class URIToIndex {
    /** The URI ID. */
    public final Long uid;
    /** Its document ID. */
    public final @Nullable String docid;
    /** Its path. */
    public final String path;
    /** Whether it is a folder. */
    public final boolean folder;
    /** The ID of its root workflow, null if none. */
    public final @Nullable Long workflowid;
    /** The IDs of its comments. */
    public final List<Long> commentids = new ArrayList<>();
    /** The groups that saw it. */
    public final List<Group> groups = new ArrayList<>();

    /**
     * @param uri the URI about to be deleted
     * @param db  the database
     * @throws QueryFailedException if a query fails
     */
    public URIToIndex(URI uri, Database db) throws QueryFailedException {
      // Everything is read here, while the URI, its XLinks and its groups still exist; deleteURI
      // removes them afterwards. A null path becomes the text "null".
      this.uid = uri.getId();
      this.docid = uri.getDocID();
      this.path = String.valueOf(uri.getPath());
      this.folder = isFolder(uri);
      XLink workflow = getRootWorkflowForURI(db, uri);
      this.workflowid = workflow == null ? null : workflow.getId();
      for (XLink xl : xlinks(db, uri, "Comment", "File Attachment")) this.commentids.add(xl.getId());
      this.groups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
    }
  }

  // Names and paths
  // ----------------------------------------------------------------------------------------------

  /**
   * @param id a document ID
   * @return whether it is made of letters, digits, '_', '-' and '.' (at most 100)
   */
  public static boolean isValidDocumentID(@Nullable String id) {
    return id != null && DOCUMENT_ID.matcher(id).matches();
  }

  /**
   * @param type a document type or URL type
   * @return whether it is made of letters, digits, '_' and '-' (at most 100)
   */
  public static boolean isValidDocumentType(@Nullable String type) {
    return type != null && DOCUMENT_TYPE.matcher(type).matches();
  }

  /**
   * @param path an encoded path of this server (with the site prefix)
   * @return the file at that path in the documents folder
   */
  public static String getRealPath(String path) {
    return getRealPath(Settings.getContextPath(), path);
  }

  /**
   * @param contextPath the folder of the web application
   * @param path        an encoded path of this server (with the site prefix)
   * @return the file at that path in the documents folder
   */
  public static String getRealPath(String contextPath, String path) {
    String decoded = decode(path);
    String prefix = GlobalSettings.getSitePrefix();
    // The prefix is removed only as a whole segment. With "/ps", "/ps/acme/my%20file.psml" gives
    // "/acme/my file.psml", but "/psx/a" is kept whole.
    if (decoded.equals(prefix)) decoded = "";
    else if (decoded.startsWith(prefix + "/")) decoded = decoded.substring(prefix.length());
    File root = new File(Settings.getDocumentPath());
    // A relative documents folder is taken from the web application folder.
    if (!root.isAbsolute()) root = new File(contextPath, root.getPath());
    File f = new File(root, decoded.replace('/', File.separatorChar));
    return f.getAbsolutePath();
  }

  private static String decode(String path) {
    try {
      // URLDecoder turns "+" into a space, but in a path "+" is literal, so it is escaped first. A
      // malformed escape such as "%zz" returns the path undecoded.
      return URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException ex) {
      return path;
    }
  }

  /**
   * @param name a file name (or path)
   * @return its name without extension and its extension (with its dot, empty if none)
   */
  public static String[] getFilename(String name) {
    String last = name.substring(name.lastIndexOf('/') + 1);
    int dot = last.lastIndexOf('.');
    // A leading dot is not an extension: ".htaccess" gives [".htaccess", ""]. Only the last dot
    // counts: "a.tar.gz" gives ["a.tar", ".gz"].
    return dot <= 0 ? new String[] {last, ""} : new String[] {last.substring(0, dot), last.substring(dot)};
  }

  /**
   * @param uri a URI
   * @return the decoded name of its file without extension, and its extension
   */
  public static String[] getFilename(URI uri) {
    return getFilename(getFilenameAsString(uri));
  }

  /**
   * @param path a path
   * @return its last segment, decoded
   */
  public static String getFilenameAsString(String path) {
    String p = path;
    while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
    return decode(p.substring(p.lastIndexOf('/') + 1));
  }

  /**
   * @param uri a URI
   * @return the decoded last segment of its path
   */
  public static String getFilenameAsString(URI uri) {
    return getFilenameAsString(String.valueOf(uri.getPath()));
  }

  /**
   * @param filename a file name
   * @return its extension without dot, empty if none
   */
  public static String getExtension(String filename) {
    String ext = getFilename(filename)[1];
    return ext.isEmpty() ? ext : ext.substring(1);
  }

  /**
   * @param uri a URI
   * @return the extension of its file name (lower case), empty if none
   */
  public static String getFileExtension(URI uri) {
    return getExtension(getFilenameAsString(uri)).toLowerCase();
  }

  /**
   * @param uri a URI
   * @return whether it is a PSML document
   */
  public static boolean isPSML(@Nullable URI uri) {
    // && binds tighter than ||. Either the PSML media type is enough, or an internal path ending
    // ".psml" (case-sensitive here, unlike the File overload).
    return uri != null && (PSML_MEDIA_TYPE.equals(uri.getType()) || !uri.isExternal() && uri.getPath() != null && uri.getPath().endsWith(".psml"));
  }

  /**
   * @param file a file
   * @return whether it is a PSML document
   */
  public static boolean isPSML(File file) {
    return file.getName().toLowerCase().endsWith(".psml");
  }

  /**
   * @param uri a URI
   * @return whether it is a folder
   */
  public static boolean isFolder(URI uri) {
    return uri.isFolder() || "folder".equals(uri.getType());
  }

  /**
   * @param uri a URI
   * @return whether it is archived
   */
  public static boolean isArchived(URI uri) {
    return uri.isArchived();
  }

  /**
   * @param uri a URI
   * @return whether it is in the folder of an archived group
   */
  public static boolean isArchivedGroup(URI uri) {
    String path = uri.getPath();
    // The trailing "/" means the archive folder itself does not count, only what is under it.
    return path != null && path.startsWith(GlobalSettings.getSitePrefix() + "/" + GroupRule.ARCHIVE_PREFIX + "/");
  }

  /**
   * @param uri a URI
   * @return the document type (or URL type) that its configuration is looked up with, null if none
   */
  public static @Nullable String getStyleConfig(URI uri) {
    String type = uri.getDocumentType();
    return type == null || type.isEmpty() ? null : type;
  }

  /**
   * @param uri a URI
   * @return "psml" for PSML documents, "url" for URLs, the file extension otherwise
   */
  public static String getStyleFormat(URI uri) {
    if (isPSML(uri)) return "psml";
    if (URIs.isExternal(uri)) return "url";
    return getFileExtension(uri);
  }

  /**
   * @param uri a URI
   * @return its URL
   */
  public static String getURIString(URI uri) {
    return URIs.getURIString(uri);
  }

  /**
   * @param scheme a scheme
   * @param host   a host name
   * @param port   a port, null or negative for none
   * @param path   a path
   * @return the URL, without the port when it is the scheme's default
   */
  public static String getURIString(@Nullable String scheme, String host, @Nullable Integer port, String path) {
    String s = scheme == null ? "http" : scheme;
    StringBuilder url = new StringBuilder(s).append("://").append(host);
    // A port is written only when positive and not the scheme's default. ("https", 443) gives no
    // port, but ("http", 443) gives ":443".
    if (port != null && port > 0 && !("http".equals(s) && port == 80) && !("https".equals(s) && port == 443)) {
      url.append(':').append(port);
    }
    return url.append(path).toString();
  }

  /**
   * @param uri a URI
   * @return its scheme, host and port as a URL
   */
  public static String getHostURL(URI uri) {
    Host host = uri.getHost();
    return getURIString(uri.getScheme(), host == null ? "" : String.valueOf(host.getName()), uri.getPort(), "");
  }

  /**
   * Deletes a folder and everything in it.
   *
   * @param dir the folder
   * @throws DatabaseException (a DeleteFailedException) if something cannot be deleted
   */
  public static void deleteDir(File dir) throws DatabaseException {
    try {
      deleteFolder(dir);
    } catch (FoundationException ex) {
      throw new DeleteFailedException(ex.getMessage(), ex);
    }
  }

  static void deleteFolder(File dir) throws FoundationException {
    File[] files = dir.listFiles();
    if (files != null) {
      for (File f : files) {
        // Symbolic links to folders are not followed, so the link is deleted and its target is
        // left alone. The first failure stops the walk, and earlier deletions stay.
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) deleteFolder(f);
        else if (!f.delete()) throw new FoundationException("Unable to delete " + f.getAbsolutePath());
      }
    }
    // A folder that is already gone is not a failure.
    if (dir.exists() && !dir.delete()) throw new FoundationException("Unable to delete " + dir.getAbsolutePath());
  }

  // Lookups
  // ----------------------------------------------------------------------------------------------

  /**
   * @param url a URL
   * @param db  the database
   * @return whether it is not a document of this server (unknown or external host, or not under the
   *         site prefix); a URL whose host cannot be looked up counts as external
   */
  public static boolean isExternal(URL url, Database db) {
    Host host;
    try {
      host = HostRule.resolveHost(db, url.getHost());
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to look up host {}", url.getHost(), ex);
      // A failed host lookup is treated like an unknown host: external.
      return true;
    }
    // Under the prefix means the prefix itself or something below it. "/ps" and "/ps/a" are
    // internal, "/psx" is not.
    return host == null || host.isExternal() || !url.getPath().startsWith(GlobalSettings.getSitePrefix() + "/")
        && !url.getPath().equals(GlobalSettings.getSitePrefix());
  }

  /**
   * @param url a URL (normalized)
   * @param db  the database
   * @return the same URL with the host alias resolved
   * @throws MalformedURLException if it is not a URL
   * @throws DatabaseException     if the query fails
   */
  public static URL computeURL(String url, Database db) throws MalformedURLException, DatabaseException {
    URL u = RuleUtils.urlEncodeNormalize(url);
    String host = HostRule.resolveAlias(db, u.getHost());
    // getFile keeps the query, and a missing port stays -1.
    return new URL(u.getProtocol(), host, u.getPort(), u.getFile());
  }

  /**
   * @param db  the database
   * @param url a URL
   * @return the URI of the URL, null if none
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable URI getURIByURL(Database db, URL url) throws QueryFailedException {
    String host = HostRule.resolveAlias(db, url.getHost());
    int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    return DatabaseQuery.getURIBySchemeHostPortPath(db, url.getProtocol(), host, port, url.getFile().isEmpty() ? "/" : url.getFile());
  }

  /**
   * @param xlink an XLink
   * @return the URI it is attached to, or for a reply without one (an edit note) that of its thread
   *         root
   */
  public static @Nullable URI getURIByXLink(XLink xlink) {
    return xlink.getUri() != null ? xlink.getUri() : XLinks.getThreadRoot(xlink).getUri();
  }

  /**
   * @param db      the database
   * @param locator a locator
   * @return the URI it points to
   */
  public static @Nullable URI getURIByLocator(Database db, Locator locator) {
    return locator.getURI();
  }

  /**
   * @param uri a URI
   * @param db  the database
   * @return the member who created or uploaded it first, null if unknown
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Member getOriginalAuthor(URI uri, Database db) throws QueryFailedException {
    List<XLink> history = xlinks(db, uri, HISTORY_ROLE, "File Creation", "File Upload");
    // The history is newest first, so walking from the end finds the oldest record with a member.
    for (int i = history.size() - 1; i >= 0; i--) {
      if (history.get(i).getMember() != null) return history.get(i).getMember();
    }
    return null;
  }

  // Groups
  // ----------------------------------------------------------------------------------------------

  /**
   * @param uri a URI
   * @return the group whose default folder holds the URI (the deepest), null if none
   */
  public static @Nullable Group getDefaultGroupForURI(URI uri) {
    PersistenceManager pm = JDOHelper.getPersistenceManager(uri);
    // A URI not attached to a persistence manager has no default group here.
    if (pm == null || uri.getPath() == null || URIs.isExternal(uri)) return null;
    for (String name : candidateGroupNames(uri.getPath())) {
      Query<Group> q = pm.newQuery(Group.class, "name == :n");
      try {
        q.setParameters(name);
        List<Group> groups = q.executeList();
        if (!groups.isEmpty()) return groups.getFirst();
      } finally {
        q.closeAll();
      }
    }
    return null;
  }

  static @Nullable Group getDefaultGroupForURI(Database db, URI uri) throws QueryFailedException {
    if (uri.getPath() == null || URIs.isExternal(uri)) return null;
    return firstGroup(db, uri.getPath());
  }

  private static @Nullable Group firstGroup(Database db, String path) throws QueryFailedException {
    for (String name : candidateGroupNames(path)) {
      Group g = DatabaseQuery.getGroupByName(db, name);
      if (g != null) return g;
    }
    return null;
  }

  /**
   * @param path a path under the site prefix
   * @return the names of the groups whose folders may hold it, deepest first
   */
  static List<String> candidateGroupNames(String path) {
    List<String> names = new ArrayList<>();
    String prefix = GlobalSettings.getSitePrefix() + "/";
    if (!path.startsWith(prefix)) return names;
    String[] parts = path.substring(prefix.length()).split("/");
    // the last segment is the file or folder itself: a folder may be a group's own folder
    for (int i = parts.length; i > 0; i--) {
      // Names are the joined segments, deepest first. Prefix "/ps" and "/ps/acme/docs/f.psml" give
      // "acme-docs-f.psml", "acme-docs", "acme", each kept only if it is a valid group name.
      String name = String.join("-", Arrays.copyOfRange(parts, 0, i));
      if (GroupRule.isValidGroupName(name)) names.add(name);
    }
    return names;
  }

  /**
   * @param uri a URI
   * @return the group whose default folder holds the URI
   * @throws QueryFailedException if there is none
   */
  public static Group getDefaultGroupForURINonNull(URI uri) throws QueryFailedException {
    Group g = getDefaultGroupForURI(uri);
    if (g == null) throw new QueryFailedException("No default group for URI " + uri.getId());
    return g;
  }

  /**
   * @param db  the database
   * @param url a URL of this server
   * @return the group whose default folder holds it, null if none
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Group getDefaultGroupForURL(Database db, URL url) throws QueryFailedException {
    return firstGroup(db, url.getPath());
  }

  /**
   * @param db          the database
   * @param uriId       a URI ID
   * @param userdetails the user's details
   * @return a group of the URI that the user may access (its default group first), null if none
   * @throws DatabaseException if a query fails
   */
  public static @Nullable Group getGroupForURI(Database db, Long uriId, UserDetails userdetails) throws DatabaseException {
    URI uri = DatabaseQuery.getURIById(db, uriId);
    if (uri == null) return null;
    Group def = getDefaultGroupForURI(db, uri);
    // The default group is tried first, even if public. Other groups count only when not public.
    if (def != null && GroupRule.userHasAccess(def, userdetails)) return def;
    for (Group g : DatabaseQuery.getGroupsByURIIdCol(db, uriId)) {
      if (!GroupRule.isPublicGroup(g.getName()) && GroupRule.userHasAccess(g, userdetails)) return g;
    }
    return null;
  }

  /**
   * @param db        the database
   * @param uriId     a URI ID
   * @param groupname a group name
   * @return whether the group sees the URI
   * @throws QueryFailedException if the query fails
   */
  public static boolean belongsToGroup(Database db, Long uriId, String groupname) throws QueryFailedException {
    for (Group g : DatabaseQuery.getGroupsByURIIdCol(db, uriId)) {
      if (groupname.equals(g.getName())) return true;
    }
    return false;
  }

  /**
   * @param db     the database
   * @param scheme a scheme
   * @param host   a host name
   * @param port   a port
   * @param path   an encoded path
   * @return the group URIs that cover the path (the folder itself, or a folder above with "%" or "*")
   * @throws QueryFailedException if the query fails
   */
  public static List<GroupURI> matchGroupURIs(Database db, String scheme, String host, @Nullable Integer port, String path)
      throws QueryFailedException {
    List<GroupURI> matches = new ArrayList<>();
    int p = port == null ? -1 : port;
    // The query returns candidates, and covers() decides which ones really match.
    for (GroupURI guri : DatabaseQuery.getGroupURIsBySchemeHostPortSuperSubpathCol(db, scheme, host, p, path, false, true)) {
      if (covers(guri.getPath(), path)) matches.add(guri);
    }
    return matches;
  }

  /**
   * @param pattern a group URI path
   * @param path    a path
   * @return whether the group URI covers the path
   */
  static boolean covers(@Nullable String pattern, String path) {
    if (pattern == null) return false;
    // Without a wildcard only the exact path matches. "/ps/acme/%" covers "/ps/acme" and
    // everything below it. "/ps/acme%" is a plain prefix, so it also covers "/ps/acme-old".
    if (!pattern.endsWith("%") && !pattern.endsWith("*")) return pattern.equals(path);
    String folder = pattern.substring(0, pattern.length() - 1);
    return path.startsWith(folder) || (folder.endsWith("/") && path.equals(folder.substring(0, folder.length() - 1)));
  }

  /**
   * Checks that the URI is still covered by a group URI after its path changed.
   *
   * @param db  the database
   * @param uri the URI
   * @return the group URIs that cover it
   * @throws QueryFailedException if none covers it
   */
  public static List<GroupURI> updateGroupURIs(Database db, URI uri) throws QueryFailedException {
    Host host = uri.getHost();
    List<GroupURI> guris = matchGroupURIs(db, String.valueOf(uri.getScheme()), host == null ? "" : String.valueOf(host.getName()),
        uri.getPort(), String.valueOf(uri.getPath()));
    // External URIs may be in no group folder.
    if (guris.isEmpty() && !URIs.isExternal(uri)) throw new QueryFailedException("No group folder for " + uri.getPath());
    return guris;
  }

  // Fragments
  // ----------------------------------------------------------------------------------------------

  /**
   * @param uri      a PSML document
   * @param group    the group
   * @param drafts   unused: the fragments are those of the current document or structure
   * @param db       the database
   * @return the IDs of its fragments, from its current structure if there is one, else from its
   *         file; null if they cannot be loaded
   */
  public static @Nullable List<String> loadFragments(URI uri, Group group, boolean drafts, Database db) {
    FragmentIDsLoader loader = new FragmentIDsLoader();
    // A null stream is allowed here: nothing is parsed and nothing is closed.
    try (InputStream in = structureOrFile(uri, group, db)) {
      if (in != null) XMLHelpers.parse(in, loader);
    } catch (IOException | FoundationException | DatabaseException ex) {
      LOGGER.error("Unable to load the fragments of URI {}", uri.getId(), ex);
      // Null tells a load failure apart from a document with no fragments.
      return null;
    }
    return loader.getFragmentIDs();
  }

  private static @Nullable InputStream structureOrFile(URI uri, Group group, Database db) throws IOException, DatabaseException {
    XLink structure = DatabaseQuery.getXLinkURIStructure(db, uri, group, null);
    // Only the first content of the structure is read. Without data, the file on disk is used.
    if (structure != null) {
      Iterator<Content> contents = structure.getContents();
      if (contents.hasNext()) {
        String data = contents.next().getData();
        if (data != null) return new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
      }
    }
    if (uri.getPath() == null || URIs.isExternal(uri)) return null;
    File f = new File(getRealPath(uri.getPath()));
    return f.isFile() ? new FileInputStream(f) : null;
  }

  /**
   * @param uri      a URI
   * @param group    the group
   * @param fragment a fragment ID
   * @param db       the database
   * @return whether the PSML document has the fragment
   */
  public static boolean hasFragment(URI uri, Group group, String fragment, Database db) {
    List<String> fragments = isPSML(uri) ? loadFragments(uri, group, false, db) : null;
    return fragments != null && fragments.contains(fragment);
  }

  /**
   * @param uri      a URI
   * @param group    the group
   * @param fragment the ID of a fragment that the document does not have
   * @param db       the database
   * @return whether the fragment was deleted: its last edit is a hidden one
   */
  public static boolean isDeletedFragment(URI uri, Group group, String fragment, Database db) {
    try {
      XLink last = DatabaseQuery.getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(db, uri, group, fragment,
          false, true, true, null, null, null);
      // A failed query counts as not deleted.
      return last != null && "Documentation-Hidden".equals(last.getContentRole());
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load the edits of fragment {} of URI {}", fragment, uri.getId(), ex);
      return false;
    }
  }

  /**
   * @param uri      a URI
   * @param group    the group
   * @param fragment a fragment ID, may be null
   * @param db       the database
   * @return whether the fragment is not valid for the URI: an invalid ID, or the ID of a PSML
   *         fragment that exists with a different case ("default" stands for the whole document and
   *         is always valid)
   */
  public static boolean isInvalidFragment(URI uri, @Nullable Group group, @Nullable String fragment, Database db) {
    if (fragment == null || "default".equals(fragment)) return false;
    if (!LocatorRule.isValidFragmentID(fragment)) return true;
    // Only PSML with a group is checked further. If the document has "Intro", then "intro" is
    // invalid, but "other" is not: it may be new or deleted.
    if (!isPSML(uri) || group == null) return false;
    List<String> fragments = loadFragments(uri, group, false, db);
    return fragments != null && !fragments.contains(fragment) && fragments.stream().anyMatch(fragment::equalsIgnoreCase);
  }

  // XLinks of a URI
  // ----------------------------------------------------------------------------------------------

  /**
   * @return the XLinks of the URI with one of the content roles, newest first
   */
  static List<XLink> xlinks(Database db, URI uri, String... roles) throws QueryFailedException {
    StringBuilder filter = new StringBuilder("uri == :u && (");
    for (int i = 0; i < roles.length; i++) {
      if (i > 0) filter.append(" || ");
      // Parameters are numbered :r0, :r1 and so on, in the same order as they are copied into
      // params after the URI.
      filter.append("contentRole == :r").append(i);
    }
    filter.append(')');
    Query<XLink> q = db.getPersistenceManager().newQuery(XLink.class, filter.toString());
    try {
      Object[] params = new Object[roles.length + 1];
      params[0] = uri;
      System.arraycopy(roles, 0, params, 1, roles.length);
      q.setParameters(params);
      q.setOrdering("date descending");
      // The results are copied before closeAll releases them. Callers also change the list, for
      // example with removeIf.
      return new ArrayList<>(q.executeList());
    } catch (RuntimeException ex) {
      // JDO reports failures as runtime exceptions, which are turned into the checked query
      // failure.
      throw new QueryFailedException("Unable to load the XLinks of URI " + uri.getId() + ": " + ex.getMessage(), ex);
    } finally {
      q.closeAll();
    }
  }

  /**
   * @param db  the database
   * @param uri a URI
   * @return its versions (releases), newest first
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getReleasesForURI(Database db, URI uri) throws QueryFailedException {
    return xlinks(db, uri, "Documentation-Release", "Documentation-Version");
  }

  /**
   * @param db          the database
   * @param uri         a URI
   * @param publication only the versions of this publication, null for all
   * @param page        the page, from 1
   * @param pagesize    the page size, -1 for all
   * @param limit       set when there are more versions, may be null
   * @return the versions of the page, newest first
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getReleasesForURI(Database db, URI uri, @Nullable Publication publication, int page, int pagesize,
      @Nullable LimitReached limit) throws QueryFailedException {
    List<XLink> all = getReleasesForURI(db, uri);
    if (publication != null) {
      String pubid = publication.getPublicationId();
      // A version is kept only if its "publicationid" is exactly that one value. A publication
      // without an ID filters nothing.
      all.removeIf(xl -> pubid != null && !List.of(pubid).equals(ObjectProperties.toMap(xl.getProperties()).get("publicationid")));
    }
    if (pagesize <= 0) return all;
    // A page below 1 counts as 1. Page 3 of size 10 starts at 20: with 25 versions it returns
    // 20..24 and reached is false, with 31 reached is true.
    int from = Math.max(0, (Math.max(page, 1) - 1) * pagesize);
    if (limit != null) limit.reached = all.size() > from + pagesize;
    return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + pagesize)));
  }

  /**
   * @param db    the database
   * @param uri   a URI
   * @param group only those of this group, null for all
   * @return the workflows of the URI, newest first
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getWorkflowsForURI(Database db, URI uri, @Nullable Group group) throws QueryFailedException {
    List<XLink> workflows = xlinks(db, uri, "Workflow");
    if (group != null) workflows.removeIf(xl -> !xl.getGroupsCol().contains(group));
    return workflows;
  }

  /**
   * @param db  the database
   * @param uri a URI
   * @return the workflow of the URI that is not a reply (the current one), null if none
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable XLink getRootWorkflowForURI(Database db, URI uri) throws QueryFailedException {
    for (XLink xl : getWorkflowsForURI(db, uri, null)) {
      // A workflow is a root when its thread root is the very same object.
      if (XLinks.getThreadRoot(xl) == xl) return xl;
    }
    return null;
  }

  /**
   * @param db    the database
   * @param group the group (for a group discussion)
   * @param grp   the group
   * @return the URI "{servletPrefix}/com.obvavik.general/{groupID}" on the group's host, that general
   *         discussions of the group are attached to
   * @throws DatabaseException if it cannot be found or created
   */
  public static @Nullable URI getURIForGeneralDiscussion(Database db, @Nullable Member member, Group grp) throws DatabaseException {
    GroupURI guri = GroupURIRule.getDefaultGroupURI(grp);
    if (guri == null || guri.getHost() == null) return null;
    String path = GlobalSettings.getServletPrefix() + "/com.obvavik.general/" + grp.getId();
    int port = guri.getPort() == null ? -1 : guri.getPort();
    URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), port, path);
    if (uri == null) {
      // The group folder check is off, so the URI is made even when no group folder covers this
      // path.
      uri = createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, String.valueOf(guri.getScheme()),
          String.valueOf(guri.getHost().getName()), port, path, null, null, null, "folder", false);
    }
    return uri;
  }

  // History and properties
  // ----------------------------------------------------------------------------------------------

  /**
   * Records a change of the URI's properties in its history.
   *
   * @param uri    the URI
   * @param member the author
   * @param db     the database
   * @return the history XLink
   * @throws DatabaseException if it cannot be created
   */
  public static XLink addURIHistoryXLink(URI uri, @Nullable Member member, Database db) throws DatabaseException {
    return addURIHistoryXLink(uri, member, null, null, null, null, null, null, null, db);
  }

  /**
   * Records an event of the URI in its history.
   *
   * @param uri    the URI
   * @param member the author
   * @param date   when, null for now
   * @param type   "creation", "upload", "move", "revert" or null for a modification
   * @param labels labels of the event
   * @param db     the database
   * @return the history XLink
   * @throws DatabaseException if it cannot be created
   */
  public static XLink addURIHistoryXLink(URI uri, @Nullable Member member, @Nullable Date date, @Nullable String type,
      String @Nullable [] labels, Database db) throws DatabaseException {
    return addURIHistoryXLink(uri, member, date, null, type, labels, null, null, null, db);
  }

  /**
   * Records an event of the URI in its history.
   *
   * @param uri          the URI
   * @param member       the author
   * @param date         when, null for now
   * @param originalPath the path the URI was asked for, if different
   * @param type         "creation", "upload", "move", "revert" or null for a modification
   * @param labels       labels of the event
   * @param previousPath the path before a move
   * @param title        the title of the event
   * @param db           the database
   * @return the history XLink
   * @throws DatabaseException if it cannot be created
   */
  public static XLink addURIHistoryXLink(URI uri, @Nullable Member member, @Nullable Date date, @Nullable String originalPath,
      @Nullable String type, String @Nullable [] labels, @Nullable String previousPath, @Nullable String title, Database db)
      throws DatabaseException {
    return addURIHistoryXLink(uri, member, date, originalPath, type, labels, previousPath, title, null, db);
  }

  /**
   * Records an event of the URI in its history, with the content of the document at that time.
   *
   * @param uri          the URI
   * @param member       the author
   * @param date         when, null for now
   * @param originalPath the path the URI was asked for, if different
   * @param type         "creation", "upload", "move", "revert" or null for a modification
   * @param labels       labels of the event
   * @param previousPath the path before a move
   * @param title        the title of the event
   * @param content      the content (String or byte[]) to keep, may be null
   * @param db           the database
   * @return the history XLink
   * @throws DatabaseException if it cannot be created
   */
  public static XLink addURIHistoryXLink(URI uri, @Nullable Member member, @Nullable Date date, @Nullable String originalPath,
      @Nullable String type, String @Nullable [] labels, @Nullable String previousPath, @Nullable String title,
      @Nullable Object content, Database db) throws DatabaseException {
    Map<String, List<String>> props = new LinkedHashMap<>();
    XLink previous = uri.getXLink();
    if (previous != null) {
      // custom properties are kept from one record to the next
      for (Map.Entry<String, List<String>> e : ObjectProperties.toMap(previous.getProperties()).entrySet()) {
        if (!isCoreProperty(e.getKey())) props.put(e.getKey(), e.getValue());
      }
    }
    // "archived" is always written, "false" included, since it is never empty.
    put(props, "archived", Boolean.toString(uri.isArchived()));
    put(props, "description", uri.getDescription());
    put(props, "docid", uri.getDocID());
    put(props, "label", uri.getLabels());
    put(props, "path", uri.getPath());
    put(props, "documenttype", uri.getDocumentType());
    if (URIs.isExternal(uri)) put(props, "hosturl", getHostURL(uri));
    put(props, "originalpath", originalPath);
    put(props, "previouspath", previousPath);

    XLink xl = XLink.create(db);
    xl.setContentRole(HISTORY_ROLE);
    xl.setType(type);
    xl.setDate(date == null ? new Date() : date);
    xl.setMember(member);
    xl.setContentTitle(title != null ? title : uri.getDisplayTitle());
    xl.setProperties(ObjectProperties.toString(props));
    if (labels != null) Labels.setLabels(xl, labels);
    xl.setUri(uri);
    if (content != null) {
      Content c = Content.create(db);
      if (content instanceof byte[] bytes) {
        // Bytes are read as UTF-8, and sequences that are not valid UTF-8 are replaced.
        c.setData(new String(bytes, StandardCharsets.UTF_8));
      } else {
        c.setData(content.toString());
      }
      c.setType(uri.getType());
      // insert returns the object to keep using, here as for the XLink and the URI.
      c = c.insert(db);
      xl.addContents(c);
    }
    xl = xl.insert(db);
    // the first record is the root of the URI's history, the later ones are its replies
    if (previous == null) uri.setXLink(xl);
    else previous.addReplies(xl);
    return xl;
  }

  private static boolean isCoreProperty(String name) {
    // This list must name exactly what addURIHistoryXLink writes. A name missing here would be
    // copied from the previous record and then overwritten or kept stale.
    return List.of("archived", "description", "docid", "label", "path", "documenttype", "hosturl", "originalpath", "previouspath")
        .contains(name);
  }

  private static void put(Map<String, List<String>> props, String name, @Nullable String value) {
    // Null or empty values leave the key out altogether.
    if (value != null && !value.isEmpty()) props.put(name, List.of(value));
  }

  /**
   * @param uri   a URI
   * @param group unused: the properties of a URI are the same in every group
   * @param db    the database
   * @return the root history XLink of the URI (its creation), that holds its custom properties; null if none
   */
  public static @Nullable XLink getURIXLink(URI uri, @Nullable Group group, Database db) {
    return uri.getXLink();
  }

  /**
   * @param uri  a URI
   * @param db   the database
   * @param name a property name
   * @return the values of the property of the URI, null if not set
   */
  public static @Nullable List<String> getURIPropertyValues(URI uri, Database db, String name) {
    XLink xl = uri.getXLink();
    if (xl == null) return null;
    return ObjectProperties.toMap(xl.getProperties()).get(name);
  }

  /**
   * Sets a property of the URI on its root history XLink.
   *
   * @param uri    a URI
   * @param db     the database
   * @param name   the property name
   * @param values the values, empty to remove it
   * @throws DatabaseException if the URI has no history XLink
   */
  public static void setURIProperty(URI uri, Database db, String name, List<String> values) throws DatabaseException {
    XLink xl = uri.getXLink();
    // The first property of a URI creates its history root, with no author.
    if (xl == null) xl = addURIHistoryXLink(uri, null, db);
    ObjectProperties.setXLinkProperty(xl, name, values);
  }

  /**
   * Touches the URIs that link to the URI, so that their content is seen as changed.
   *
   * @param uri  the URI that changed
   * @param date the date of the change
   * @param db   the database
   * @return the IDs of the URIs touched
   * @throws QueryFailedException if the query fails
   */
  public static List<Long> updateLastModifiedForXRefs(URI uri, Date date, Database db) throws QueryFailedException {
    List<Long> ids = new ArrayList<>();
    for (URI u : DatabaseQuery.getURIsByURIXRefsAllGroups(db, uri, false)) {
      // A URI that refers to itself is not touched.
      if (u.equals(uri)) continue;
      u.setLastModified(date);
      ids.add(u.getId());
    }
    return ids;
  }

  // Creation and deletion
  // ----------------------------------------------------------------------------------------------

  /**
   * Creates the URI of a folder, document or file of this server.
   *
   * @param db     the database
   * @param tr     the transaction, null if none to commit
   * @param scheme the scheme
   * @param host   the host name
   * @param port   the port
   * @param path   the encoded path
   * @param type   the media type ("folder" for a folder)
   * @return the URI, null if no group folder covers the path
   * @throws DatabaseException if it cannot be created
   */
  public static @Nullable URI createURIForSchemeHostPortPathType(Database db, @Nullable Transaction tr, String scheme, String host,
      @Nullable Integer port, String path, String type) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, tr, scheme, host, port == null ? -1 : port, path,
        null, null, null, type, null, true);
  }

  /**
   * @see #createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels
   */
  public static @Nullable URI createURIForSchemeHostPortPathBehaviorDescUserTitleType(Database db, @Nullable Transaction tr,
      String scheme, String host, @Nullable Integer port, String path, @Nullable String behavior, @Nullable String description,
      @Nullable String usertitle, String type, boolean checkGroupURIs) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, tr, scheme, host, port == null ? -1 : port, path,
        behavior, description, usertitle, type, null, checkGroupURIs);
  }

  /**
   * Creates the URI of a folder, document or file of this server.
   *
   * @param db             the database
   * @param tr             the transaction, null if none to commit
   * @param scheme         the scheme
   * @param host           the host name
   * @param port           the port
   * @param path           the encoded path
   * @param behavior       the behavior
   * @param description    the description
   * @param usertitle      the title
   * @param type           the media type ("folder" for a folder)
   * @param labels         the labels
   * @param checkGroupURIs whether a group folder must cover the path
   * @return the URI (the existing one if there is one), null if no group folder covers the path
   * @throws DatabaseException if it cannot be created
   */
  public static @Nullable URI createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(Database db, @Nullable Transaction tr,
      String scheme, String host, int port, String path, @Nullable String behavior, @Nullable String description,
      @Nullable String usertitle, String type, String @Nullable [] labels, boolean checkGroupURIs) throws DatabaseException {
    List<GroupURI> guris = checkGroupURIs ? matchGroupURIs(db, scheme, host, port, path) : null;
    // With the check on and no covering group folder, nothing is created.
    if (guris != null && guris.isEmpty()) return null;
    return createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(db, tr, scheme, host, port, path, behavior,
        description, usertitle, type, labels, false, guris == null ? List.of() : guris);
  }

  /**
   * Creates the URI of a folder, document or file of this server in the given group folders.
   *
   * @param db          the database
   * @param tr          the transaction, null if none to commit
   * @param scheme      the scheme
   * @param host        the host name
   * @param port        the port
   * @param path        the encoded path
   * @param behavior    the behavior
   * @param description the description
   * @param usertitle   the title
   * @param type        the media type ("folder" for a folder)
   * @param labels      the labels
   * @param archived    whether the URI is archived
   * @param guris       the group folders that cover the path
   * @return the URI (the existing one if there is one), null if a group folder is required and none given
   * @throws DatabaseException if it cannot be created
   */
  public static @Nullable URI createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(Database db,
      @Nullable Transaction tr, String scheme, String host, int port, String path, @Nullable String behavior,
      @Nullable String description, @Nullable String usertitle, @Nullable String type, String @Nullable [] labels,
      boolean archived, List<GroupURI> guris) throws DatabaseException {
    URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, path);
    // An existing URI is returned as is, and the other arguments are ignored.
    if (uri != null) return uri;
    Host h = DatabaseQuery.getHostByName(db, host);
    // A missing host is created as internal here, and as external for URLs.
    if (h == null) h = HostRule.createHost(db, host, false);
    Date now = new Date();
    uri = URI.create(db);
    uri.setScheme(scheme);
    uri.setHost(h);
    uri.setPort(port);
    uri.setPath(path);
    uri.setExternal(Boolean.FALSE);
    boolean folder = "folder".equals(type);
    uri.setFolder(folder);
    uri.setType(type == null ? Medias.getMediaTypeForPath(path) : type);
    uri.setBehavior(behavior);
    uri.setDescription(description);
    uri.setUserTitle(usertitle);
    uri.setArchived(archived);
    uri.setDateCreated(now);
    uri.setLastModified(now);
    if (labels != null) Labels.setLabels(uri, labels);
    if (!folder) {
      // The size is set only if the file is already on disk. Folders never get one.
      File f = new File(getRealPath(path));
      if (f.isFile()) uri.setSize(f.length());
    }
    uri = uri.insert(db);
    // The commit ends the transaction with the URI in it and starts a new one.
    if (tr != null) tr.commitAndStart();
    return uri;
  }

  /**
   * Creates the URI of a URL (a document outside this server).
   *
   * @see #createURIForURLDocidBehaviorDescUserTitleType(Database, Transaction, URL, String, String, String, String, String, boolean)
   */
  public static URI createURIForURLDocidBehaviorDescUserTitleType(Database db, @Nullable Transaction tr, URL url,
      @Nullable String docid, @Nullable String behavior, @Nullable String description, @Nullable String usertitle,
      @Nullable String type) throws DatabaseException {
    return createURIForURLDocidBehaviorDescUserTitleType(db, tr, url, docid, behavior, description, usertitle, type, false);
  }

  /**
   * Creates the URI of a URL (a document outside this server), or returns the existing one.
   *
   * @param db          the database
   * @param tr          the transaction, null if none to commit
   * @param url         the URL
   * @param docid       the document ID
   * @param behavior    the behavior
   * @param description the description
   * @param usertitle   the title
   * @param type        the URL type
   * @param ignoreQuery whether the query of the URL is left out
   * @return the URI
   * @throws DatabaseException if it cannot be created
   */
  public static URI createURIForURLDocidBehaviorDescUserTitleType(Database db, @Nullable Transaction tr, URL url,
      @Nullable String docid, @Nullable String behavior, @Nullable String description, @Nullable String usertitle,
      @Nullable String type, boolean ignoreQuery) throws DatabaseException {
    String hostname = url.getHost().toLowerCase();
    int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    String path = ignoreQuery ? url.getPath() : url.getFile();
    if (path.isEmpty()) path = "/";
    URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, url.getProtocol(), hostname, port, path);
    if (uri != null) return uri;
    Host host = DatabaseQuery.getHostByName(db, hostname);
    if (host == null) host = HostRule.createHost(db, hostname, true);
    Date now = new Date();
    uri = URI.create(db);
    uri.setScheme(url.getProtocol());
    uri.setHost(host);
    uri.setPort(port);
    uri.setPath(path);
    uri.setExternal(Boolean.TRUE);
    uri.setFolder(Boolean.FALSE);
    uri.setArchived(Boolean.FALSE);
    uri.setType("text/html");
    uri.setDocumentType(type);
    uri.setDocID(docid);
    uri.setBehavior(behavior);
    uri.setDescription(description);
    uri.setUserTitle(usertitle);
    uri.setDateCreated(now);
    uri.setLastModified(now);
    uri = uri.insert(db);
    if (tr != null) tr.commitAndStart();
    return uri;
  }

  /**
   * Creates the URIs (and the folders on disk) of the folders above a path that are missing.
   *
   * @param db     the database
   * @param member the author of the folders
   * @param scheme the scheme
   * @param host   the host name
   * @param port   the port
   * @param path   the encoded path of a file or folder (its own URI is not created)
   * @return the folder URIs created
   * @throws DatabaseException if a URI cannot be created
   */
  public static List<URI> ensureFolderURIsExist(Database db, @Nullable Member member, String scheme, String host, int port,
      String path) throws DatabaseException {
    List<URI> created = new ArrayList<>();
    String prefix = GlobalSettings.getSitePrefix();
    if (!path.startsWith(prefix + "/")) return created;
    String[] parts = path.substring(prefix.length() + 1).split("/");
    StringBuilder folder = new StringBuilder(prefix);
    // The last segment is the file or folder itself and is skipped. "/ps/acme/docs/f.psml" visits
    // "/ps/acme" and "/ps/acme/docs". Empty segments from "//" are skipped.
    for (int i = 0; i < parts.length - 1; i++) {
      if (parts[i].isEmpty()) continue;
      folder.append('/').append(parts[i]);
      String p = folder.toString();
      if (DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, p) != null) continue;
      List<GroupURI> guris = matchGroupURIs(db, scheme, host, port, p);
      // A folder outside every group folder gets no URI and no folder on disk.
      if (guris.isEmpty()) continue;
      // The folder on disk is made before its URI.
      new File(getRealPath(p)).mkdirs();
      URI uri = createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(db, null, scheme, host, port, p, null, null,
          null, "folder", null, false, guris);
      if (uri != null) {
        addURIHistoryXLink(uri, member, uri.getDateCreated(), "creation", null, db);
        created.add(uri);
      }
    }
    return created;
  }

  /**
   * Creates a folder (its URIs and its folders on disk) in a group folder.
   *
   * @param db     the database
   * @param member the author
   * @param group  the group
   * @param guri   the group folder
   * @param path   the encoded path of the folder
   * @return the folder URIs created
   * @throws DatabaseException if a URI cannot be created
   */
  public static List<URI> createFolderPath(Database db, @Nullable Member member, Group group, GroupURI guri, String path)
      throws DatabaseException {
    Host host = Objects.requireNonNull(guri.getHost());
    int port = guri.getPort() == null ? -1 : guri.getPort();
    // "/-" makes the folder itself a parent, since ensureFolderURIsExist never creates the last
    // segment. "/ps/acme/new" becomes "/ps/acme/new/-".
    return ensureFolderURIsExist(db, member, String.valueOf(guri.getScheme()), String.valueOf(host.getName()), port, path + "/-");
  }

  /**
   * Creates, if missing, the archive folder of a group folder.
   *
   * @param db     the database
   * @param member the author
   * @param group  the group
   * @param guri   the group folder
   * @return the encoded path of the archive folder
   * @throws DatabaseException if a URI cannot be created
   */
  public static String createArchiveFolderPath(Database db, @Nullable Member member, Group group, GroupURI guri)
      throws DatabaseException {
    String folder = String.valueOf(guri.getPath());
    // "/ps/acme/%" and "/ps/acme/" both give "/ps/acme", so the archive is "/ps/acme/archive".
    if (folder.endsWith("%") || folder.endsWith("*")) folder = folder.substring(0, folder.length() - 1);
    while (folder.endsWith("/")) folder = folder.substring(0, folder.length() - 1);
    String path = folder + "/" + ARCHIVE_FOLDER;
    createFolderPath(db, member, group, guri, path);
    return path;
  }

  /**
   * @param db          the database
   * @param guri        the group folder
   * @param name        the decoded name of the file or folder archived
   * @param folder      whether it is a folder
   * @param archivePath the encoded path of the archive folder
   * @return the name without its extension (which the move keeps), or with "-1", "-2"... so that it is not used in the archive folder
   * @throws QueryFailedException if the query fails
   */
  public static String findArchiveName(Database db, GroupURI guri, String name, boolean folder, String archivePath)
      throws QueryFailedException {
    Host host = Objects.requireNonNull(guri.getHost());
    int port = guri.getPort() == null ? -1 : guri.getPort();
    String[] parts = folder ? new String[] {name, ""} : getFilename(name);
    for (int i = 0; i < 10000; i++) {
      // If "report.pdf" is taken, "report-1.pdf" is tried, and "report-1" is returned. A name is
      // free only if it is neither a URI nor a file. After 10000 attempts it fails.
      String candidate = parts[0] + (i == 0 ? "" : "-" + i) + parts[1];
      String path = archivePath + "/" + RuleUtils.urlEncodeFilepath(candidate);
      if (DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), host.getName(), port, path) == null
          && !new File(getRealPath(path)).exists()) return parts[0] + (i == 0 ? "" : "-" + i);
    }
    throw new QueryFailedException("No archive name left for " + name);
  }

  /**
   * Deletes a URI with its locators and the XLinks attached to it.
   *
   * @param db  the database
   * @param uri the URI
   * @param uti what was kept of the URI for the changes
   * @throws DatabaseException if a deletion fails
   */
  public static void deleteURI(Database db, URI uri, URIToIndex uti) throws DatabaseException {
    // The URI points to its root history XLink, which is deleted below with the others.
    uri.setXLink(null);
    // The collections are copied because they change while looping.
    for (Locator loc : new ArrayList<>(uri.getLocatorsCol())) {
      for (LocatorForXLink lfx : new ArrayList<>(loc.getXLinksForLocatorCol())) {
        XLink xl = lfx.getXLink();
        // Both sides drop the link before it is deleted.
        if (xl != null) xl.removeLocatorsForXLink(lfx);
        loc.removeXLinksForLocator(lfx);
        lfx.delete(db);
      }
      uri.removeLocators(loc);
      loc.delete(db);
    }
    List<XLink> attached = xlinksOf(db, uri);
    // XLinks with fewer replies come first, so replies go before the roots that hold them, such as
    // the history root.
    attached.sort(Comparator.comparing((XLink x) -> x.getRepliesCol().size()));
    for (XLink xl : attached) {
      xl.setUri(null);
      xl.delete(db);
    }
    uri.delete(db);
  }

  private static List<XLink> xlinksOf(Database db, URI uri) throws QueryFailedException {
    // This takes every XLink of the URI, whatever its role, in no set order.
    Query<XLink> q = db.getPersistenceManager().newQuery(XLink.class, "uri == :u");
    try {
      q.setParameters(uri);
      return new ArrayList<>(q.executeList());
    } catch (RuntimeException ex) {
      throw new QueryFailedException("Unable to load the XLinks of URI " + uri.getId(), ex);
    } finally {
      q.closeAll();
    }
  }
}
