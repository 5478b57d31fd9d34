package com.obvavik.base.permission;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.URIs;

/**
 * The rules that the permission checks share: what a requester may do in a group, with a URI or
 * with a link, from their roles in groups ({@link UserDetails#flags()}, read through
 * {@link MemberRule}) and administrator rights.
 *
 * <ul>
 *   <li>administrators (members of the admin group) may do everything;</li>
 *   <li>a group is seen by its members, the managers of its projects, and everyone when it is the
 *       public group or its access is public (flag 'a');</li>
 *   <li>a group is edited by the managers of the group or of one of its parent projects;</li>
 *   <li>the documents of a group are edited by its contributors, while it is not archived;</li>
 *   <li>external URLs are edited by members of a group that edits URLs (flag 'u').</li>
 * </ul>
 */
final class Access {

  /** Group flag: access is public. */
  private static final char PUBLIC_ACCESS_FLAG = 'a';

  /** Group flag: members may edit external URLs. */
  private static final char EDIT_URLS_FLAG = 'u';

  /** Member submit preference: disabled account. */
  private static final char DISABLED_PREF = 'd';

  private Access() {
  }

  /**
   * @param details the requester's memberships
   *
   * @return whether the requester is an administrator
   */
  static boolean isAdmin(UserDetails details) {
    return MemberRule.isAdministrator(details.flags());
  }

  /**
   * @param db       the database
   * @param memberId the requester's ID, may be null
   *
   * @return whether it is the ID of a member whose account is not disabled
   *
   * @throws QueryFailedException if the member cannot be read
   */
  static boolean isActiveMember(Database db, @Nullable Long memberId) throws QueryFailedException {
    if (memberId == null) return false;
    Member member = DatabaseQuery.getMemberById(db, memberId);
    // An unknown member counts as inactive, as does one whose account is disabled.
    return member != null && !member.hasSubmitPref(DISABLED_PREF);
  }

  /**
   * @param group   a group
   * @param details the requester's memberships
   *
   * @return whether the requester manages the group or one of its parent projects
   */
  static boolean isManager(Group group, UserDetails details) {
    String name = group.getName();
    // A group with no name is never managed.
    return name != null && MemberRule.isProjectManager(name, details.flags());
  }

  /**
   * @param group   a group, may be null
   * @param details the requester's memberships
   *
   * @return whether the requester may see the group
   */
  static boolean canViewGroup(@Nullable Group group, UserDetails details) {
    if (group == null) return false;
    // Public access is checked first, so a public group needs no membership lookup.
    if (group.hasFlag(PUBLIC_ACCESS_FLAG)) return true;
    return GroupRule.userHasAccess(group, details) || isManager(group, details);
  }

  /**
   * @param group   a group, may be null
   * @param details the requester's memberships
   *
   * @return whether the requester may change the group and its memberships
   */
  static boolean canEditGroup(@Nullable Group group, UserDetails details) {
    if (group == null) return false;
    // Archiving is not checked here; it only blocks editing the group's documents.
    return isAdmin(details) || isManager(group, details);
  }

  /**
   * @param group   a group, may be null
   * @param details the requester's memberships
   *
   * @return whether the requester may change the documents of the group: a contributor (or
   *         manager) of a group that is not archived, or an administrator
   */
  static boolean canEditInGroup(@Nullable Group group, UserDetails details) {
    if (group == null || group.getName() == null) return false;
    // Administrators are checked before archiving, so they still edit archived groups while
    // managers and contributors do not.
    if (isAdmin(details)) return true;
    if (GroupRule.isArchived(group)) return false;
    return MemberRule.isContributorForGroup(details, group.getName()) || isManager(group, details);
  }

  /**
   * Records in the permissions what the requester may do with the links of a group: set their
   * groups as a contributor, edit all of them as a manager.
   *
   * @param perm    the permissions
   * @param group   the group
   * @param details the requester's memberships
   */
  static void recordRoles(Permissions perm, Group group, UserDetails details) {
    String name = group.getName();
    if (name == null) return;
    // Contributors may only set groups on links; editing every link takes a manager or an
    // administrator.
    if (MemberRule.isContributorForGroup(details, name)) perm.setSetGroups(true);
    if (isAdmin(details) || isManager(group, details)) perm.setEditAllXLinks(true);
  }

  /**
   * @param db      the database
   * @param details the requester's memberships
   *
   * @return whether the requester may edit every external URL: an administrator, or an active
   *         member of a group whose members edit URLs
   *
   * @throws QueryFailedException if a group cannot be read
   */
  static boolean canEditAllURLs(Database db, UserDetails details) throws QueryFailedException {
    // Administrators skip the loop, which runs one group query per membership.
    if (isAdmin(details)) return true;
    for (String name : MemberRule.getGroupnames(details)) {
      Group group = DatabaseQuery.getGroupByName(db, name);
      // An archived group does not give the right to edit URLs.
      if (group != null && group.hasFlag(EDIT_URLS_FLAG) && !GroupRule.isArchived(group)) return true;
    }
    return false;
  }

  /**
   * @param db  the database
   * @param uri a URI
   *
   * @return the groups the URI belongs to
   *
   * @throws QueryFailedException if the query fails
   */
  static Collection<Group> groupsOf(Database db, URI uri) throws QueryFailedException {
    return DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
  }

  /**
   * @param db       the database
   * @param memberId the requester's ID, may be null
   * @param details  the requester's memberships
   * @param uri      a URI, may be null
   *
   * @return whether the requester may see the URI: an external URL when signed in, otherwise a URI
   *         of a group they may see
   *
   * @throws QueryFailedException if the query fails
   */
  static boolean canViewURI(Database db, @Nullable Long memberId, UserDetails details, @Nullable URI uri)
      throws QueryFailedException {
    if (uri == null) return false;
    if (isAdmin(details)) return true;
    // Any signed-in requester may see an external URL, whatever their groups.
    if (URIs.isExternal(uri)) return memberId != null;
    for (Group group : groupsOf(db, uri)) {
      if (canViewGroup(group, details)) return true;
    }
    return false;
  }

  /**
   * @param db      the database
   * @param details the requester's memberships
   * @param uri     a URI, may be null
   *
   * @return whether the requester may change the URI: an external URL if they edit all URLs,
   *         otherwise a URI of a group whose documents they edit
   *
   * @throws QueryFailedException if the query fails
   */
  static boolean canEditURI(Database db, UserDetails details, @Nullable URI uri) throws QueryFailedException {
    if (uri == null) return false;
    // External URLs follow the URL-editing rule; administrators pass it too, through
    // canEditAllURLs.
    if (URIs.isExternal(uri)) return canEditAllURLs(db, details);
    if (isAdmin(details)) return true;
    for (Group group : groupsOf(db, uri)) {
      if (canEditInGroup(group, details)) return true;
    }
    return false;
  }

  /**
   * @param db    the database
   * @param group a group
   * @param uri   a URI
   *
   * @return whether the URI belongs to the group: it lies in one of its folders, or is one
   *
   * @throws QueryFailedException if the query fails
   */
  static boolean inGroup(Database db, Group group, URI uri) throws QueryFailedException {
    // Direct membership is checked first; the folder match below is needed only for URIs not
    // linked to the group.
    if (groupsOf(db, uri).contains(group)) return true;
    URL url = toURL(uri);
    return url != null && inGroupFolders(url, group);
  }

  /**
   * @param uri a URI
   *
   * @return its URL, or null if it cannot be made
   */
  private static @Nullable URL toURL(URI uri) {
    // Without a scheme, host or path no URL can be built, so the URI is never found in a folder.
    if (uri.getScheme() == null || uri.getHost() == null || uri.getHost().getName() == null || uri.getPath() == null)
      return null;
    try {
      Integer port = uri.getPort();
      // The port is written only when positive; otherwise the scheme's default applies.
      String authority = uri.getHost().getName() + (port != null && port.intValue() > 0 ? ":" + port : "");
      // URI.create throws IllegalArgumentException on bad syntax, caught below with the URL error.
      return java.net.URI.create(uri.getScheme() + "://" + authority + uri.getPath()).toURL();
    } catch (MalformedURLException | IllegalArgumentException ex) {
      return null;
    }
  }

  /**
   * @param url a URL
   *
   * @return the URL normalized as URIs are stored, or null if malformed
   */
  static @Nullable URL toURL(@Nullable String url) {
    if (url == null) return null;
    try {
      return RuleUtils.urlEncodeNormalize(url);
    } catch (MalformedURLException ex) {
      return null;
    }
  }

  /**
   * @param db  the database
   * @param url a URL
   *
   * @return the URI stored for the URL, or null
   *
   * @throws QueryFailedException if the query fails
   */
  static @Nullable URI uriFor(Database db, URL url) throws QueryFailedException {
    return URIRule.getURIByURL(db, url);
  }

  /**
   * @param url   a URL
   * @param group a group
   *
   * @return whether the URL lies in one of the folders of the group
   */
  static boolean inGroupFolders(URL url, Group group) {
    for (GroupURI guri : group.getGroupURIsCol()) {
      // External group URIs are skipped; only folders are matched.
      if (!guri.isExternal() && inFolder(url, guri)) return true;
    }
    return false;
  }

  private static boolean inFolder(URL url, GroupURI folder) {
    String scheme = folder.getScheme();
    String host = folder.getHost() != null ? folder.getHost().getName() : null;
    String path = folder.getPath() != null ? GroupURIs.truncatePath(folder.getPath()) : null;
    if (scheme == null || host == null || path == null) return false;
    if (!scheme.equalsIgnoreCase(url.getProtocol()) || !host.equalsIgnoreCase(url.getHost())) return false;
    int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
    Integer folderPort = folder.getPort();
    // A folder with no port matches any port.
    if (folderPort != null && folderPort.intValue() != port) return false;
    String p = url.getPath();
    // The trailing slash makes "/docs" match "/docs" and "/docs/a" but not "/docsx".
    String base = path.endsWith("/") ? path : path + "/";
    return p.equals(path) || p.startsWith(base);
  }

  /**
   * @param xlink    a link
   * @param memberId the requester's ID, may be null
   *
   * @return whether the requester is the author of the link
   */
  static boolean isAuthor(XLink xlink, @Nullable Long memberId) {
    Member author = xlink.getMember();
    // A requester with no ID is never the author.
    return memberId != null && author != null && memberId.equals(author.getId());
  }

  /**
   * @param groups  groups
   * @param details the requester's memberships
   *
   * @return whether the requester manages one of the groups (or one of their projects), or is an
   *         administrator
   */
  static boolean managesAny(Collection<Group> groups, UserDetails details) {
    // Administrators skip the loop over the groups.
    if (isAdmin(details)) return true;
    for (Group group : groups) {
      if (isManager(group, details)) return true;
    }
    return false;
  }
}
