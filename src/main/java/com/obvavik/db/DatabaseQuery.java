package com.obvavik.db;

import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.GroupURIs;
import org.jspecify.annotations.Nullable;

import javax.jdo.JDOException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The queries of the application, in JDOQL with named parameters.
 *
 * <p>Paged queries take a page number (from 1) and a page size; a page size of zero or less
 * returns every result.
 */
public final class DatabaseQuery {

  /** Queries slower than this (in milliseconds) are logged by callers that profile. */
  public static long profiling = 2000;

  /** The largest page size. */
  private static final int MAX_PAGE_SIZE = 1000;

  /** Content roles of comments. */
  private static final String COMMENT_ROLES = "(this.contentRole == \"Comment\" || this.contentRole == \"File Attachment\" || this.contentRole == \"Workflow\")";

  /** Content roles of archived comments. */
  private static final String ARCHIVED_COMMENT_ROLES = "(this.contentRole == \"archive-Comment\" || this.contentRole == \"archive-File Attachment\" || this.contentRole == \"archive-Workflow\")";

  private DatabaseQuery() {
  }

  /**
   * A URI id and a fragment.
   *
   * @param uriId    the URI id
   * @param fragment the fragment
   */
  public record URIFragmentPair(@Nullable Long uriId, @Nullable String fragment) {
  }

  // Generic helpers
  // ----------------------------------------------------------------------------------------------

  static String likeToRegex(String like) {
    return like.replace(".", "\\.").replace("%", ".*").replace("_", ".");
  }

  /**
   * @param pagesize a page size asked for
   * @return the page size to use: the maximum if it is zero, less or larger
   */
  public static int getMaxPageSize(int pagesize) {
    return pagesize <= 0 || pagesize > MAX_PAGE_SIZE ? MAX_PAGE_SIZE : pagesize;
  }

  private static Map<String, Object> params(Object... nameValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i + 1 < nameValues.length; i += 2) {
      map.put((String) nameValues[i], nameValues[i + 1]);
    }
    return map;
  }

  /**
   * @return the parameters that the filter uses (JDOQL refuses the others)
   */
  private static Map<String, Object> used(String filter, Map<String, Object> params) {
    Map<String, Object> map = new HashMap<>();
    for (Map.Entry<String, Object> e : params.entrySet()) {
      if (java.util.regex.Pattern.compile(":" + e.getKey() + "\\b").matcher(filter).find()) map.put(e.getKey(), e.getValue());
    }
    return map;
  }

  private static <T> List<T> list(Database db, Class<T> type, String filter, @Nullable String ordering,
      int page, int pagesize, Map<String, Object> params) throws QueryFailedException {
    return list(db, type, filter, ordering, page, pagesize, 0, params);
  }

  /** The page, and that many more rows after it ({@code extra}), to tell whether more match. */
  private static <T> List<T> list(Database db, Class<T> type, String filter, @Nullable String ordering,
      int page, int pagesize, int extra, Map<String, Object> params) throws QueryFailedException {
    if (db.isClosed()) throw new QueryFailedException("Database is closed");
    Query<T> q = db.getPersistenceManager().newQuery(type, filter);
    try {
      q.setNamedParameters(used(filter, params));
      if (ordering != null) q.setOrdering(ordering);
      if (pagesize > 0) {
        long from = (long) Math.max(page - 1, 0) * pagesize;
        q.setRange(from, from + pagesize + extra);
      }
      return new ArrayList<>(q.executeList());
    } catch (JDOException ex) {
      throw new QueryFailedException("Query on " + type.getSimpleName() + " failed: " + ex.getMessage(), ex);
    } finally {
      q.closeAll();
    }
  }

  private static <T> List<T> list(Database db, Class<T> type, String filter, @Nullable String ordering,
      Map<String, Object> params) throws QueryFailedException {
    return list(db, type, filter, ordering, 1, -1, params);
  }

  private static <T> @Nullable T first(Database db, Class<T> type, String filter, @Nullable String ordering,
      Map<String, Object> params) throws QueryFailedException {
    List<T> l = list(db, type, filter, ordering, 1, 1, params);
    return l.isEmpty() ? null : l.getFirst();
  }

  private static long count(Database db, Class<?> type, String filter, Map<String, Object> params) throws QueryFailedException {
    if (db.isClosed()) throw new QueryFailedException("Database is closed");
    Query<?> q = db.getPersistenceManager().newQuery(type, filter);
    try {
      q.setNamedParameters(used(filter, params));
      q.setResult("count(this)");
      Object r = q.executeResultUnique();
      return r instanceof Number n ? n.longValue() : 0L;
    } catch (JDOException ex) {
      throw new QueryFailedException("Count on " + type.getSimpleName() + " failed: " + ex.getMessage(), ex);
    } finally {
      q.closeAll();
    }
  }

  private static <T> @Nullable T byId(Database db, Class<T> type, @Nullable Long id) throws QueryFailedException {
    if (id == null) return null;
    return first(db, type, "this.id == :id", null, params("id", id));
  }

  private static String inGroups(String groupsField, String paramName) {
    return groupsField + ".contains(g" + paramName + ") && :" + paramName + ".contains(g" + paramName + ".name)";
  }

  private static <T> List<T> page(List<T> all, int page, int pagesize) {
    return page(all, page, pagesize, 0);
  }

  private static <T> List<T> page(List<T> all, int page, int pagesize, int extra) {
    if (pagesize <= 0) return all;
    int from = Math.max(page - 1, 0) * pagesize;
    if (from >= all.size()) return new ArrayList<>();
    return new ArrayList<>(all.subList(from, Math.min(all.size(), from + pagesize + extra)));
  }

  // Raw SQL
  // ----------------------------------------------------------------------------------------------

  /**
   * Runs an SQL SELECT query on the connection of the database and prints the rows, tab-separated.
   *
   * @param db  the open database
   * @param sql the query
   * @param out where to print
   * @throws QueryFailedException if the query fails
   */
  public static void executeSQLQuery(Database db, String sql, PrintWriter out) throws QueryFailedException {
    javax.jdo.datastore.JDOConnection jc = db.getPersistenceManager().getDataStoreConnection();
    try {
      Connection con = (Connection) jc.getNativeConnection();
      try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery(sql)) {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        for (int i = 1; i <= n; i++) {
          out.print(md.getColumnLabel(i));
          out.print(i < n ? '\t' : '\n');
        }
        while (rs.next()) {
          for (int i = 1; i <= n; i++) {
            out.print(rs.getString(i));
            out.print(i < n ? '\t' : '\n');
          }
        }
      }
    } catch (SQLException | JDOException ex) {
      throw new QueryFailedException("SQL query failed: " + ex.getMessage(), ex);
    } finally {
      jc.close();
    }
  }

  // Groups
  // ----------------------------------------------------------------------------------------------

  /**
   * @param db the open database
   * @return the "admin" group, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Group getAdminGroup(Database db) throws QueryFailedException {
    return getGroupByName(db, "admin");
  }

  /**
   * @param db the open database
   * @param id a group id
   * @return the group, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Group getGroupById(Database db, @Nullable Long id) throws QueryFailedException {
    return byId(db, Group.class, id);
  }

  /**
   * @param db   the open database
   * @param name a group name
   * @return the group, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Group getGroupByName(Database db, @Nullable String name) throws QueryFailedException {
    if (name == null) return null;
    return first(db, Group.class, "this.name == :n", null, params("n", name));
  }

  /**
   * @param db the open database
   * @return the projects (groups whose name has no '-'), by name
   * @throws QueryFailedException if the query fails
   */
  public static List<Group> getAllProjects(Database db) throws QueryFailedException {
    return list(db, Group.class, "this.name.indexOf(\"-\") < 0", "this.name ascending", params());
  }

  /**
   * @param db     the open database
   * @param prefix a name prefix
   * @return the groups whose name starts with it
   * @throws QueryFailedException if the query fails
   */
  public static List<Group> getGroupsByNameStartsWith(Database db, String prefix) throws QueryFailedException {
    return list(db, Group.class, "this.name.startsWith(:p)", "this.name ascending", params("p", prefix));
  }

  /**
   * @param db       the open database
   * @param name     a control group name
   * @param archived whether archived groups are included
   * @return the groups with that control group
   * @throws QueryFailedException if the query fails
   */
  public static List<Group> getGroupsByControlGroupNameCol(Database db, String name, boolean archived) throws QueryFailedException {
    return list(db, Group.class, "this.controlGroupName == :n" + (archived ? "" : " && !this.name.startsWith(\"archive-\")"),
        "this.name ascending", params("n", name));
  }

  /**
   * @param db          the open database
   * @param page        the page
   * @param pagesize    the page size
   * @param nameprefix  a name prefix, or null
   * @param titleprefix a title prefix (ignoring case), or null
   * @param archived    {@code true} for the archived groups ("archive-" names), {@code false} for the others
   * @param oneMore     {@code true} for one group more than the page, which tells the caller that a next page exists
   * @return the matching groups, by name
   * @throws QueryFailedException if the query fails
   */
  public static List<Group> getGroupsByNameTitleprefix(Database db, int page, int pagesize, @Nullable String nameprefix,
      @Nullable String titleprefix, boolean archived, boolean oneMore) throws QueryFailedException {
    return getGroupsByNameprefix(db, page, pagesize, nameprefix, titleprefix, archived, true, true, oneMore);
  }

  /**
   * @param db          the open database
   * @param page        the page
   * @param pagesize    the page size
   * @param nameprefix  a name prefix, or null
   * @param archived    {@code true} for the archived groups ("archive-" names), {@code false} for the others
   * @param descendants {@code true} for every group under the prefix, {@code false} for its children only
   *                    (with no prefix, the top level)
   * @param groups      {@code true} to include groups, {@code false} for projects only
   * @param oneMore     {@code true} for one group more than the page, which tells the caller that a next page exists
   * @return the matching groups, by name
   * @throws QueryFailedException if the query fails
   */
  public static List<Group> getGroupsByNameprefix(Database db, int page, int pagesize, @Nullable String nameprefix,
      boolean archived, boolean descendants, boolean groups, boolean oneMore) throws QueryFailedException {
    return getGroupsByNameprefix(db, page, pagesize, nameprefix, null, archived, descendants, groups, oneMore);
  }

  private static List<Group> getGroupsByNameprefix(Database db, int page, int pagesize, @Nullable String nameprefix,
      @Nullable String titleprefix, boolean archived, boolean descendants, boolean groups, boolean oneMore) throws QueryFailedException {
    StringBuilder f = new StringBuilder("true");
    if (nameprefix != null && !nameprefix.isEmpty()) f.append(" && this.name.startsWith(:n)");
    if (titleprefix != null && !titleprefix.isEmpty()) f.append(" && this.title.toLowerCase().startsWith(:t)");
    f.append(archived ? " && this.name.startsWith(\"archive-\")" : " && !this.name.startsWith(\"archive-\")");
    List<Group> all = list(db, Group.class, f.toString(), "this.name ascending",
        params("n", nameprefix, "t", titleprefix == null ? null : titleprefix.toLowerCase()));
    int from = nameprefix == null ? 0 : nameprefix.length();
    // the level and the kind (flag 'p' of projects) depend on the name and the flags, so they are checked here
    all.removeIf(g -> !descendants && g.getName().indexOf('-', from) >= 0 || !groups && !g.hasFlag('p'));
    if (pagesize <= 0) return all;
    int start = Math.min(all.size(), Math.max(page - 1, 0) * pagesize);
    return new ArrayList<>(all.subList(start, Math.min(all.size(), start + pagesize + (oneMore ? 1 : 0))));
  }

  /**
   * @param db    the open database
   * @param uriId a URI id
   * @return the groups that the URI belongs to through their folders
   * @throws QueryFailedException if the query fails
   */
  public static List<Group> getGroupsByURIIdCol(Database db, @Nullable Long uriId) throws QueryFailedException {
    URI uri = getURIById(db, uriId);
    Set<Group> groups = new LinkedHashSet<>();
    if (uri == null || uri.getPath() == null) return new ArrayList<>();
    // The URI of a group's general discussions ("{servletPrefix}/com.obvavik.general/{groupID}")
    java.util.regex.Matcher general = java.util.regex.Pattern.compile("/com\\.obvavik\\.general/(\\d+)$").matcher(uri.getPath());
    if (general.find()) {
      Group g = getGroupById(db, Long.parseLong(general.group(1)));
      return g == null ? new ArrayList<>() : new ArrayList<>(List.of(g));
    }
    for (GroupURI guri : list(db, GroupURI.class, "this.scheme == :s && this.host == :h", null,
        params("s", uri.getScheme(), "h", uri.getHost()))) {
      if (guri.getPath() == null || !java.util.Objects.equals(guri.getPort(), uri.getPort())) continue;
      String folder = GroupURIs.truncatePath(guri.getPath()) + "/";
      if (uri.getPath().startsWith(folder)) groups.addAll(guri.getGroupsCol());
    }
    return new ArrayList<>(groups);
  }

  /**
   * @param db    the open database
   * @param uriId a URI id
   * @param name  a group name to leave out
   * @return the groups of the URI other than the named one
   * @throws QueryFailedException if the query fails
   */
  public static List<Group> getGroupsByURIIdColNameNotEquals(Database db, @Nullable Long uriId, String name) throws QueryFailedException {
    List<Group> groups = getGroupsByURIIdCol(db, uriId);
    groups.removeIf(g -> name.equals(g.getName()));
    return groups;
  }

  /**
   * @param db    the open database
   * @param uriId the id of an external URI
   * @return the groups of the comments on the URI and of the cross-references to it
   * @throws QueryFailedException if the query fails
   */
  public static List<Group> getGroupsByURIReverseXRefsComments(Database db, @Nullable Long uriId) throws QueryFailedException {
    Set<Group> groups = new LinkedHashSet<>();
    for (XLink xl : list(db, XLink.class, "this.uri.id == :u", null, params("u", uriId))) {
      groups.addAll(xl.getGroupsCol());
    }
    for (LocatorForXLink lfx : list(db, LocatorForXLink.class,
        "this.locator.uRI.id == :u && this.xLink.contentRole.startsWith(\"XRef\")", null, params("u", uriId))) {
      if (lfx.getXLink() != null) groups.addAll(lfx.getXLink().getGroupsCol());
    }
    return new ArrayList<>(groups);
  }

  /**
   * @param db       the open database
   * @param mainId   the id of the main group
   * @param subId    the id of the subgroup
   * @return the link between them, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable GroupForGroup getGroupForGroupByMainGroupSubGroup(Database db, @Nullable Long mainId, @Nullable Long subId)
      throws QueryFailedException {
    return first(db, GroupForGroup.class, "this.group.id == :g && this.memberGroup.id == :s", null, params("g", mainId, "s", subId));
  }

  /**
   * @param db    the open database
   * @param subId the id of a subgroup
   * @return the links to the groups it is a subgroup of
   * @throws QueryFailedException if the query fails
   */
  public static List<GroupForGroup> getGroupForGroupsBySubGroup(Database db, @Nullable Long subId) throws QueryFailedException {
    return list(db, GroupForGroup.class, "this.memberGroup.id == :s", null, params("s", subId));
  }

  // Group URIs
  // ----------------------------------------------------------------------------------------------

  /**
   * @param db the open database
   * @param id a group URI id
   * @return the group URI, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable GroupURI getGroupURIById(Database db, @Nullable Long id) throws QueryFailedException {
    return byId(db, GroupURI.class, id);
  }

  /**
   * @param db     the open database
   * @param scheme the scheme
   * @param host   the host name
   * @param port   the port
   * @param path   the path (pattern, ending "/%")
   * @return the group URI, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable GroupURI getGroupURIBySchemeHostPortPath(Database db, String scheme, String host,
      @Nullable Integer port, String path) throws QueryFailedException {
    return first(db, GroupURI.class, "this.scheme == :s && this.host.name == :h && this.port == :p && this.path == :path", null,
        params("s", scheme, "h", host, "p", port, "path", path));
  }

  /**
   * @param db      the open database
   * @param scheme  the scheme
   * @param host    the host name
   * @param port    the port
   * @param subpath a path
   * @return the group URIs whose folder is at or under the path
   * @throws QueryFailedException if the query fails
   */
  public static List<GroupURI> getGroupURIsBySchemeHostPortSubpathCol(Database db, String scheme, String host,
      @Nullable Integer port, String subpath) throws QueryFailedException {
    return list(db, GroupURI.class, "this.scheme == :s && this.host.name == :h && this.port == :p && this.path.startsWith(:path)",
        "this.path ascending", params("s", scheme, "h", host, "p", port, "path", GroupURIs.truncatePath(subpath)));
  }

  /**
   * @param db      the open database
   * @param scheme  the scheme
   * @param host    the host name
   * @param port    the port
   * @param subpath a path
   * @param groupId a group id
   * @return the group URIs at or under the path that belong to the group: the group sees them, or
   *         they lie in a folder of one of the group's own group URIs
   * @throws QueryFailedException if the query fails
   */
  public static List<GroupURI> getGroupURIsBySchemeHostPortSubpathGroup(Database db, String scheme, String host,
      @Nullable Integer port, String subpath, @Nullable Long groupId) throws QueryFailedException {
    List<GroupURI> guris = getGroupURIsBySchemeHostPortSubpathCol(db, scheme, host, port, subpath);
    Group group = getGroupById(db, groupId);
    List<String> folders = new ArrayList<>();
    if (group != null) for (GroupURI own : group.getGroupURIsCol()) folders.add(GroupURIs.truncatePath(String.valueOf(own.getPath())) + "/");
    guris.removeIf(g -> g.getGroupsCol().stream().noneMatch(gr -> java.util.Objects.equals(gr.getId(), groupId))
        && folders.stream().noneMatch(f -> (GroupURIs.truncatePath(String.valueOf(g.getPath())) + "/").startsWith(f)));
    return guris;
  }

  /**
   * @param db     the open database
   * @param scheme the scheme
   * @param host   the host name
   * @param port   the port
   * @param path   a path
   * @param descendants true for the folders below the path, false for those above it
   * @param self        whether the folder at the path itself is included
   * @return the group URIs below (or above) the path
   * @throws QueryFailedException if the query fails
   */
  public static List<GroupURI> getGroupURIsBySchemeHostPortSuperSubpathCol(Database db, String scheme, String host,
      @Nullable Integer port, String path, boolean descendants, boolean self) throws QueryFailedException {
    String folder = GroupURIs.truncatePath(path);
    List<GroupURI> result = new ArrayList<>();
    for (GroupURI g : list(db, GroupURI.class, "this.scheme == :s && this.host.name == :h && this.port == :p", "this.path ascending",
        params("s", scheme, "h", host, "p", port))) {
      String gp = GroupURIs.truncatePath(String.valueOf(g.getPath()));
      boolean above = (folder + "/").startsWith(gp + "/");
      boolean below = (gp + "/").startsWith(folder + "/");
      if ((descendants ? below : above) && (self || !gp.equals(folder))) result.add(g);
    }
    return result;
  }

  /**
   * @param db    the open database
   * @param guri  a group URI
   * @param group a group
   * @return the link between them, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable GroupURIForGroup getGroupURIForGroupByGroupURI(Database db, GroupURI guri, Group group) throws QueryFailedException {
    return first(db, GroupURIForGroup.class, "this.groupURI == :u && this.group == :g", null, params("u", guri, "g", group));
  }

  // Hosts
  // ----------------------------------------------------------------------------------------------

  /**
   * @param db   the open database
   * @param name a host name
   * @return the host, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Host getHostByName(Database db, @Nullable String name) throws QueryFailedException {
    if (name == null) return null;
    return first(db, Host.class, "this.name == :n", null, params("n", name));
  }

  /**
   * @param db   the open database
   * @param name an alias name
   * @return the alias, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable HostAlias getHostAliasByName(Database db, @Nullable String name) throws QueryFailedException {
    if (name == null) return null;
    return first(db, HostAlias.class, "this.name == :n", null, params("n", name));
  }

  /**
   * @param db       the open database
   * @param external {@code true} for external hosts, {@code false} for the hosts of this server
   * @param page     the page
   * @param pagesize the page size
   * @param oneMore  {@code true} to return one host more than the page size when there is one, so
   *                 that the caller can tell that the list goes on
   * @return the hosts, by name
   * @throws QueryFailedException if the query fails
   */
  public static List<Host> getAllHostsAlpha(Database db, boolean external, int page, int pagesize, boolean oneMore) throws QueryFailedException {
    String f = external ? "this.external == true" : "(this.external == null || this.external == false)";
    if (!oneMore || pagesize <= 0) return list(db, Host.class, f, "this.name ascending", page, pagesize, params());
    List<Host> hosts = list(db, Host.class, f, "this.name ascending", params());
    int from = Math.min(Math.max(page - 1, 0) * pagesize, hosts.size());
    return new ArrayList<>(hosts.subList(from, Math.min(from + pagesize + 1, hosts.size())));
  }

  /**
   * @param db   the open database
   * @param host a host
   * @return {@code true} if a URI or group URI uses it
   * @throws QueryFailedException if the query fails
   */
  public static boolean isHostReferenced(Database db, Host host) throws QueryFailedException {
    return count(db, URI.class, "this.host == :h", params("h", host)) > 0
        || count(db, GroupURI.class, "this.host == :h", params("h", host)) > 0;
  }

  // Members
  // ----------------------------------------------------------------------------------------------

  /**
   * @param db the open database
   * @param id a member id
   * @return the member, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Member getMemberById(Database db, @Nullable Long id) throws QueryFailedException {
    return byId(db, Member.class, id);
  }

  /**
   * @param db    the open database
   * @param email an email address (ignoring case)
   * @return the member, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Member getMemberByEmail(Database db, @Nullable String email) throws QueryFailedException {
    if (email == null) return null;
    return first(db, Member.class, "this.email.toLowerCase() == :e", "this.id ascending", params("e", email.toLowerCase()));
  }

  /**
   * @param db       the open database
   * @param username a username (ignoring case)
   * @return the member, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Member getMemberByUsername(Database db, @Nullable String username) throws QueryFailedException {
    if (username == null) return null;
    return first(db, Member.class, "this.username.toLowerCase() == :u", "this.id ascending", params("u", username.toLowerCase()));
  }

  /**
   * @param db the open database
   * @return the number of members
   * @throws QueryFailedException if the query fails
   */
  public static long getNumberMembers(Database db) throws QueryFailedException {
    return count(db, Member.class, "true", params());
  }

  /**
   * @param db       the open database
   * @param projects true for the projects, false for the groups of projects
   * @return the number of projects, or of groups (not projects) of projects
   * @throws QueryFailedException if the query fails
   */
  public static long getNumberGroups(Database db, boolean projects) throws QueryFailedException {
    return count(db, Group.class, projects ? "this.flags != null && this.flags.indexOf(\"p\") >= 0"
        : "(this.flags == null || this.flags.indexOf(\"p\") < 0) && this.name.indexOf(\"-\") >= 0", params());
  }

  /**
   * @param db       the open database
   * @param page     the page
   * @param pagesize the page size
   * @param username a username, or empty
   * @param email    an email, or empty
   * @param first    a first name, or empty
   * @param surname  a surname, or empty
   * @return the members matching every non-empty value (ignoring case)
   * @throws QueryFailedException if the query fails
   */
  public static List<Member> getMembersByUsernameEmailNameList(Database db, int page, int pagesize, @Nullable String username,
      @Nullable String email, @Nullable String first, @Nullable String surname) throws QueryFailedException {
    StringBuilder f = new StringBuilder("true");
    if (username != null && !username.isEmpty()) f.append(" && this.username.toLowerCase() == :u");
    if (email != null && !email.isEmpty()) f.append(" && this.email.toLowerCase() == :e");
    if (first != null && !first.isEmpty()) f.append(" && this.firstName.toLowerCase() == :f");
    if (surname != null && !surname.isEmpty()) f.append(" && this.surname.toLowerCase() == :s");
    return list(db, Member.class, f.toString(), "this.id ascending", page, pagesize, params(
        "u", username == null ? null : username.toLowerCase(), "e", email == null ? null : email.toLowerCase(),
        "f", first == null ? null : first.toLowerCase(), "s", surname == null ? null : surname.toLowerCase()));
  }

  /**
   * @param db       the open database
   * @param page     the page
   * @param pagesize the page size
   * @param prefix   a prefix of the username, email, first name or surname, or null
   * @param domain   an email domain, or null
   * @param status   "activated" or "unactivated" to select by activation, or null
   * @param alpha    {@code true} to order by surname and first name, else by id
   * @return the matching members of the page, and the first of the next page if any
   * @throws QueryFailedException if the query fails
   * @throws IllegalArgumentException if the status is another
   */
  public static List<Member> getMembersByPrefixDomain(Database db, int page, int pagesize, @Nullable String prefix,
      @Nullable String domain, @Nullable String status, boolean alpha) throws QueryFailedException {
    StringBuilder f = new StringBuilder(memberPrefixDomain(prefix, domain));
    if ("activated".equals(status)) f.append(" && this.activated != null");
    else if ("unactivated".equals(status)) f.append(" && this.activated == null");
    else if (status != null) throw new IllegalArgumentException("The status must be 'activated' or 'unactivated'");
    return list(db, Member.class, f.toString(), alpha ? "this.surname ascending, this.firstName ascending" : "this.id ascending",
        page, pagesize, 1, params("p", lower(prefix), "d", domain == null ? null : "@" + domain.toLowerCase()));
  }

  /**
   * @param db       the open database
   * @param page     the page
   * @param pagesize the page size
   * @param prefix   a prefix of the username, email, first name or surname, or null
   * @param domain   an email domain, or null
   * @param project  a project name: the members of it or of its subgroups
   * @param alpha    {@code true} to order by surname and first name, else by id
   * @return the matching members of the page, and the first of the next page if any
   * @throws QueryFailedException if the query fails
   */
  public static List<Member> getMembersByPrefixDomainProject(Database db, int page, int pagesize, @Nullable String prefix,
      @Nullable String domain, String project, boolean alpha) throws QueryFailedException {
    String f = memberPrefixDomain(prefix, domain).replace("this.", "this.member.")
        + " && (this.group.name == :g || this.group.name.startsWith(:gp))";
    List<MemberForGroup> mfgs = list(db, MemberForGroup.class, f,
        alpha ? "this.member.surname ascending, this.member.firstName ascending" : "this.member.id ascending",
        params("p", lower(prefix), "d", domain == null ? null : "@" + domain.toLowerCase(), "g", project, "gp", project + "-"));
    Set<Member> members = new LinkedHashSet<>();
    for (MemberForGroup mfg : mfgs) {
      members.add(mfg.getMember());
    }
    return page(new ArrayList<>(members), page, pagesize, 1);
  }

  private static String memberPrefixDomain(@Nullable String prefix, @Nullable String domain) {
    StringBuilder f = new StringBuilder("true");
    if (prefix != null && !prefix.isEmpty()) {
      f.append(" && (this.username.toLowerCase().startsWith(:p) || this.email.toLowerCase().startsWith(:p)"
          + " || this.firstName.toLowerCase().startsWith(:p) || this.surname.toLowerCase().startsWith(:p))");
    }
    if (domain != null && !domain.isEmpty()) f.append(" && this.email.toLowerCase().endsWith(:d)");
    return f.toString();
  }

  private static @Nullable String lower(@Nullable String s) {
    return s == null ? null : s.toLowerCase();
  }

  /**
   * @param db      the open database
   * @param groupId a group id
   * @return the members of the group
   * @throws QueryFailedException if the query fails
   */
  public static List<Member> getMembersByGroupId(Database db, @Nullable Long groupId) throws QueryFailedException {
    List<Member> members = new ArrayList<>();
    for (MemberForGroup mfg : getMemberForGroupsByGroupId(db, groupId)) {
      if (mfg.getMember() != null && !members.contains(mfg.getMember())) members.add(mfg.getMember());
    }
    return members;
  }

  /**
   * @param db      the open database
   * @param groupId a group id
   * @return the members of the group itself (not through subgroups)
   * @throws QueryFailedException if the query fails
   */
  public static List<Member> getMembersByGroupIdNoSubgroups(Database db, @Nullable Long groupId) throws QueryFailedException {
    return getMembersByGroupId(db, groupId);
  }

  /**
   * @param db           the open database
   * @param groupId      a group id
   * @param notification a notification type, for example "Immediate"
   * @return the members of the group with that notification
   * @throws QueryFailedException if the query fails
   */
  public static List<Member> getMembersByGroupIdNotification(Database db, @Nullable Long groupId, String notification) throws QueryFailedException {
    List<Member> members = new ArrayList<>();
    for (MemberForGroup mfg : list(db, MemberForGroup.class, "this.group.id == :g && this.notification == :n", "this.id ascending",
        params("g", groupId, "n", notification))) {
      members.add(mfg.getMember());
    }
    return members;
  }

  // Memberships
  // ----------------------------------------------------------------------------------------------

  /**
   * @param db the open database
   * @param id a membership id
   * @return the membership, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable MemberForGroup getMemberForGroupById(Database db, @Nullable Long id) throws QueryFailedException {
    return byId(db, MemberForGroup.class, id);
  }

  /**
   * @param db       the open database
   * @param groupId  a group id
   * @param memberId a member id
   * @return the membership, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable MemberForGroup getMemberForGroupByGroupIdMemberId(Database db, @Nullable Long groupId, @Nullable Long memberId)
      throws QueryFailedException {
    return first(db, MemberForGroup.class, "this.group.id == :g && this.member.id == :m", "this.id ascending",
        params("g", groupId, "m", memberId));
  }

  /**
   * @param db      the open database
   * @param groupId a group id
   * @return the memberships of the group
   * @throws QueryFailedException if the query fails
   */
  public static List<MemberForGroup> getMemberForGroupsByGroupId(Database db, @Nullable Long groupId) throws QueryFailedException {
    return list(db, MemberForGroup.class, "this.group.id == :g", "this.id ascending", params("g", groupId));
  }

  /**
   * @param db       the open database
   * @param page     the page
   * @param pagesize the page size
   * @param groupId  a group id
   * @return the memberships of the group, by surname and first name
   * @throws QueryFailedException if the query fails
   */
  public static List<MemberForGroup> getMembersForGroupByGroupIdAlphaCol(Database db, int page, int pagesize, @Nullable Long groupId)
      throws QueryFailedException {
    return list(db, MemberForGroup.class, "this.group.id == :g",
        "this.member.surname ascending, this.member.firstName ascending, this.id ascending", page, pagesize, params("g", groupId));
  }

  /**
   * @param db        the open database
   * @param page      the page
   * @param pagesize  the page size
   * @param groupId   a group id
   * @param deleted   whether memberships flagged deleted ('d') are included
   * @param usernames if not null, only these usernames
   * @param memberIds if not null, only these member ids
   * @return the memberships of the group, by surname and first name
   * @throws QueryFailedException if the query fails
   */
  public static List<MemberForGroup> getMembersForGroupByGroupIdAlphaCol(Database db, int page, int pagesize, @Nullable Long groupId,
      boolean deleted, @Nullable Collection<String> usernames, @Nullable Collection<Long> memberIds) throws QueryFailedException {
    StringBuilder f = new StringBuilder("this.group.id == :g");
    if (!deleted) f.append(" && (this.editorFlags == null || this.editorFlags.indexOf(\"d\") < 0)");
    if (usernames != null) f.append(" && :u.contains(this.member.username)");
    if (memberIds != null) f.append(" && :m.contains(this.member.id)");
    return list(db, MemberForGroup.class, f.toString(),
        "this.member.surname ascending, this.member.firstName ascending, this.id ascending", page, pagesize,
        params("g", groupId, "u", usernames, "m", memberIds));
  }

  /**
   * @param db       the open database
   * @param pagesize the most results, or zero or less for all
   * @param groupId  a group id
   * @param deleted  whether memberships flagged deleted ('d') are included
   * @return the memberships of the group and of its subgroups
   * @throws QueryFailedException if the query fails
   */
  public static List<MemberForGroup> getMembersForGroupByGroupIdSubgroups(Database db, int pagesize, @Nullable Long groupId, boolean deleted)
      throws QueryFailedException {
    List<MemberForGroup> all = new ArrayList<>(getMembersForGroupByGroupIdAlphaCol(db, 1, -1, groupId, deleted, null, null));
    for (GroupForGroup gfg : list(db, GroupForGroup.class, "this.group.id == :g", null, params("g", groupId))) {
      if (gfg.getMemberGroup() != null) {
        all.addAll(getMembersForGroupByGroupIdAlphaCol(db, 1, -1, gfg.getMemberGroup().getId(), deleted, null, null));
      }
    }
    return page(all, 1, pagesize);
  }

  /**
   * @param db      the open database
   * @param groupId a group id
   * @return the membership of the moderator of the group, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable MemberForGroup getModeratorByGroupId(Database db, @Nullable Long groupId) throws QueryFailedException {
    return first(db, MemberForGroup.class, "this.group.id == :g && this.moderator != null", "this.id ascending", params("g", groupId));
  }

  /**
   * @param db       the open database
   * @param memberId a member id
   * @param owner    the owner of the groups
   * @param form     the details form of the groups
   * @return the newest details the member gave to a group of that owner and form, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable MemberGroupDetails getMemberGroupDetailsByMemberIdOwnerForm(Database db, @Nullable Long memberId,
      @Nullable String owner, @Nullable String form) throws QueryFailedException {
    if (owner == null) return null;
    return first(db, MemberGroupDetails.class, "this.member.id == :m && this.group.owner == :o && this.group.detailsForm == :f",
        "this.id descending", params("m", memberId, "o", owner, "f", form));
  }

  // URIs
  // ----------------------------------------------------------------------------------------------

  /**
   * @param db the open database
   * @param id a URI id
   * @return the URI, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable URI getURIById(Database db, @Nullable Long id) throws QueryFailedException {
    return byId(db, URI.class, id);
  }

  /**
   * @param db     the open database
   * @param scheme the scheme
   * @param host   the host name
   * @param port   the port
   * @param path   the (encoded) path
   * @return the URI, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable URI getURIBySchemeHostPortPath(Database db, @Nullable String scheme, @Nullable String host,
      @Nullable Integer port, @Nullable String path) throws QueryFailedException {
    return first(db, URI.class, "this.scheme == :s && this.host.name == :h && this.port == :p && this.path == :path", "this.id ascending",
        params("s", scheme, "h", host, "p", port, "path", path));
  }

  /**
   * @param db     the open database
   * @param scheme the scheme
   * @param port   the port
   * @param path   the (encoded) path
   * @return the first URI on a host of this server with that scheme, port and path, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable URI getURIBySchemePortPath(Database db, String scheme, int port, String path) throws QueryFailedException {
    return first(db, URI.class, "this.scheme == :s && this.port == :p && this.path == :path"
        + " && (this.host.external == null || this.host.external == false)", "this.id ascending",
        params("s", scheme, "p", port, "path", path));
  }

  /**
   * @param db    the open database
   * @param host  the host name
   * @param docid a document id
   * @return the URI with that document id on the host, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable URI getUriByHostDocumentID(Database db, String host, String docid) throws QueryFailedException {
    return first(db, URI.class, "this.host.name == :h && this.docID == :d", "this.id ascending", params("h", host, "d", docid));
  }

  /**
   * @param db      the open database
   * @param scheme  the scheme
   * @param host    the host name
   * @param port    the port
   * @param path    a path pattern (SQL LIKE)
   * @param exclude a path to leave out, or null
   * @return the number of URIs whose path is like the pattern
   * @throws QueryFailedException if the query fails
   */
  public static int getURICountBySchemeHostPortPathLike(Database db, String scheme, String host, @Nullable Integer port,
      String path, @Nullable String exclude) throws QueryFailedException {
    return (int) count(db, URI.class, "this.scheme == :s && this.host.name == :h && this.port == :p && this.path.matches(:path)"
        + (exclude == null ? "" : " && this.path != :x"), params("s", scheme, "h", host, "p", port, "path", likeToRegex(path), "x", exclude));
  }

  /**
   * @param db      the open database
   * @param scheme  the scheme
   * @param host    the host name
   * @param port    the port
   * @param subpath a folder path
   * @return the URIs under the folder, by path
   * @throws QueryFailedException if the query fails
   */
  public static List<URI> getURIsBySchemeHostPortSubpathCol(Database db, String scheme, String host, @Nullable Integer port,
      String subpath) throws QueryFailedException {
    return getURIsBySchemeHostPortSubpath(db, scheme, host, port, subpath, false);
  }

  /**
   * @param db       the open database
   * @param scheme   the scheme
   * @param host     the host name
   * @param port     the port
   * @param subpath  a folder path
   * @param archived whether archived URIs are included
   * @return the URIs under the folder, by path
   * @throws QueryFailedException if the query fails
   */
  public static List<URI> getURIsBySchemeHostPortSubpath(Database db, String scheme, String host, @Nullable Integer port,
      String subpath, boolean archived) throws QueryFailedException {
    String prefix = subpath.endsWith("/") ? subpath : subpath + "/";
    return list(db, URI.class, "this.scheme == :s && this.host.name == :h && this.port == :p && this.path.startsWith(:path)"
        + (archived ? "" : " && (this.archived == null || this.archived == false)"), "this.path ascending",
        params("s", scheme, "h", host, "p", port, "path", prefix));
  }

  /**
   * @param db           the open database
   * @param scheme       the scheme
   * @param host         the host name
   * @param port         the port
   * @param subpath      a folder path
   * @param mediaType    a media type, or null for any
   * @param documentType a document type, or null for any
   * @return the URIs under the folder with that media and document type
   * @throws QueryFailedException if the query fails
   */
  public static List<URI> getURIsBySchemeHostPortSubpathMediaDocumentType(Database db, String scheme, String host,
      @Nullable Integer port, String subpath, @Nullable String mediaType, @Nullable String documentType) throws QueryFailedException {
    List<URI> uris = getURIsBySchemeHostPortSubpath(db, scheme, host, port, subpath, false);
    uris.removeIf(u -> (mediaType != null && !mediaType.equals(u.getType())) || (documentType != null && !documentType.equals(u.getDocumentType())));
    return uris;
  }

  /**
   * @param db           the open database
   * @param scheme       the scheme
   * @param host         the host name
   * @param port         the port
   * @param directory    a folder path ending with '/'
   * @param mediaType    a media type, or null for any
   * @param documentType a document type, or null for any
   * @param archived     whether archived URIs are included
   * @return the URIs directly in the folder (not in subfolders)
   * @throws QueryFailedException if the query fails
   */
  public static List<URI> getURIsBySchemeHostPortDirectoryMediaDocumentType(Database db, String scheme, String host,
      @Nullable Integer port, String directory, @Nullable String mediaType, @Nullable String documentType, boolean archived)
      throws QueryFailedException {
    String dir = directory.endsWith("/") ? directory : directory + "/";
    List<URI> uris = getURIsBySchemeHostPortSubpath(db, scheme, host, port, dir, archived);
    uris.removeIf(u -> u.getPath() == null || u.getPath().substring(dir.length()).replaceAll("/$", "").contains("/")
        || (mediaType != null && !mediaType.equals(u.getType())) || (documentType != null && !documentType.equals(u.getDocumentType())));
    return uris;
  }

  /**
   * @param db           the open database
   * @param groupId      the group the URIs must belong to
   * @param scheme       the scheme
   * @param host         the host name
   * @param port         the port
   * @param path         a folder path
   * @param files        whether files are included
   * @param folders      whether folders are included
   * @param relationship "descendants" for every level, else the children only
   * @param exclude      a path to leave out, or null
   * @param page         the page
   * @param pagesize     the page size
   * @param alpha        {@code true} to order by path
   * @return the matching URIs of the page, and the next one when there is another page
   * @throws QueryFailedException if the query fails
   */
  public static List<URI> getURIsBySchemeHostPortDirectoryType(Database db, @Nullable Long groupId, String scheme, String host,
      int port, String path, boolean files, boolean folders, @Nullable String relationship, @Nullable String exclude,
      int page, int pagesize, boolean alpha) throws QueryFailedException {
    List<URI> uris = "descendants".equals(relationship)
        ? getURIsBySchemeHostPortSubpath(db, scheme, host, port, path, false)
        : getURIsBySchemeHostPortDirectoryMediaDocumentType(db, scheme, host, port, path, null, null, false);
    uris.removeIf(u -> (u.isFolder() ? !folders : !files) || (exclude != null && exclude.equals(u.getPath())));
    if (groupId != null) {
      List<URI> inGroup = new ArrayList<>();
      for (URI u : uris) {
        if (getGroupsByURIIdCol(db, u.getId()).stream().anyMatch(g -> groupId.equals(g.getId()))) inGroup.add(u);
      }
      uris = inGroup;
    }
    return page(uris, page, pagesize, 1);
  }

  /**
   * @param db   the open database
   * @param guri a group URI
   * @return the URIs in its folder
   * @throws QueryFailedException if the query fails
   */
  public static List<URI> getURIsByGroupURI(Database db, GroupURI guri) throws QueryFailedException {
    Host h = guri.getHost();
    return getURIsBySchemeHostPortSubpath(db, String.valueOf(guri.getScheme()), h == null ? "" : String.valueOf(h.getName()),
        guri.getPort(), GroupURIs.truncatePath(String.valueOf(guri.getPath())), true);
  }

  /**
   * @param db     the open database
   * @param parent a folder path
   * @return the number of files (not folders) directly in the folder
   * @throws QueryFailedException if the query fails
   */
  public static int getNumberURIFilesByParentPath(Database db, String parent) throws QueryFailedException {
    String dir = parent.endsWith("/") ? parent : parent + "/";
    int n = 0;
    for (URI u : list(db, URI.class, "this.path.startsWith(:p) && (this.folder == null || this.folder == false)", null, params("p", dir))) {
      if (!u.getPath().substring(dir.length()).contains("/")) n++;
    }
    return n;
  }

  /**
   * @param db    the open database
   * @param group a group
   * @return the number of files in the default folder of the group
   * @throws QueryFailedException if the query fails
   */
  public static int getNumberURIFilesByGroup(Database db, Group group) throws QueryFailedException {
    return (int) count(db, URI.class, "this.path.startsWith(:p) && (this.folder == null || this.folder == false)",
        params("p", com.obvavik.db.util.Groups.getDefaultPath(group)));
  }

  /**
   * @param db       the open database
   * @param host     an external host name
   * @param archived {@code true} for archived URIs only, else live ones only
   * @param page     the page
   * @param pagesize the page size
   * @param alpha    {@code true} to order by path
   * @return the external URIs of the page on the host, and the first of the next page if any
   * @throws QueryFailedException if the query fails
   */
  public static List<URI> getExternalURIsByHost(Database db, String host, boolean archived, int page, int pagesize, boolean alpha)
      throws QueryFailedException {
    // one row past the page, so that the caller knows that there is another page
    int from = Math.max(page - 1, 0) * Math.max(pagesize, 0);
    List<URI> uris = list(db, URI.class, "this.external == true && this.host.name == :h && "
        + (archived ? "this.archived == true" : "(this.archived == null || this.archived == false)"),
        alpha ? "this.path ascending" : "this.id ascending", 1, pagesize > 0 ? from + pagesize + 1 : -1, params("h", host));
    return new ArrayList<>(uris.subList(Math.min(from, uris.size()), uris.size()));
  }

  /**
   * @param db   the open database
   * @param type a URL type (the URI type), or null for all
   * @return the live external URIs of that type
   * @throws QueryFailedException if the query fails
   */
  public static List<URI> getExternalURIsByType(Database db, @Nullable String type) throws QueryFailedException {
    return list(db, URI.class, "this.external == true && (this.archived == null || this.archived == false)"
        + (type == null ? "" : " && this.type == :t"), "this.id ascending", params("t", type));
  }

  /**
   * @param db      the open database
   * @param groupId a group id
   * @param type    a URL type, or null for all
   * @return the ids of the external URIs that XLinks of the group point to
   * @throws QueryFailedException if the query fails
   */
  public static List<Long> getExternalURIsUsedOrCommentsInGroupByType(Database db, @Nullable Long groupId, @Nullable String type)
      throws QueryFailedException {
    Set<Long> ids = new LinkedHashSet<>();
    for (LocatorForXLink lfx : list(db, LocatorForXLink.class, "this.locator.uRI.external == true && "
        + "this.xLink.groups.contains(g) && g.id == :g" + (type == null ? "" : " && this.locator.uRI.type == :t"), null,
        params("g", groupId, "t", type))) {
      ids.add(lfx.getLocator().getURI().getId());
    }
    for (XLink xl : list(db, XLink.class, "this.uri.external == true && this.groups.contains(g) && g.id == :g"
        + (type == null ? "" : " && this.uri.type == :t"), null, params("g", groupId, "t", type))) {
      ids.add(xl.getUri().getId());
    }
    return new ArrayList<>(ids);
  }

  /**
   * @param db  the open database
   * @param loc a locator
   * @return the URIs that transclude it (whatever the group)
   * @throws QueryFailedException if the query fails
   */
  public static List<URI> getURIsByLocatorTranscludedAllGroups(Database db, Locator loc) throws QueryFailedException {
    Set<URI> uris = new LinkedHashSet<>();
    for (LocatorForXLink target : list(db, LocatorForXLink.class, "this.locator == :l && this.xLink.contentRole.startsWith(\"XRef\")"
        + " && this.role.indexOf(\"target\") >= 0 && this.xLink.type == \"transclude\"", null, params("l", loc))) {
      for (LocatorForXLink src : target.getXLink().getLocatorsForXLinkCol()) {
        if (src.getRole() != null && src.getRole().contains("source") && src.getLocator() != null && src.getLocator().getURI() != null) {
          uris.add(src.getLocator().getURI());
        }
      }
    }
    return new ArrayList<>(uris);
  }

  /**
   * @param db      the open database
   * @param uri     a URI
   * @param forward {@code true} for the URIs it points to, else the URIs that point to it
   * @return the URIs at the other end of its cross-references (whatever the group)
   * @throws QueryFailedException if the query fails
   */
  public static List<URI> getURIsByURIXRefsAllGroups(Database db, URI uri, boolean forward) throws QueryFailedException {
    Set<URI> uris = new LinkedHashSet<>();
    String mine = forward ? "source" : "target";
    String other = forward ? "target" : "source";
    for (LocatorForXLink lfx : list(db, LocatorForXLink.class, "this.locator.uRI == :u && this.role.indexOf(:r) >= 0"
        + " && this.xLink.contentRole.startsWith(\"XRef\")", null, params("u", uri, "r", mine))) {
      for (LocatorForXLink o : lfx.getXLink().getLocatorsForXLinkCol()) {
        if (o.getRole() != null && o.getRole().contains(other) && o.getLocator() != null && o.getLocator().getURI() != null) {
          uris.add(o.getLocator().getURI());
        }
      }
    }
    return new ArrayList<>(uris);
  }

  /**
   * @param db     the open database
   * @param uriId  a URI id
   * @param after  the date after which the cross-references were created or changed
   * @param status a status of the cross-references, or null for any
   * @return the URIs that the URI's cross-references created or changed after the date point to
   * @throws QueryFailedException if the query fails
   */
  public static List<URI> getURIsByURIForwardXRefsCreatedStatusChangedAfter(Database db, @Nullable Long uriId, Date after,
      @Nullable String status) throws QueryFailedException {
    Set<URI> uris = new LinkedHashSet<>();
    for (LocatorForXLink lfx : list(db, LocatorForXLink.class, "this.locator.uRI.id == :u && this.role.indexOf(\"source\") >= 0"
        + " && this.xLink.contentRole.startsWith(\"XRef\") && (this.xLink.date > :a || this.xLink.statusChangedDate > :a)"
        + (status == null ? "" : " && this.xLink.status == :st"), null, params("u", uriId, "a", after, "st", status))) {
      for (LocatorForXLink o : lfx.getXLink().getLocatorsForXLinkCol()) {
        if (o.getRole() != null && o.getRole().contains("target") && o.getLocator() != null && o.getLocator().getURI() != null) {
          uris.add(o.getLocator().getURI());
        }
      }
    }
    return new ArrayList<>(uris);
  }

  /**
   * @param db           the open database
   * @param loc          a locator (fragment)
   * @param group        the group the cross-references must belong to
   * @param after        the cross-references must be created or have their status changed after
   * @param forward      {@code true} for the URIs that the locator's cross-references point to
   * @param reverse      {@code true} for the URIs whose cross-references point to the locator
   * @param internalOnly {@code true} to leave out external URIs
   * @param page         the page
   * @param pagesize     the page size
   * @return the URIs at the other end of the matching cross-references
   * @throws QueryFailedException if the query fails
   */
  public static List<URI> getURIsByLocatorGroupXRefsCreatedStatusChangedAfter(Database db, Locator loc, Group group, Date after,
      boolean forward, boolean reverse, boolean internalOnly, int page, int pagesize) throws QueryFailedException {
    Set<URI> uris = new LinkedHashSet<>();
    for (LocatorForXLink lfx : list(db, LocatorForXLink.class, "this.locator == :l && this.xLink.groups.contains(:g)"
        + " && this.xLink.contentRole.startsWith(\"XRef\") && (this.xLink.date > :a || this.xLink.statusChangedDate > :a)",
        "this.xLink.id ascending", params("l", loc, "g", group, "a", after))) {
      String role = String.valueOf(lfx.getRole());
      String other = forward && role.contains("source") ? "target" : reverse && role.contains("target") ? "source" : null;
      if (other == null) continue;
      for (LocatorForXLink o : lfx.getXLink().getLocatorsForXLinkCol()) {
        URI u = o.getLocator() == null ? null : o.getLocator().getURI();
        if (u != null && o.getRole() != null && o.getRole().contains(other) && !(internalOnly && u.isExternal())) uris.add(u);
      }
    }
    return page(new ArrayList<>(uris), page, pagesize);
  }

  /**
   * @param db     the open database
   * @param pubXl  the XLink of a publication
   * @return the URIs of the publication (of its locators)
   * @throws QueryFailedException if the query fails
   */
  public static List<URI> getURIsForPublication(Database db, XLink pubXl) throws QueryFailedException {
    Set<URI> uris = new LinkedHashSet<>();
    for (Locator loc : getLocatorsForPublication(db, pubXl)) {
      if (loc.getURI() != null) uris.add(loc.getURI());
    }
    return new ArrayList<>(uris);
  }

  // Locators
  // ----------------------------------------------------------------------------------------------

  /**
   * @param db    the open database
   * @param pubXl the XLink of a publication
   * @return the locators in the publication
   * @throws QueryFailedException if the query fails
   */
  public static List<Locator> getLocatorsForPublication(Database db, XLink pubXl) throws QueryFailedException {
    return list(db, Locator.class, "this.publications.contains(:x)", null, params("x", pubXl));
  }

  /**
   * @param db  the open database
   * @param uri a URI
   * @return the links of the comments on the fragments of the URI
   * @throws QueryFailedException if the query fails
   */
  public static List<LocatorForXLink> getLocatorForXLinksByURIDiscussion(Database db, URI uri) throws QueryFailedException {
    return list(db, LocatorForXLink.class, "this.locator.uRI == :u && " + COMMENT_ROLES.replace("this.", "this.xLink."),
        "this.id ascending", params("u", uri));
  }

  /**
   * @param db  the open database
   * @param uri a URI
   * @return the target links of the cross-references to the URI
   * @throws QueryFailedException if the query fails
   */
  public static List<LocatorForXLink> getLocatorForXLinksByURIReverseXRef(Database db, URI uri) throws QueryFailedException {
    return list(db, LocatorForXLink.class, "this.locator.uRI == :u && this.role.indexOf(\"target\") >= 0"
        + " && this.xLink.contentRole.startsWith(\"XRef\")", "this.id ascending", params("u", uri));
  }

  // XLinks
  // ----------------------------------------------------------------------------------------------

  /**
   * @param db the open database
   * @param id an XLink id
   * @return the XLink, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable XLink getXLinkById(Database db, @Nullable Long id) throws QueryFailedException {
    return byId(db, XLink.class, id);
  }

  private static List<XLink> xlinksByMemberField(Database db, String field, @Nullable Long memberId) throws QueryFailedException {
    return list(db, XLink.class, "this." + field + ".id == :m", "this.id ascending", params("m", memberId));
  }

  /**
   * @param db       the open database
   * @param memberId a member id
   * @return the XLinks the member made
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getXLinksByMember(Database db, @Nullable Long memberId) throws QueryFailedException {
    return xlinksByMemberField(db, "member", memberId);
  }

  /**
   * @param db       the open database
   * @param memberId a member id
   * @return the XLinks the member last modified
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getXLinksByModifiedBy(Database db, @Nullable Long memberId) throws QueryFailedException {
    return xlinksByMemberField(db, "modifiedBy", memberId);
  }

  /**
   * @param db       the open database
   * @param memberId a member id
   * @return the XLinks whose status the member last changed
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getXLinksByStatusChangedBy(Database db, @Nullable Long memberId) throws QueryFailedException {
    return xlinksByMemberField(db, "statusChangedBy", memberId);
  }

  /**
   * @param db       the open database
   * @param memberId a member id
   * @return the XLinks (tasks) assigned to the member
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getXLinksByAssignedTo(Database db, @Nullable Long memberId) throws QueryFailedException {
    return xlinksByMemberField(db, "assignedTo", memberId);
  }

  /**
   * @param db       the open database
   * @param memberId a member id
   * @return the member data XLinks of the member
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getXLinkMemberDataList(Database db, @Nullable Long memberId) throws QueryFailedException {
    return list(db, XLink.class, "this.member.id == :m && this.contentRole == \"member-data\"", "this.id ascending", params("m", memberId));
  }

  /**
   * @param db       the open database
   * @param memberId a member id
   * @param type     a type of member data, for example "public-picture"
   * @return the member data XLinks of the member with that type
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getXLinkMemberDataByTypeList(Database db, @Nullable Long memberId, String type) throws QueryFailedException {
    return list(db, XLink.class, "this.member.id == :m && this.contentRole == \"member-data\" && this.type == :t", "this.id ascending",
        params("m", memberId, "t", type));
  }

  /**
   * @param db       the open database
   * @param memberId a member id
   * @return the number of member data XLinks of the member
   * @throws QueryFailedException if the query fails
   */
  public static Long getXLinkMemberDataCount(Database db, @Nullable Long memberId) throws QueryFailedException {
    return count(db, XLink.class, "this.member.id == :m && this.contentRole == \"member-data\"", params("m", memberId));
  }

  /**
   * @param db      the open database
   * @param memberId a member id
   * @param replyTo the id of the XLink replied to
   * @return the draft comments of the member that reply to the XLink
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getCommentDraftsByMemberReplyTo(Database db, @Nullable Long memberId, @Nullable Long replyTo)
      throws QueryFailedException {
    XLink parent = getXLinkById(db, replyTo);
    if (parent == null) return new ArrayList<>();
    return list(db, XLink.class, "this.member.id == :m && this.status == \"Draft\" && " + COMMENT_ROLES
        + " && :r.replies.contains(this)", "this.id ascending", params("m", memberId, "r", parent));
  }

  /**
   * @param db      the open database
   * @param xl      an XLink
   * @param roles   content roles
   * @param status  a status, or null for any
   * @return the replies to the XLink with one of the content roles
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getRepliesByContentRole(Database db, XLink xl, String[] roles, @Nullable String status)
      throws QueryFailedException {
    return getRepliesByGroupContentRoleDates(db, xl, null, roles, status, null, null);
  }

  /**
   * @param db      the open database
   * @param xl      an XLink
   * @param groupId a group the replies must belong to, or null
   * @param roles   content roles
   * @param status  a status, or null for any
   * @param before  if not null, the replies must be dated before
   * @param after   if not null, the replies must be dated after
   * @return the matching replies to the XLink, oldest first
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getRepliesByGroupContentRoleDates(Database db, XLink xl, @Nullable Long groupId, String[] roles,
      @Nullable String status, @Nullable Date before, @Nullable Date after) throws QueryFailedException {
    StringBuilder f = new StringBuilder(":x.replies.contains(this) && :roles.contains(this.contentRole)");
    if (groupId != null) f.append(" && this.groups.contains(g) && g.id == :g");
    if (status != null) f.append(" && this.status == :s");
    if (before != null) f.append(" && this.date < :b");
    if (after != null) f.append(" && this.date > :a");
    return list(db, XLink.class, f.toString(), "this.date ascending, this.id ascending",
        params("x", xl, "roles", List.of(roles), "g", groupId, "s", status, "b", before, "a", after));
  }

  /**
   * @param db       the open database
   * @param uriId    a URI id
   * @param archived whether archived XLinks are included
   * @return the history XLinks of the URI (properties, creations and uploads), oldest first
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getXLinksByURIModification(Database db, @Nullable Long uriId, boolean archived) throws QueryFailedException {
    List<String> roles = new ArrayList<>(List.of("uri-properties", "File Creation", "File Upload"));
    if (archived) roles.addAll(roles.stream().map(r -> "archive-" + r).toList());
    return list(db, XLink.class, "this.uri.id == :u && :roles.contains(this.contentRole)",
        "this.date ascending, this.id ascending", params("u", uriId, "roles", roles));
  }

  /**
   * @param db  the open database
   * @param uri a URI
   * @return the root workflows of the URI (whatever the group)
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getXLinksByURIRootWorkflowAllGroups(Database db, URI uri) throws QueryFailedException {
    return list(db, XLink.class, "this.uri == :u && this.contentRole == \"Workflow\" && this.threadEnd != null",
        "this.id ascending", params("u", uri));
  }

  /**
   * @param db    the open database
   * @param uri   a URI
   * @param group a group
   * @return the structure XLinks of the URI in the group, oldest first
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getXLinksURIStructure(Database db, URI uri, Group group) throws QueryFailedException {
    return list(db, XLink.class, "this.uri == :u && this.contentRole == \"Documentation-Structure\" && this.groups.contains(:g)",
        "this.id ascending", params("u", uri, "g", group));
  }

  /**
   * @param db     the open database
   * @param uri    a URI
   * @param group  a group
   * @param status a status, or null for the current (non-old) structure
   * @return the current structure XLink of the URI in the group, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable XLink getXLinkURIStructure(Database db, URI uri, Group group, @Nullable String status) throws QueryFailedException {
    for (XLink xl : getXLinksURIStructure(db, uri, group).reversed()) {
      if (status == null ? !"Documentation-Old".equals(xl.getStatus()) : status.equals(xl.getStatus())) return xl;
    }
    return null;
  }

  /**
   * @param db    the open database
   * @param uri   a URI
   * @param group a group
   * @return the newest structure XLink of the URI in the group, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable XLink getXLinkURIStructureNew(Database db, URI uri, Group group) throws QueryFailedException {
    List<XLink> all = getXLinksURIStructure(db, uri, group);
    return all.isEmpty() ? null : all.getLast();
  }

  /**
   * @param db    the open database
   * @param uri   a URI
   * @param group a group
   * @return the structure XLink before the current one, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable XLink getXLinkPreviousURIStructure(Database db, URI uri, Group group) throws QueryFailedException {
    List<XLink> all = getXLinksURIStructure(db, uri, group);
    return all.size() < 2 ? null : all.get(all.size() - 2);
  }

  /**
   * @param db       the open database
   * @param uri      a URI
   * @param group    a group
   * @param fragment a fragment, or null for all
   * @param all      {@code true} for every edit, else the live ones only (not old)
   * @return the edit XLinks of the fragment, oldest first
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getXLinksByURIGroupEditsFragment(Database db, URI uri, Group group, @Nullable String fragment, boolean all)
      throws QueryFailedException {
    List<XLink> result = new ArrayList<>();
    for (LocatorForXLink lfx : list(db, LocatorForXLink.class, "this.locator.uRI == :u && this.xLink.groups.contains(:g)"
        + " && this.xLink.contentRole.startsWith(\"Documentation\")" + (fragment == null ? "" : " && this.locator.fragment == :f")
        + (all ? "" : " && (this.xLink.status == null || this.xLink.status != \"Documentation-Old\")"), "this.xLink.id ascending",
        params("u", uri, "g", group, "f", fragment))) {
      if (!result.contains(lfx.getXLink())) result.add(lfx.getXLink());
    }
    return result;
  }

  /**
   * @param db              the open database
   * @param uri             a URI
   * @param group           a group
   * @param fragment        a fragment
   * @param draft           whether drafts are included
   * @param original        whether originals are included
   * @param hidden          whether hidden edits are included
   * @param createdBefore   if not null, the edit must be created before
   * @param changedAfter    if not null, the edit status must have changed after
   * @param status          a status, or null
   * @return the last edit of the fragment, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable XLink getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(Database db, URI uri, Group group,
      String fragment, boolean draft, boolean original, boolean hidden, @Nullable Date createdBefore, @Nullable Date changedAfter,
      @Nullable String status) throws QueryFailedException {
    for (XLink xl : getXLinksByURIGroupEditsFragment(db, uri, group, fragment, true).reversed()) {
      String role = xl.getContentRole();
      if ("Documentation-Draft".equals(xl.getStatus()) && !draft) continue;
      if ("Documentation-Original".equals(role) && !original) continue;
      if ("Documentation-Hidden".equals(role) && !hidden) continue;
      if (createdBefore != null && xl.getDate() != null && !xl.getDate().before(createdBefore)) continue;
      if (changedAfter != null && (xl.getStatusChangedDate() == null || !xl.getStatusChangedDate().after(changedAfter))) continue;
      if (status != null && !status.equals(xl.getStatus())) continue;
      return xl;
    }
    return null;
  }

  /**
   * @param db          the open database
   * @param rolesEquals content roles to match exactly
   * @param rolesStarts content role prefixes
   * @param locatorId   a locator id
   * @return the XLink on the locator with one of the roles that changed last, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable XLink getXLinkByContentRoleLocatorLastChange(Database db, String[] rolesEquals, String[] rolesStarts,
      @Nullable Long locatorId) throws QueryFailedException {
    XLink last = null;
    for (LocatorForXLink lfx : list(db, LocatorForXLink.class, "this.locator.id == :l", null, params("l", locatorId))) {
      XLink xl = lfx.getXLink();
      String role = xl == null ? null : xl.getContentRole();
      if (role == null) continue;
      boolean match = List.of(rolesEquals).contains(role);
      for (String s : rolesStarts) match |= role.startsWith(s);
      if (!match) continue;
      Date d = xl.getModifiedDate() != null ? xl.getModifiedDate() : xl.getDate();
      Date ld = last == null ? null : last.getModifiedDate() != null ? last.getModifiedDate() : last.getDate();
      if (last == null || (d != null && (ld == null || d.after(ld)))) last = xl;
    }
    return last;
  }

  /**
   * @param db        the open database
   * @param groupId   a group id
   * @param locatorId a locator id
   * @param memberId  a member id, or null for any
   * @param all       {@code true} to include the drafts of every member
   * @return the draft edits on the locator in the group (not archived)
   * @throws QueryFailedException if the query fails
   */
  public static Iterator<XLink> getXLinksByDraftGroupLocatorMember(Database db, @Nullable Long groupId, @Nullable Long locatorId,
      @Nullable Long memberId, boolean all) throws QueryFailedException {
    List<XLink> drafts = new ArrayList<>();
    for (LocatorForXLink lfx : list(db, LocatorForXLink.class, "this.locator.id == :l && this.xLink.status == \"Documentation-Draft\""
        + " && this.xLink.contentRole.startsWith(\"Documentation\") && this.xLink.groups.contains(g) && g.id == :g" + (memberId == null || all ? "" : " && this.xLink.member.id == :m"),
        "this.xLink.id descending", params("l", locatorId, "g", groupId, "m", memberId))) {
      drafts.add(lfx.getXLink());
    }
    return drafts.iterator();
  }

  /**
   * @param db       the open database
   * @param uri      a URI
   * @param group    a group, or null for any
   * @param fragment a fragment, or null for any
   * @return the live cross-references from the URI, by id
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getXRefsForwardURIGroupFragment(Database db, URI uri, @Nullable Group group, @Nullable String fragment)
      throws QueryFailedException {
    List<XLink> result = new ArrayList<>();
    for (LocatorForXLink lfx : list(db, LocatorForXLink.class, "this.locator.uRI == :u && this.role.indexOf(\"source\") >= 0"
        + " && this.xLink.contentRole.startsWith(\"XRef\") && (this.xLink.status == null || this.xLink.status != \"Documentation-Old\")"
        + (group == null ? "" : " && this.xLink.groups.contains(:g)") + (fragment == null ? "" : " && this.locator.fragment == :f"),
        "this.xLink.id ascending", params("u", uri, "g", group, "f", fragment))) {
      if (!result.contains(lfx.getXLink())) result.add(lfx.getXLink());
    }
    return result;
  }

  /**
   * @param db            the open database
   * @param uri           a URI
   * @param group         a group
   * @param createdBefore the cross-references must be created before
   * @param changedAfter  and be live, or have their status changed after
   * @param forward       whether cross-references from the URI are included
   * @param reverse       whether cross-references to the URI are included
   * @param page          the page
   * @param pagesize      the page size
   * @return the cross-references of the URI in the group
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getXLinksByURIGroupXRefsCreationBeforeStatusChangedAfter(Database db, URI uri, Group group,
      @Nullable Date createdBefore, @Nullable Date changedAfter, boolean forward, boolean reverse, int page, int pagesize)
      throws QueryFailedException {
    List<XLink> result = new ArrayList<>();
    for (LocatorForXLink lfx : list(db, LocatorForXLink.class, "this.locator.uRI == :u && this.xLink.groups.contains(:g)"
        + " && this.xLink.contentRole.startsWith(\"XRef\")", "this.xLink.id ascending", params("u", uri, "g", group))) {
      String role = String.valueOf(lfx.getRole());
      if (!((forward && role.contains("source")) || (reverse && role.contains("target")))) continue;
      XLink xl = lfx.getXLink();
      // live then: created before, and not archived or archived after
      boolean created = createdBefore == null || (xl.getDate() != null && xl.getDate().before(createdBefore));
      boolean changed = changedAfter != null && xl.getStatusChangedDate() != null && xl.getStatusChangedDate().after(changedAfter);
      boolean live = !"Documentation-Old".equals(xl.getStatus());
      if (created && (live || changed) && !result.contains(xl)) result.add(xl);
    }
    return page(result, page, pagesize);
  }

  /**
   * @param db       the open database
   * @param uriId    a URI id
   * @param groups   the groups the cross-references must belong to
   * @param page     the page
   * @param pagesize the page size
   * @param live     {@code true} to leave out old cross-references
   * @return the cross-references to the URI
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getReverseXRefsByURIGroups(Database db, @Nullable Long uriId, Collection<Group> groups, int page, int pagesize,
      boolean live) throws QueryFailedException {
    List<XLink> result = new ArrayList<>();
    for (LocatorForXLink lfx : list(db, LocatorForXLink.class, "this.locator.uRI.id == :u && this.role.indexOf(\"target\") >= 0"
        + " && this.xLink.contentRole.startsWith(\"XRef\")" + (live ? " && (this.xLink.status == null || this.xLink.status != \"Documentation-Old\")" : ""),
        "this.xLink.id ascending", params("u", uriId))) {
      XLink xl = lfx.getXLink();
      if (!result.contains(xl) && xl.getGroupsCol().stream().anyMatch(groups::contains)) result.add(xl);
    }
    return page(result, page, pagesize);
  }

  /**
   * @param db  the open database
   * @param uri a URI
   * @return the number of cross-references to the URI (whatever the group)
   * @throws QueryFailedException if the query fails
   */
  public static int getReverseXRefCountByURI(Database db, URI uri) throws QueryFailedException {
    return (int) count(db, LocatorForXLink.class, "this.locator.uRI == :u && this.role.indexOf(\"target\") >= 0"
        + " && this.xLink.contentRole.startsWith(\"XRef\") && (this.xLink.status == null || this.xLink.status != \"Documentation-Old\")", params("u", uri));
  }

  /**
   * @param db  the open database
   * @param uri a URI
   * @return the number of discussions on the URI (whatever the group)
   * @throws QueryFailedException if the query fails
   */
  public static int getDiscussionCountByURI(Database db, URI uri) throws QueryFailedException {
    return (int) count(db, XLink.class, "this.uri == :u && this.threadEnd != null && " + COMMENT_ROLES, params("u", uri));
  }

  /**
   * @param db  the open database
   * @param uri a URI
   * @return the number of XLinks attached to the URI's XLinks
   * @throws QueryFailedException if the query fails
   */
  public static int getAttachedToCountByURI(Database db, URI uri) throws QueryFailedException {
    return (int) count(db, XLink.class, "this.attached.contains(a) && a.attachedXLink.uri == :u", params("u", uri));
  }

  /**
   * @param db    the open database
   * @param group a group
   * @return the number of comments in the group
   * @throws QueryFailedException if the query fails
   */
  public static int getNumberCommentsByGroup(Database db, Group group) throws QueryFailedException {
    return (int) count(db, XLink.class, COMMENT_ROLES + " && this.groups.contains(:g)", params("g", group));
  }

  /**
   * @param db       the open database
   * @param page     the page
   * @param pagesize the page size
   * @param groups   group names
   * @param uriId    a URI id
   * @return the comments on the URI in the groups, oldest first
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getCommentsByURIGroups(Database db, int page, int pagesize, Collection<String> groups, @Nullable Long uriId)
      throws QueryFailedException {
    return list(db, XLink.class, "this.uri.id == :u && " + COMMENT_ROLES + " && " + inGroups("this.groups", "gn"),
        "this.id ascending", page, pagesize, params("u", uriId, "gn", groups));
  }

  /**
   * @param db       the open database
   * @param pubXl    id of the XLink of a publication
   * @param title    the title of the version
   * @param created  if not null, the version must be created then or before (the versions of one
   *                 publication version share their date)
   * @return the attachments of versions with that title to the publication
   * @throws QueryFailedException if the query fails
   */
  public static List<XLinkForAttachedXLink> getXLinksForAttachedByAttachedToTitleCreated(Database db, long pubXl, @Nullable String title,
      @Nullable Date created) throws QueryFailedException {
    return list(db, XLinkForAttachedXLink.class, "this.attachedXLink.id == :p && this.xLink.contentTitle == :t"
        + (created == null ? "" : " && this.xLink.date <= :c"), "this.id ascending", params("p", pubXl, "t", title, "c", created));
  }

  /**
   * @param db    the open database
   * @param group a group
   * @return the distinct titles of the versions (releases) in the group
   * @throws QueryFailedException if the query fails
   */
  public static List<String> getUniqueReleaseTitlesByGroup(Database db, Group group) throws QueryFailedException {
    Set<String> titles = new LinkedHashSet<>();
    for (XLink xl : list(db, XLink.class, "(this.contentRole == \"Documentation-Release\" || this.contentRole == \"Documentation-Version\")"
        + " && this.groups.contains(:g)", "this.contentTitle ascending", params("g", group))) {
      if (xl.getContentTitle() != null) titles.add(xl.getContentTitle());
    }
    return new ArrayList<>(titles);
  }

  // Publications
  // ----------------------------------------------------------------------------------------------

  /**
   * @param db the open database
   * @return every publication
   * @throws QueryFailedException if the query fails
   */
  public static List<Publication> getAllPublications(Database db) throws QueryFailedException {
    return list(db, Publication.class, "true", "this.id ascending", params());
  }

  /**
   * @param db     the open database
   * @param pubid  a publication id
   * @param hostId the id of the host
   * @return the publication, or null
   * @throws QueryFailedException if the query fails
   * @throws ObjectStateException if several publications match
   */
  public static @Nullable Publication getPublicationByPublicationIDHost(Database db, @Nullable String pubid, @Nullable Long hostId)
      throws QueryFailedException, ObjectStateException {
    List<Publication> pubs = list(db, Publication.class, "this.publicationId == :p && this.hostId == :h", null,
        params("p", pubid, "h", hostId == null ? -1L : hostId));
    if (pubs.size() > 1) throw new ObjectStateException("Several publications with id " + pubid);
    return pubs.isEmpty() ? null : pubs.getFirst();
  }

  /**
   * @param db    the open database
   * @param pubid a publication id
   * @param host  the host
   * @return the publication, or null
   * @throws QueryFailedException if the query fails
   * @throws ObjectStateException if several publications match
   */
  public static @Nullable Publication getPublicationByPublicationIDHost(Database db, @Nullable String pubid, @Nullable Host host)
      throws QueryFailedException, ObjectStateException {
    return getPublicationByPublicationIDHost(db, pubid, host == null ? null : host.getId());
  }

  /**
   * @param db    the open database
   * @param pubid a publication id (a number, as the id of the publication row)
   * @param host  the host
   * @return the publication, or null
   * @throws QueryFailedException if the query fails
   * @throws ObjectStateException if several publications match
   */
  public static @Nullable Publication getPublicationByPublicationIDHost(Database db, @Nullable Long pubid, @Nullable Host host)
      throws QueryFailedException, ObjectStateException {
    return getPublicationByPublicationIDHost(db, pubid == null ? null : pubid.toString(), host);
  }

  /**
   * @param db    the open database
   * @param pubid a publication id
   * @return the first publication with that id, whatever the host, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Publication getPublicationByPublicationNoHost(Database db, @Nullable String pubid) throws QueryFailedException {
    return first(db, Publication.class, "this.publicationId == :p", "this.id ascending", params("p", pubid));
  }

  /**
   * @param db  the open database
   * @param uri a URI
   * @return the publication whose root is the URI, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Publication getPublicationByRootURI(Database db, URI uri) throws QueryFailedException {
    return getPublicationByRootURIID(db, uri.getId());
  }

  /**
   * @param db    the open database
   * @param uriId a URI id
   * @return the publication whose root is the URI, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Publication getPublicationByRootURIID(Database db, @Nullable Long uriId) throws QueryFailedException {
    if (uriId == null) return null;
    return first(db, Publication.class, "this.rootURIId == :u", "this.id ascending", params("u", uriId));
  }

  /**
   * @param db    the open database
   * @param uriId a URI id
   * @return the publications that hold the URI (as root, or in their locators)
   * @throws QueryFailedException if the query fails
   */
  public static List<Publication> getPublicationsByURI(Database db, @Nullable Long uriId) throws QueryFailedException {
    Set<Long> xlinkIds = new LinkedHashSet<>();
    for (Locator loc : list(db, Locator.class, "this.uRI.id == :u", null, params("u", uriId))) {
      for (XLink xl : loc.getPublicationsCol()) {
        xlinkIds.add(xl.getId());
      }
    }
    // an empty collection parameter would make the whole filter false
    List<Publication> pubs = list(db, Publication.class, "this.rootURIId == :u" + (xlinkIds.isEmpty() ? "" : " || :x.contains(this.xLinkId)"),
        "this.id ascending", params("u", uriId == null ? -1L : uriId, "x", xlinkIds));
    return pubs;
  }

  /**
   * @param db      the open database
   * @param uriId   the id of the root URI
   * @param groups  group names
   * @param primary {@code true} for the publications whose default group is one of them, else any
   * @return the publications of the root URI
   * @throws QueryFailedException if the query fails
   */
  public static List<Publication> getPublicationsByRootURIGroups(Database db, @Nullable Long uriId, List<?> groups, boolean primary)
      throws QueryFailedException {
    List<Long> groupIds = new ArrayList<>();
    for (Object g : groups) {
      Group group = g instanceof Group gr ? gr : getGroupByName(db, String.valueOf(g));
      if (group != null) groupIds.add(group.getId());
    }
    return list(db, Publication.class, "this.rootURIId == :u" + (primary ? " && :g.contains(this.defaultGroupId)" : ""),
        "this.id ascending", params("u", uriId == null ? -1L : uriId, "g", groupIds));
  }

  /**
   * @param db       the open database
   * @param groups   group names
   * @param page     the page
   * @param pagesize the page size
   * @return the publications whose default group is one of them, by title
   * @throws QueryFailedException if the query fails
   */
  public static List<Publication> getPublicationsByGroups(Database db, List<String> groups, int page, int pagesize) throws QueryFailedException {
    return getPublicationsByGroups(db, groups, false, page, pagesize);
  }

  /**
   * @param db       the open database
   * @param groups   group names
   * @param archived whether publications of archived groups are included
   * @param page     the page
   * @param pagesize the page size
   * @return the publications whose default group is one of them, by title
   * @throws QueryFailedException if the query fails
   */
  public static List<Publication> getPublicationsByGroups(Database db, List<String> groups, boolean archived, int page, int pagesize)
      throws QueryFailedException {
    List<Long> ids = new ArrayList<>();
    for (String name : groups) {
      Group g = getGroupByName(db, name);
      if (g != null && (archived || !String.valueOf(g.getName()).startsWith("archive-"))) ids.add(g.getId());
    }
    return list(db, Publication.class, ":g.contains(this.defaultGroupId)", "this.title ascending", page, pagesize, params("g", ids));
  }

  /**
   * @param db      the open database
   * @param project a project name
   * @param type    a publication type
   * @return the publications of that type whose default group is in the project
   * @throws QueryFailedException if the query fails
   */
  public static List<Publication> getPublicationsByProjectType(Database db, String project, String type) throws QueryFailedException {
    List<Long> ids = new ArrayList<>();
    for (Group g : getGroupsByNameStartsWith(db, project)) {
      if (project.equals(g.getName()) || String.valueOf(g.getName()).startsWith(project + "-")) ids.add(g.getId());
    }
    return list(db, Publication.class, "this.type == :t && :g.contains(this.defaultGroupId)", "this.id ascending",
        params("t", type, "g", ids));
  }

  /**
   * @param db the open database
   * @return the archived publication XLinks that a publication still refers to
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getPublicationXLinksArchivedReferenced(Database db) throws QueryFailedException {
    List<Long> ids = new ArrayList<>();
    for (Publication p : getAllPublications(db)) {
      ids.add(p.getXLinkId());
    }
    return list(db, XLink.class, "this.contentRole == \"archive-publication\" && :ids.contains(this.id)", "this.id ascending",
        params("ids", ids));
  }

  // Discussions and filters
  // ----------------------------------------------------------------------------------------------

  private static List<XLink> rootComments(Database db, @Nullable Collection<String> groupNames, @Nullable Collection<Group> groups,
      @Nullable Member author, @Nullable Date after, @Nullable Date before, @Nullable String title, boolean archived, boolean tasks)
      throws QueryFailedException {
    StringBuilder f = new StringBuilder("this.threadEnd != null && ");
    f.append(tasks ? "(this.contentRole == \"Workflow\" || this.contentRole == \"archive-Workflow\")" : archived ? ARCHIVED_COMMENT_ROLES : COMMENT_ROLES);
    List<String> names = new ArrayList<>();
    if (groupNames != null) names.addAll(groupNames);
    if (groups != null) groups.forEach(g -> names.add(g.getName()));
    if (groupNames != null || groups != null) f.append(" && ").append(inGroups("this.groups", "gn"));
    if (author != null) f.append(" && this.member == :m");
    if (after != null) f.append(" && this.threadEnd.date > :a");
    if (before != null) f.append(" && this.date < :b");
    if (title != null && !title.isEmpty()) f.append(" && this.contentTitle.toLowerCase().indexOf(:t) >= 0");
    return list(db, XLink.class, f.toString(), "this.threadEnd.id descending",
        params("gn", names, "m", author, "a", after, "b", before, "t", lower(title)));
  }

  private static List<Discussion> discussions(List<XLink> roots, Collection<String> groupNames) {
    List<Discussion> list = new ArrayList<>();
    for (XLink root : roots) {
      list.add(new Discussion(root, groupNames));
    }
    return list;
  }

  /**
   * @param db     the open database
   * @param id     the id of the root comment
   * @param groups the groups the discussion must belong to
   * @return the discussion, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Discussion getDiscussionByGroups(Database db, long id, Set<Group> groups) throws QueryFailedException {
    XLink root = getXLinkById(db, id);
    if (root == null || root.getGroupsCol().stream().noneMatch(groups::contains)) return null;
    List<String> names = new ArrayList<>();
    groups.forEach(g -> names.add(g.getName()));
    return new Discussion(root, names);
  }

  /**
   * @param db       the open database
   * @param names    group names, or null
   * @param group    a group, or null
   * @param page     the page
   * @param pagesize the page size
   * @param after    if not null, the discussions changed after
   * @param archived {@code true} for archived discussions
   * @return the discussions in the groups, most recently changed first
   * @throws QueryFailedException if the query fails
   */
  public static List<Discussion> getDiscussionsByGroups(Database db, @Nullable Collection<String> names, @Nullable Group group,
      int page, int pagesize, @Nullable Date after, boolean archived) throws QueryFailedException {
    List<String> all = new ArrayList<>();
    if (names != null) all.addAll(names);
    if (group != null) all.add(group.getName());
    return page(discussions(rootComments(db, all, null, null, after, null, null, archived, false), all), page, pagesize);
  }

  /**
   * @param db         the open database
   * @param uri        a URI
   * @param names      group names
   * @param fragment   a fragment, or null for all
   * @param attachedto whether discussions attached to XLinks of the URI are included
   * @param max        the most discussions per fragment
   * @return the discussions on the URI by fragment ("default" for the URI itself)
   * @throws QueryFailedException if the query fails
   */
  public static Map<String, List<Discussion>> getDiscussionsFragmentsByURIGroups(Database db, URI uri, Collection<String> names,
      @Nullable String fragment, boolean attachedto, int max) throws QueryFailedException {
    Map<String, List<Discussion>> map = new LinkedHashMap<>();
    for (XLink root : rootComments(db, names, null, null, null, null, null, false, false)) {
      boolean attached = attachedto && root.getAttached().stream().anyMatch(a -> a.getAttachedXLink() != null && a.getAttachedXLink().getUri() == uri);
      if (root.getUri() != uri && !attached) continue;
      String frag = "default";
      for (LocatorForXLink lfx : root.getLocatorsForXLinkCol()) {
        if (lfx.getLocator() != null && lfx.getLocator().getFragment() != null) frag = lfx.getLocator().getFragment();
      }
      if (fragment != null && !fragment.equals(frag)) continue;
      List<Discussion> l = map.computeIfAbsent(frag, k -> new ArrayList<>());
      if (max <= 0 || l.size() < max) l.add(new Discussion(root, names));
    }
    return map;
  }

  /**
   * Filters the live discussions: by groups, paths (URI path prefixes), title, author, dates and
   * whether general discussions count; the other criteria are content role (type) lists.
   *
   * @param db       the open database
   * @param page     the page
   * @param pagesize the page size
   * @param groups   the groups
   * @param paths    URI path prefixes, or null
   * @param title    a part of the title, or null
   * @param type     a content role, or null
   * @param types    content roles, or null
   * @param author   the author, or null
   * @param assigned the member assigned to, or null
   * @param after    if not null, changed after
   * @param before   if not null, created before
   * @param labels   labels that the discussion must have one of, or null
   * @param general  {@code true} to include the general discussions (on a group's general URI)
   * @return the matching discussions
   * @throws QueryFailedException if the query fails
   */
  public static List<Discussion> getDiscussionsByFilterParams(Database db, int page, int pagesize, Collection<Group> groups,
      @Nullable Collection<String> paths, @Nullable String title, @Nullable String type, @Nullable Collection<String> types,
      @Nullable Member author, @Nullable Member assigned, @Nullable Date after, @Nullable Date before,
      @Nullable Collection<String> labels, boolean general) throws QueryFailedException {
    List<XLink> roots = rootComments(db, null, groups, author, after, before, title, false, false);
    roots.removeIf(x -> !matches(x, paths, type, types, labels) || (assigned != null && x.getAssignedTo() != assigned)
        || (!general && x.getUri() != null && String.valueOf(x.getUri().getPath()).contains("/com.obvavik.general/")));
    return page(discussions(roots, groupNames(groups)), page, pagesize);
  }

  /**
   * Filters the tasks (comments and workflows with a status): by groups, paths, title, author,
   * assignee, dates, statuses, priorities, labels and content role.
   *
   * @param db             the open database
   * @param page           the page
   * @param pagesize       the page size
   * @param groups         the groups
   * @param paths          URI path prefixes, or null
   * @param title          a part of the title, or null
   * @param type           a type, or null
   * @param types          types, or null
   * @param author         the author, or null
   * @param assignedTo     the id of the member assigned to, or null
   * @param after          created after, or null
   * @param before         created before, or null
   * @param modAfter       changed after, or null
   * @param dueAfter       due after, or null
   * @param dueBefore      due before, or null
   * @param assignedAfter  assigned after, or null
   * @param assignedBefore assigned before, or null
   * @param priorities     priorities, or null
   * @param statuses       statuses, or null
   * @param labels         labels, or null
   * @param general        {@code true} to include the general discussions (on a group's general URI)
   * @param contentrole    the content role of the tasks ("Comment", "Workflow"), "all" for any
   * @param publication    a publication XLink the task URI must belong to, or null
   * @return the matching tasks, most recently changed first
   * @throws QueryFailedException if the query fails
   */
  public static List<Discussion> getTasksByFilterParams(Database db, int page, int pagesize, List<Group> groups,
      @Nullable Collection<String> paths, @Nullable String title, @Nullable String type, @Nullable Collection<String> types,
      @Nullable Member author, @Nullable Long assignedTo, @Nullable Date after, @Nullable Date before, @Nullable Date modAfter,
      @Nullable Date dueAfter, @Nullable Date dueBefore, @Nullable Date assignedAfter, @Nullable Date assignedBefore,
      @Nullable Collection<String> priorities, @Nullable Collection<String> statuses, @Nullable Collection<String> labels,
      boolean general, String contentrole, @Nullable XLink publication) throws QueryFailedException {
    List<XLink> roots = rootComments(db, null, groups, author, modAfter, before, title, false, false);
    Set<URI> pubUris = publication == null ? Set.of() : new java.util.HashSet<>(getURIsForPublication(db, publication));
    roots.removeIf(x -> x.getThreadEnd() == null || x.getThreadEnd().getStatus() == null || !matches(x, paths, type, types, labels)
        || (!"all".equalsIgnoreCase(contentrole) && !contentrole.equalsIgnoreCase(x.getContentRole()))
        || (!general && x.getUri() != null && String.valueOf(x.getUri().getPath()).contains("/com.obvavik.general/"))
        || (assignedTo != null && (x.getThreadEnd().getAssignedTo() == null || !assignedTo.equals(x.getThreadEnd().getAssignedTo().getId())))
        || (after != null && (x.getDate() == null || !x.getDate().after(after)))
        || (dueAfter != null && (x.getThreadEnd().getDueDate() == null || !x.getThreadEnd().getDueDate().after(dueAfter)))
        || (dueBefore != null && (x.getThreadEnd().getDueDate() == null || !x.getThreadEnd().getDueDate().before(dueBefore)))
        || (assignedAfter != null && (x.getThreadEnd().getAssignedDate() == null || !x.getThreadEnd().getAssignedDate().after(assignedAfter)))
        || (assignedBefore != null && (x.getThreadEnd().getAssignedDate() == null || !x.getThreadEnd().getAssignedDate().before(assignedBefore)))
        || (statuses != null && !statuses.isEmpty() && !statuses.contains(x.getThreadEnd().getStatus()))
        || (priorities != null && !priorities.isEmpty() && !priorities.contains(x.getThreadEnd().getPriority()))
        || (publication != null && !pubUris.contains(x.getUri())));
    return page(discussions(roots, groupNames(groups)), page, pagesize);
  }

  /**
   * Filters the comments (each comment, not only the first of a thread).
   *
   * @param db        the open database
   * @param page      the page
   * @param pagesize  the page size
   * @param groups    group names
   * @param paths     URI path prefixes, or null
   * @param title     a part of the title, or null
   * @param type      a content role, or null
   * @param types     content roles, or null
   * @param author    the author, or null
   * @param after     created after, or null
   * @param before    created before, or null
   * @param archived  {@code true} for archived comments
   * @param moderated {@code true} for comments waiting for moderation only
   * @param labels    labels (comma-separated), or null
   * @param first     {@code true} for the first comment of each thread only
   * @param statuses  statuses, or null
   * @param general   {@code true} to include the comments on a group's general URI
   * @return the matching comments, oldest first
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getCommentsByFilterParams(Database db, int page, int pagesize, Collection<String> groups,
      @Nullable Collection<String> paths, @Nullable String title, @Nullable String type, @Nullable Collection<String> types,
      @Nullable Member author, @Nullable Date after, @Nullable Date before, boolean archived, boolean moderated, @Nullable String labels,
      boolean first, @Nullable Collection<String> statuses, boolean general) throws QueryFailedException {
    StringBuilder f = new StringBuilder(archived ? ARCHIVED_COMMENT_ROLES : COMMENT_ROLES).append(" && ").append(inGroups("this.groups", "gn"));
    if (author != null) f.append(" && this.member == :m");
    if (after != null) f.append(" && this.date > :a");
    if (before != null) f.append(" && this.date < :b");
    if (first) f.append(" && this.threadEnd != null");
    if (moderated) f.append(" && this.accepted == false");
    List<XLink> xls = list(db, XLink.class, f.toString(), "this.id ascending",
        params("gn", groups, "m", author, "a", after, "b", before));
    xls.removeIf(x -> !matches(x, paths, type, types, labels == null ? null : List.of(labels.split(",")))
        || (statuses != null && !statuses.isEmpty() && !statuses.contains(x.getStatus()))
        || (!general && x.getUri() != null && String.valueOf(x.getUri().getPath()).contains("/com.obvavik.general/"))
        || (title != null && !title.isEmpty() && (x.getContentTitle() == null || !x.getContentTitle().toLowerCase().contains(title.toLowerCase()))));
    return page(xls, page, pagesize);
  }

  /**
   * The XLinks that make the history of a URI, or of the URIs of a group.
   *
   * @param db           the open database
   * @param page         the page
   * @param pagesize     the page size (one XLink more is returned when there is one)
   * @param descending   {@code true} for newest first
   * @param author       the author, or null
   * @param label        a label, or null
   * @param group        the group whose URIs are listed when no URI is given, or null
   * @param uriId        the URI id, or null for the URIs of the group
   * @param folder       the folder (decoded path) the URIs are in, or null
   * @param documenttype the document type of the URIs, or null
   * @param events       the history event types wanted ("creation", "edit"...), or null for all
   * @param after        after, or null
   * @param before       before, or null
   * @param publication  a publication XLink, or null: only the URIs in it when no URI is given
   * @return the history XLinks
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getXLinksByURIHistory(Database db, int page, int pagesize, boolean descending, @Nullable Member author,
      @Nullable String label, @Nullable Group group, @Nullable Long uriId, @Nullable String folder, @Nullable String documenttype,
      @Nullable List<String> events, @Nullable Date after, @Nullable Date before, @Nullable XLink publication) throws QueryFailedException {
    StringBuilder f = new StringBuilder(uriId != null ? "this.uri.id == :u" : "this.uri != null");
    if (author != null) f.append(" && this.member == :m");
    if (after != null) f.append(" && this.date > :a");
    if (before != null) f.append(" && this.date < :b");
    List<XLink> xls = list(db, XLink.class, f.toString(), descending ? "this.date descending, this.id descending" : "this.date ascending, this.id ascending",
        params("u", uriId, "m", author, "a", after, "b", before));
    if (label != null) xls.removeIf(x -> !List.of(com.obvavik.db.util.Labels.getLabels(x)).contains(label));
    if (events != null && !events.isEmpty()) xls.removeIf(x -> java.util.Collections.disjoint(events, historyEvents(x)));
    if (uriId == null) {
      Set<URI> pubUris = publication == null ? Set.of() : new java.util.HashSet<>(getURIsForPublication(db, publication));
      Map<Long, Boolean> seen = new HashMap<>();
      List<XLink> kept = new ArrayList<>();
      for (XLink x : xls) {
        URI u = x.getUri();
        if (u == null) continue;
        Boolean ok = seen.get(u.getId());
        if (ok == null) {
          ok = (group == null || getGroupsByURIIdCol(db, u.getId()).contains(group))
              && (folder == null || String.valueOf(u.getDecodedPath()).startsWith(folder.endsWith("/") ? folder : folder + "/"))
              && (documenttype == null || documenttype.equals(u.getDocumentType())) && (publication == null || pubUris.contains(u));
          seen.put(u.getId(), ok);
        }
        if (ok) kept.add(x);
      }
      xls = kept;
    }
    if (pagesize <= 0) return xls;
    int from = Math.min(Math.max(page - 1, 0) * pagesize, xls.size());
    return new ArrayList<>(xls.subList(from, Math.min(xls.size(), from + pagesize + 1)));
  }

  /** The history events that an XLink may stand for, by its content role, type and status. */
  private static List<String> historyEvents(XLink x) {
    String role = x.getContentRole();
    if (role == null || "Documentation-Original".equals(role)) return List.of();
    if ("File Upload".equals(role)) return List.of("upload");
    if ("File Creation".equals(role)) return List.of("creation");
    if ("uri-properties".equals(role)) {
      String type = x.getType();
      return List.of("upload".equals(type) || "revert".equals(type) || "creation".equals(type) || "move".equals(type) ? type : "modification");
    }
    if ("Documentation-Note".equals(role)) return List.of("note");
    if ("Documentation-Structure".equals(role)) return List.of("structure");
    if (com.obvavik.db.util.XLinks.isWorkflow(x)) return List.of("workflow");
    if ("Documentation-Version".equals(role)) return List.of("version");
    if ("Documentation-Release".equals(role)) return x.getStatus() != null ? List.of("workflow", "version") : List.of("version");
    if (role.startsWith("Documentation")) return List.of("Documentation-Draft".equals(x.getStatus()) ? "draft" : "edit");
    if (role.startsWith("XRef")) return List.of("xref", "image");
    if ("Comment".equals(role) || "File Attachment".equals(role)) return List.of(x.getStatus() != null ? "task" : "comment");
    return List.of();
  }

  /**
   * @param db        the open database
   * @param groups    group names
   * @param uri       the URI
   * @param forward   {@code true} for cross-references from the URI, else to it
   * @param includeTypes the XLink types to keep, or null or empty for all
   * @param excludeTypes the XLink types to leave out, or null
   * @param status    a status to leave out, or null
   * @param createdBefore if not null, the cross-references must be created before
   * @param changedAfter  if not null, and be live, or have their status changed after
   * @param page      the page
   * @param pagesize  the page size
   * @return the matching cross-references
   * @throws QueryFailedException if the query fails
   */
  public static List<XLink> getXRefsByGroupsURIContentRoleStatusCreatedStatusChanged(Database db, Set<String> groups, URI uri,
      boolean forward, @Nullable Collection<String> includeTypes, @Nullable Collection<String> excludeTypes, @Nullable String status,
      @Nullable Date createdBefore, @Nullable Date changedAfter, int page, int pagesize) throws QueryFailedException {
    List<XLink> result = new ArrayList<>();
    for (LocatorForXLink lfx : list(db, LocatorForXLink.class, "this.locator.uRI == :u && this.role.indexOf(:r) >= 0"
        + " && this.xLink.contentRole.startsWith(\"XRef\") && " + inGroups("this.xLink.groups", "gn"), "this.xLink.id ascending",
        params("u", uri, "r", forward ? "source" : "target", "gn", groups))) {
      XLink x = lfx.getXLink();
      if (result.contains(x)) continue;
      if (includeTypes != null && !includeTypes.isEmpty() && !includeTypes.contains(x.getType())) continue;
      if (excludeTypes != null && excludeTypes.contains(x.getType())) continue;
      if (status != null && status.equals(x.getStatus())) continue;
      if (createdBefore != null && x.getDate() != null && !x.getDate().before(createdBefore)) continue;
      if (changedAfter != null && "Documentation-Old".equals(x.getStatus()) && (x.getStatusChangedDate() == null || !x.getStatusChangedDate().after(changedAfter))) continue;
      result.add(x);
    }
    return page(result, page, pagesize);
  }

  private static boolean matches(XLink x, @Nullable Collection<String> paths, @Nullable String type, @Nullable Collection<String> types,
      @Nullable Collection<String> labels) {
    if (paths != null && !paths.isEmpty()) {
      String p = x.getUri() == null ? null : x.getUri().getPath();
      if (p == null || paths.stream().noneMatch(p::startsWith)) return false;
    }
    if (type != null && !type.isEmpty() && !type.equals(x.getType())) return false;
    if (types != null && !types.isEmpty() && !types.contains(x.getType())) return false;
    if (labels != null && !labels.isEmpty() && java.util.Arrays.stream(com.obvavik.db.util.Labels.getCommentLabels(x)).noneMatch(labels::contains)) return false;
    return true;
  }

  private static List<String> groupNames(Collection<Group> groups) {
    List<String> names = new ArrayList<>();
    groups.forEach(g -> names.add(g.getName()));
    return names;
  }
}
