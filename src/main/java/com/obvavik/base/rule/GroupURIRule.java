package com.obvavik.base.rule;

import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The rules of group URIs (group folders): the folders whose documents a group sees.
 *
 * <p>A group URI path ending with "%" covers the folder and everything under it. The default group
 * URI of a group is "{site prefix}/{name with '-' as '/'}/%" on the website's scheme, host and port.
 * A group URI is shared when another group than its default group sees it.
 */
public final class GroupURIRule {

  /**
   * No instances: this class only holds static rules.
   */
  private GroupURIRule() {
  }

  /**
   * @param group a group
   * @return the path of the group's default group URI
   */
  static String getDefaultPath(String group) {
    // The result always ends with "/%", the two characters toGroupName strips to turn a default
    // path back into a group name.
    return GroupRule.getFolderPath(group) + "/%";
  }

  /**
   * @param group a group
   * @return its default group URI, null if it has none
   * @throws GetCollectionException if its group URIs cannot be loaded
   */
  public static @Nullable GroupURI getDefaultGroupURI(Group group) throws GetCollectionException {
    String path = getDefaultPath(group.getName());
    try {
      // Any runtime failure while walking the group URI collection is rethrown as the checked
      // GetCollectionException, naming the group.
      for (GroupURI guri : group.getGroupURIsCol()) {
        if (path.equals(guri.getPath())) return guri;
      }
    } catch (RuntimeException ex) {
      throw new GetCollectionException("Unable to load the group URIs of group " + group.getName(), ex);
    }
    return null;
  }

  /**
   * @param guri  a group URI
   * @param group a group
   * @return whether it is the default group URI of the group
   */
  public static boolean isDefaultGroupURI(GroupURI guri, Group group) {
    // Only the path is compared. A group URI with the default path on another scheme, host or port
    // also counts as the default.
    return getDefaultPath(group.getName()).equals(guri.getPath());
  }

  /**
   * @param guri  a group URI
   * @param group a group
   * @return whether it covers the whole site or host (and not a folder of the group)
   */
  public static boolean isGeneralGroupURI(GroupURI guri, Group group) {
    String path = guri.getPath();
    // A null path counts as general. The group argument plays no part in the result.
    return path == null || "%".equals(path) || "/%".equals(path) || (GlobalSettings.getSitePrefix() + "/%").equals(path);
  }

  /**
   * @param db   the database
   * @param guri a group URI
   * @return the group that owns it: the group whose default folder is the group URI's folder or
   *         the nearest one above it (a group folder made inside it), null if none
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Group getDefaultGroup(Database db, GroupURI guri) throws QueryFailedException {
    String folder = guri.getPath() == null ? null : GroupURIs.truncatePath(guri.getPath());
    // Walks up one segment at a time and tries each folder as a default path. For example,
    // "/s/a/b" tries "/s/a/b/%", then "/s/a/%", and stops at "/s", whose only slash is at index 0.
    while (folder != null && folder.lastIndexOf('/') > 0) {
      String name = toGroupName(folder + "/%");
      // Paths that cannot be a default path skip the query.
      Group g = name == null ? null : DatabaseQuery.getGroupByName(db, name);
      if (g != null) return g;
      folder = folder.substring(0, folder.lastIndexOf('/'));
    }
    return null;
  }

  /**
   * @param path a group URI path
   * @return the name of the group whose default path it is, null if it cannot be one
   */
  static @Nullable String toGroupName(@Nullable String path) {
    String prefix = GlobalSettings.getSitePrefix() + "/";
    // A default path must start with the site prefix and a slash and end with "/%". Anything else
    // gives null.
    if (path == null || !path.startsWith(prefix) || !path.endsWith("/%")) return null;
    // For example, with prefix "/s", "/s/a/b/%" becomes "a-b". The name must still pass the group
    // name check.
    String name = path.substring(prefix.length(), path.length() - 2).replace('/', '-');
    return GroupRule.isValidGroupName(name) ? name : null;
  }

  /**
   * @param guri      a group URI
   * @param groupname a group name
   * @return whether the group sees the group URI
   */
  public static boolean belongsToGroup(GroupURI guri, String groupname) {
    // Groups are matched by name, not identity.
    for (Group g : guri.getGroupsCol()) {
      if (groupname.equals(g.getName())) return true;
    }
    return false;
  }

  /**
   * @param db   the database
   * @param guri a group URI
   * @return whether a group other than its default group sees it (the public group included)
   * @throws QueryFailedException if the query fails
   */
  public static boolean isShared(Database db, GroupURI guri) throws QueryFailedException {
    // When no owner is found, the owner is null, so any group that sees the group URI makes it
    // shared.
    Group owner = getDefaultGroup(db, guri);
    for (Group g : guri.getGroupsCol()) {
      if (!g.equals(owner)) return true;
    }
    return false;
  }

  /**
   * @param scheme     a scheme
   * @param host       a host name
   * @param port       a port
   * @param path       a folder path
   * @param descendant true to look below the path, false above it
   * @param db         the database
   * @return a shared group URI above (or below) the path, null if none
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable GroupURI getSharedAncestorOrDescendant(String scheme, String host, int port, String path,
      boolean descendant, Database db) throws QueryFailedException {
    // "/s/a/%" and "/s/a" both give the folder "/s/a". The path itself is skipped below in either
    // form, so only true ancestors or descendants are returned.
    String folder = path.endsWith("/%") ? path.substring(0, path.length() - 2) : path;
    for (GroupURI guri : DatabaseQuery.getGroupURIsBySchemeHostPortSuperSubpathCol(db, scheme, host, port, folder, descendant, true)) {
      String p = guri.getPath();
      if (p == null || p.equals(path) || p.equals(folder) || p.equals(folder + "/%")) continue;
      if (isShared(db, guri)) return guri;
    }
    return null;
  }

  /**
   * @param db          the database
   * @param guriId      a group URI ID
   * @param userdetails the user's details
   * @return a group of the group URI that the user may access, null if none
   * @throws DatabaseException if the query fails
   */
  public static @Nullable Group getGroupForGroupURI(Database db, Long guriId, UserDetails userdetails) throws DatabaseException {
    GroupURI guri = DatabaseQuery.getGroupURIById(db, guriId);
    if (guri == null) return null;
    Group owner = getDefaultGroup(db, guri);
    // The owner is preferred. After it, the first accessible non-public group in collection order
    // is returned.
    if (owner != null && GroupRule.userHasAccess(owner, userdetails)) return owner;
    for (Group g : guri.getGroupsCol()) {
      if (!GroupRule.isPublicGroup(g.getName()) && GroupRule.userHasAccess(g, userdetails)) return g;
    }
    return null;
  }

  /**
   * @param guri a group URI
   * @return its URL: scheme, host, port (if not the scheme's default) and path without the "%"
   */
  public static String getURIString(GroupURI guri) {
    String path = guri.getPath() == null ? "" : guri.getPath();
    // Strips "%" and then at most one "/": "/s/a/%" gives "/s/a", and "%" gives "". A null path or
    // host becomes "".
    if (path.endsWith("%")) path = path.substring(0, path.length() - 1);
    if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
    Host host = guri.getHost();
    return URIRule.getURIString(guri.getScheme(), host == null ? "" : host.getName(), guri.getPort(), path);
  }

  /**
   * @param guri a group URI
   * @return the text that the ETag of a group's folders is computed from
   */
  public static String buildLocalHashSource(GroupURI guri) {
    StringBuilder s = new StringBuilder();
    // For example, ID 7 with path "/s/a/%", seen by "a" with edit rights and by "b" without, gives
    // "7:/s/a/%,a+e,b". The text follows collection order.
    s.append(guri.getId()).append(':').append(guri.getPath());
    for (GroupURIForGroup link : guri.getGroupURIForGroupsCol()) {
      Group g = link.getGroup();
      s.append(',').append(g == null ? "" : g.getName()).append(link.isEditURIs() ? "+e" : "");
    }
    return s.toString();
  }

  /**
   * Lets a group see a group URI (or changes whether it may edit its URIs).
   *
   * @param group    the group
   * @param guri     the group URI
   * @param editURIs whether the group may edit the URIs in it
   * @param db       the database
   * @throws DatabaseException if the link cannot be created
   */
  public static void addGroupURIToGroup(Group group, GroupURI guri, boolean editURIs, Database db) throws DatabaseException {
    // At most one link per group and group URI: an existing link only gets its edit flag replaced.
    for (GroupURIForGroup link : guri.getGroupURIForGroupsCol()) {
      if (group.equals(link.getGroup())) {
        link.setEditURIs(editURIs);
        return;
      }
    }
    GroupURIForGroup link = GroupURIForGroup.create(db);
    link.setGroup(group);
    link.setGroupURI(guri);
    link.setEditURIs(editURIs);
    link = link.insert(db);
    // The inserted link is added to both sides so their loaded collections include it without a
    // reload.
    group.addGroupURIForGroups(link);
    guri.addGroupURIForGroups(link);
  }

  /**
   * Finds or creates the group URI and lets the groups see it.
   *
   * @param db          the database
   * @param tr          the transaction, null if none to commit
   * @param otherGroups other groups that see the group URI
   * @param group       the group
   * @param groupURIs   the group URIs the group already sees
   * @param scheme      the scheme
   * @param host        the host name
   * @param port        the port
   * @param path        the path
   * @param editURIs    whether the group may edit the URIs in it
   * @param publicURI   whether the public group sees it too
   * @return the group URI
   * @throws DatabaseException if it cannot be created
   */
  public static GroupURI addGroupURIForSchemeHostPortPath(Database db, @Nullable Transaction tr,
      Collection<Group> otherGroups, Group group, Collection<GroupURI> groupURIs, String scheme, String host,
      @Nullable Integer port, String path, boolean editURIs, boolean publicURI) throws DatabaseException {
    GroupURI known = null;
    // This lookup among the group's own group URIs ignores the port. The database lookup below
    // uses it.
    for (GroupURI g : groupURIs) {
      if (path.equals(g.getPath()) && scheme.equals(g.getScheme()) && g.getHost() != null
          && host.equals(g.getHost().getName())) {
        known = g;
        break;
      }
    }
    // A missing port is stored and queried as -1.
    int p = port == null ? -1 : port;
    GroupURI guri = known != null ? known : DatabaseQuery.getGroupURIBySchemeHostPortPath(db, scheme, host, p, path);
    if (guri == null) {
      Host h = DatabaseQuery.getHostByName(db, host);
      // An unknown host is created as a host of this server (not external).
      if (h == null) h = HostRule.createHost(db, host, false);
      guri = GroupURI.create(db);
      guri.setScheme(scheme);
      guri.setHost(h);
      guri.setPort(p);
      guri.setPath(path);
      guri = guri.insert(db);
    }
    addGroupURIToGroup(group, guri, editURIs, db);
    // Other groups and the public group never get edit rights. Since an existing link's flag is
    // overwritten, a group already linked with edit rights loses them here.
    for (Group g : otherGroups) addGroupURIToGroup(g, guri, false, db);
    if (publicURI) {
      Group pub = GroupRule.getPublicGroup(db);
      if (pub != null) addGroupURIToGroup(pub, guri, false, db);
    }
    // Commits only when a transaction is given. Otherwise the caller commits.
    if (tr != null) tr.commitAndStart();
    return guri;
  }

  /**
   * Creates the default group URI of a new group.
   *
   * @param db    the database
   * @param group the group
   * @param host  the host, null for the website's
   * @return the group URI
   * @throws DatabaseException if it cannot be created
   */
  static GroupURI createDefaultGroupURI(Database db, Group group, @Nullable Host host) throws DatabaseException {
    // Without a host, the website address is used after resolving it through host aliases.
    String hostname = host == null ? HostRule.resolveAlias(db, GlobalSettings.getWebsiteAddress()) : host.getName();
    // The group gets edit rights, and no other or public group is linked.
    return addGroupURIForSchemeHostPortPath(db, null, List.of(), group, group.getGroupURIsCol(),
        GlobalSettings.getWebsiteScheme(), hostname, GlobalSettings.getWebsitePort(), getDefaultPath(group.getName()), true, false);
  }

  /**
   * Normalizes the path of a group URI before it is stored: no trailing slash, '%' only at the end.
   *
   * @param db   the database
   * @param guri the group URI
   */
  public static void updateURIs(Database db, GroupURI guri) {
    String path = guri.getPath();
    if (path == null) return;
    boolean wildcard = path.endsWith("%");
    // Trailing slashes are dropped. A wildcard path then gets exactly one "/%": "/s/a//%" becomes
    // "/s/a/%", and "%" becomes "/%". A path without a wildcard keeps at least one character, so
    // "/" stays "/".
    String folder = wildcard ? path.substring(0, path.length() - 1) : path;
    while (folder.length() > (wildcard ? 0 : 1) && folder.endsWith("/")) folder = folder.substring(0, folder.length() - 1);
    guri.setPath(wildcard ? folder + "/%" : folder);
  }

  /**
   * Creates the URIs of the folders of a group URI and of the folders above it that are missing.
   *
   * @param guri   the group URI
   * @param member the author
   * @param db     the database
   * @return the URIs created
   * @throws DatabaseException if a URI cannot be created
   */
  public static List<URI> checkForFolderURIs(GroupURI guri, Member member, Database db) throws DatabaseException {
    String path = guri.getPath();
    // Nothing can be created without a path and a host.
    if (path == null || guri.getHost() == null) return new ArrayList<>();
    String folder = GroupURIs.truncatePath(path);
    int port = guri.getPort() == null ? -1 : guri.getPort();
    // the URIs of the folders up to the folder itself (the last segment stands for a file)
    return URIRule.ensureFolderURIsExist(db, member, guri.getScheme(), guri.getHost().getName(), port, folder + "/-");
  }
}
