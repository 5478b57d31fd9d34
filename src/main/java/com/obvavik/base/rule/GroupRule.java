package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Flags;
import com.obvavik.db.util.GroupURIs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * The rules of groups and projects: names, the project tree, personal groups, access, creation
 * and deletion.
 *
 * <p>A group name is a project path joined by hyphens: "acme" is a project, "acme-docs" a group or
 * sub-project of "acme". Its documents live under "{site prefix}/acme/docs". The flags of a group
 * (see {@link GroupMediator}) hold its settings: 'p' project, 'd' archived, and the others.
 */
public final class GroupRule {

  /** The name of the administrators' group. */
  public static final String ADMIN_GROUP = "admin";

  /** The name of the group that holds what everyone may see. */
  public static final String PUBLIC_GROUP = "public";

  /** The project of the members' personal projects. */
  public static final String MEMBERS_PROJECT = "members";

  /** The name of a member's personal group within their personal project. */
  private static final String PERSONAL_SUFFIX = "personal";

  /** The prefix of archived groups. */
  static final String ARCHIVE_PREFIX = "archive";

  /** Flag of a project. */
  static final char PROJECT_FLAG = 'p';

  /** Flag of an archived group. */
  static final char ARCHIVED_FLAG = 'd';

  /** Flag of a group whose comments are all moderated. */
  static final char MODERATED_FLAG = 'm';

  /** The maximum length of a group name. */
  public static final int MAX_NAME_LENGTH = 60;

  /** A valid group name: lower case words of letters, digits and underscores joined by hyphens. */
  private static final Pattern GROUP_NAME = Pattern.compile("[a-z0-9_]+(-[a-z0-9_]+)*");

  /** The name of the group property that makes members accept an invitation first. */
  static final String ACCEPT_INVITATION_PROPERTY = "acceptInvitationRequired";

  /**
   * Only static rules: no instances.
   */
  private GroupRule() {
  }

  // Names
  // ----------------------------------------------------------------------------------------------

  /**
   * @param name a group or project name
   * @return whether it is made of lower case letters, digits and underscores in hyphen-separated
   *         parts, with no empty part, and is not longer than 60 characters
   */
  public static boolean isValidGroupName(@Nullable String name) {
    // The pattern refuses empty parts and upper case, e.g. "acme--docs", "-acme" and "Acme".
    return name != null && !name.isEmpty() && name.length() <= MAX_NAME_LENGTH && GROUP_NAME.matcher(name).matches();
  }

  /**
   * @param name a group name
   * @return the name of its parent project ("acme" for "acme-docs"), null for a top project
   */
  public static @Nullable String getParentProjectName(@Nullable String name) {
    if (name == null) return null;
    // The last hyphen gives the nearest project: "acme-sub-docs" gives "acme-sub". A name with no
    // hyphen, or one that starts with one, has no parent.
    int dash = name.lastIndexOf('-');
    return dash <= 0 ? null : name.substring(0, dash);
  }

  /**
   * @param group a group
   * @return the name of its top project ("acme" for "acme-sub-docs"), its own name for a top project
   */
  public static String getTopProjectName(Group group) {
    // Throws NullPointerException for a group that has no name.
    String name = Objects.requireNonNull(group.getName());
    int dash = name.indexOf('-');
    return dash < 0 ? name : name.substring(0, dash);
  }

  /**
   * @param group a group
   * @return the folder path of the group under the site prefix, e.g. "/ps/acme/docs"
   */
  static String getFolderPath(String group) {
    // "acme-docs" becomes "/acme/docs" under the site prefix.
    return GlobalSettings.getSitePrefix() + "/" + group.replace('-', '/');
  }

  /**
   * @param visibility the visibility (control group name) of a group, or a group name
   * @return whether it is the public group
   */
  public static boolean isPublicGroup(@Nullable String visibility) {
    return PUBLIC_GROUP.equals(visibility);
  }

  /**
   * @param name a group name
   * @return whether it is the administrators' group
   */
  public static boolean isAdminGroup(@Nullable String name) {
    return ADMIN_GROUP.equals(name);
  }

  /**
   * @param name a group name
   * @return whether it is a personal project or group (under the "members" project)
   */
  public static boolean isPersonalGroup(@Nullable String name) {
    // "members-42" and "members-42-personal" are personal, but "members" itself is not.
    return name != null && name.startsWith(MEMBERS_PROJECT + "-");
  }

  /**
   * @param group a group
   * @return whether it is a project
   */
  public static boolean isProject(Group group) {
    return group.hasFlag(PROJECT_FLAG);
  }

  /**
   * @param group a group
   * @return whether it is archived
   */
  public static boolean isArchived(Group group) {
    return group.hasFlag(ARCHIVED_FLAG);
  }

  /**
   * @param group a group
   * @return whether every comment posted to it must be moderated
   */
  public static boolean moderationRequired(Group group) {
    return group.hasFlag(MODERATED_FLAG);
  }

  /**
   * @param group a group
   * @return the name of the project whose template (configuration folder) the group uses
   */
  public static @Nullable String getTemplate(Group group) {
    String owner = group.getOwnerDirectory();
    // An empty owner directory counts as none. A top-level group that is not a project then has no
    // template.
    if (owner != null && !owner.isEmpty()) return owner;
    return isProject(group) ? group.getName() : getParentProjectName(group.getName());
  }

  /**
   * @param db    the database
   * @param group a group
   * @return the project whose template the group uses, null if none
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Group getTemplateProject(Database db, Group group) throws QueryFailedException {
    String template = getTemplate(group);
    if (template == null) return null;
    // A project that is its own template is returned without a query.
    if (template.equals(group.getName())) return group;
    return DatabaseQuery.getGroupByName(db, template);
  }

  // Lookups
  // ----------------------------------------------------------------------------------------------

  /**
   * @param db          the database
   * @param nameOrID    a group name or a numeric group ID
   * @return the group, null if not found
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Group getGroup(Database db, @Nullable String nameOrID) throws QueryFailedException {
    if (nameOrID == null || nameOrID.isEmpty()) return null;
    // A name of digits is tried as an ID first and as a name only when no group has that ID. The
    // length limit keeps it within a long: 18 digits always fit.
    if (nameOrID.chars().allMatch(Character::isDigit) && nameOrID.length() < 19) {
      Group g = DatabaseQuery.getGroupById(db, Long.valueOf(nameOrID));
      if (g != null) return g;
    }
    return DatabaseQuery.getGroupByName(db, nameOrID);
  }

  /**
   * @param db    the database
   * @param names group names (surrounding spaces ignored)
   * @return the groups that exist, in the order given
   * @throws QueryFailedException if a query fails
   */
  public static List<Group> getGroupsByNames(Database db, @Nullable Collection<String> names) throws QueryFailedException {
    List<Group> groups = new ArrayList<>();
    if (names == null) return groups;
    for (String name : names) {
      // Names are trimmed and groups that repeat are kept once, at their first place; a null name
      // throws NullPointerException.
      Group g = DatabaseQuery.getGroupByName(db, name.trim());
      if (g != null && !groups.contains(g)) groups.add(g);
    }
    return groups;
  }

  /**
   * @param groups groups
   * @return their names, in the same order
   */
  public static List<String> getGroupNames(Collection<Group> groups) {
    List<String> names = new ArrayList<>(groups.size());
    for (Group g : groups) names.add(g.getName());
    return names;
  }

  /**
   * @param db the database
   * @return the public group
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Group getPublicGroup(Database db) throws QueryFailedException {
    return DatabaseQuery.getGroupByName(db, PUBLIC_GROUP);
  }

  /**
   * @param groups groups
   * @return the same groups without the administrators' group
   */
  public static <T extends Collection<Group>> T removeAdminGroup(T groups) {
    // The collection given is changed in place and returned, so it must be modifiable.
    groups.removeIf(g -> isAdminGroup(g.getName()));
    return groups;
  }

  /**
   * @param groups groups
   * @return the same groups without the public group
   */
  public static <T extends Collection<Group>> T removePublicGroup(T groups) {
    groups.removeIf(g -> isPublicGroup(g.getName()));
    return groups;
  }

  /**
   * @param names   group names
   * @param project a project name
   * @return the names that belong to the project (the project itself and its descendants)
   */
  public static List<String> removeNonProjectGroupNames(Collection<String> names, String project) {
    List<String> kept = new ArrayList<>();
    for (String name : names) {
      // The hyphen in the prefix keeps "acmeco-docs" out when the project is "acme".
      if (name.equals(project) || name.startsWith(project + "-")) kept.add(name);
    }
    return kept;
  }

  /**
   * @param a some groups
   * @param b other groups
   * @return whether they are not the same set of groups
   */
  public static boolean areGroupsDifferent(Collection<Group> a, Collection<Group> b) {
    // Order and repeats are ignored; equality is that of Group.
    return !new HashSet<>(a).equals(new HashSet<>(b));
  }

  /**
   * @param groups some groups
   * @param group  a group
   * @return whether the group is a subgroup of one of the groups
   */
  public static boolean isSubGroup(Collection<Group> groups, Group group) {
    for (Group g : groups) {
      // Only direct subgroups count: a subgroup of a subgroup is not found.
      for (GroupForGroup gfg : g.getMemberGroups()) {
        if (group.equals(gfg.getMemberGroup())) return true;
      }
    }
    return false;
  }

  /**
   * @param group       a group
   * @param userdetails the details of a user
   * @return whether the user is a member of the group, or an administrator, or the group is public
   */
  public static boolean userHasAccess(Group group, UserDetails userdetails) {
    Map<String, String> flags = userdetails.flags();
    String name = group.getName();
    // The user's flags are keyed by the names of their groups.
    if (isPublicGroup(name) || flags.containsKey(name)) return true;
    return MemberRule.isAdministrator(flags);
  }

  /**
   * @param db    the database
   * @param group a group
   * @return whether invited members must accept the invitation before they join
   * @throws DatabaseException if the group properties cannot be read
   */
  public static boolean acceptInvitationRequired(Database db, Group group) throws DatabaseException {
    try {
      // A missing property, or any value other than "true" (case ignored), means false.
      return Boolean.parseBoolean(GroupProperties.get(db, group).getProperty(ACCEPT_INVITATION_PROPERTY, "false"));
    } catch (IOException ex) {
      throw new QueryFailedException("Unable to read the properties of group " + group.getName() + ": " + ex.getMessage(), ex);
    }
  }

  // Folders
  // ----------------------------------------------------------------------------------------------

  /**
   * @param group a folder group
   * @return the group URI of the folder the group is made for: the first group URI of the group
   *         outside its default folder, or its default group URI; null if none or they cannot be loaded
   */
  public static @Nullable GroupURI getFolderGroupURI(Group group) {
    GroupURI def;
    try {
      def = GroupURIRule.getDefaultGroupURI(group);
    } catch (GetCollectionException ex) {
      return null;
    }
    for (GroupURI guri : group.getGroupURIsCol()) {
      // External group URIs are skipped, and "first" follows the order of the group's collection.
      if (!guri.equals(def) && !guri.isExternal()) return guri;
    }
    return def;
  }

  /**
   * The URIs that edits are stored against: the default group of the URI if it has one, the given
   * group otherwise.
   *
   * @param db    the database
   * @param group the group of the request, may be null
   * @param uri   a URI
   * @return the group that edits of the URI are made in
   * @throws QueryFailedException if the query fails
   */
  public static Group getEditGroup(Database db, @Nullable Group group, URI uri) throws QueryFailedException {
    // The URI's default group wins over the request's group. With neither, the first group that is
    // not the public one is used, and a URI with no such group is refused.
    Group def = URIRule.getDefaultGroupForURI(db, uri);
    if (def != null) return def;
    if (group != null) return group;
    Collection<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
    for (Group g : groups) {
      if (!isPublicGroup(g.getName())) return g;
    }
    throw new QueryFailedException("No group for URI " + uri.getId());
  }

  /**
   * @param db    the database
   * @param group the group of the request
   * @param uri   a URI
   * @return the groups that see the edits of the URI: every group of the URI except the public
   *         group, with the edit group first
   * @throws QueryFailedException if the query fails
   */
  public static List<Group> getEditGroups(Database db, @Nullable Group group, URI uri) throws QueryFailedException {
    List<Group> groups = new ArrayList<>();
    groups.add(getEditGroup(db, group, uri));
    for (Group g : DatabaseQuery.getGroupsByURIIdCol(db, uri.getId())) {
      // The check on contains keeps the edit group from appearing twice.
      if (!groups.contains(g) && !isPublicGroup(g.getName())) groups.add(g);
    }
    return groups;
  }

  // Personal groups
  // ----------------------------------------------------------------------------------------------

  /**
   * @param memberId a member ID
   * @return the name of the member's personal project ("members-{id}")
   */
  static String getMemberPersonalProjectName(Long memberId) {
    // Member 42 gives "members-42", and its personal group is "members-42-personal".
    return MEMBERS_PROJECT + "-" + memberId;
  }

  /**
   * @param memberId a member ID
   * @return the name of the member's personal group ("members-{id}-personal")
   */
  public static String getMemberPersonalGroupName(Long memberId) {
    return getMemberPersonalProjectName(memberId) + "-" + PERSONAL_SUFFIX;
  }

  /**
   * @param db the database
   * @return the "members" project that holds the personal projects, created if missing
   * @throws DatabaseException if it cannot be loaded or created
   */
  public static Group getMemberProject(Database db) throws DatabaseException {
    Group members = DatabaseQuery.getGroupByName(db, MEMBERS_PROJECT);
    if (members == null) {
      members = newGroup(db, MEMBERS_PROJECT, "Personal projects of the members", MEMBERS_PROJECT, true);
    }
    return members;
  }

  /**
   * @param db     the database
   * @param member a member
   * @return the member's personal project, null if none
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Group getMemberPersonalProject(Database db, Member member) throws QueryFailedException {
    return DatabaseQuery.getGroupByName(db, getMemberPersonalProjectName(member.getId()));
  }

  /**
   * @param db     the database
   * @param member a member
   * @return the member's personal group, null if none
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Group getMemberPersonalGroup(Database db, Member member) throws QueryFailedException {
    return DatabaseQuery.getGroupByName(db, getMemberPersonalGroupName(member.getId()));
  }

  /**
   * Returns the member's personal project, created (with the member as manager) if missing.
   *
   * @param db      the database
   * @param member  a member
   * @param members the "members" project
   * @return the personal project
   * @throws DatabaseException if it cannot be created
   */
  public static Group createMemberPersonalProject(Database db, Member member, Group members) throws DatabaseException {
    Group project = getMemberPersonalProject(db, member);
    // An existing project is returned as it is: no membership is added again.
    if (project != null) return project;
    String name = getMemberPersonalProjectName(member.getId());
    project = newGroup(db, name, "Personal project of " + MemberRule.getFullName(member), getTemplate(members), true);
    // Only the members of the personal project see it.
    project.setControlGroupName(name);
    addMembership(db, project, member, MemberRule.MANAGER_FLAGS);
    return project;
  }

  /**
   * Creates the member's personal group, with the member as its manager and only member.
   *
   * @param db         the database
   * @param member     a member
   * @param project    the member's personal project
   * @param commenting who may comment ("public", "reviewer" or "contributor"), null for reviewer
   * @return the personal group
   * @throws DatabaseException if it cannot be created
   */
  public static Group createMemberPersonalGroup(Database db, Member member, Group project, @Nullable String commenting)
      throws DatabaseException {
    Group group = getMemberPersonalGroup(db, member);
    // An existing group is returned unchanged, with its commenting left as it was.
    if (group != null) return group;
    String name = getMemberPersonalGroupName(member.getId());
    group = newGroup(db, name, "Personal group of " + MemberRule.getFullName(member), getTemplate(project), false);
    group.setControlGroupName(name);
    group.setFlags(GroupMediator.commentingFlags(group.getFlags(), commenting == null ? "reviewer" : commenting));
    group.setOwner(MemberRule.getFullName(member));
    addMembership(db, group, member, MemberRule.MANAGER_FLAGS);
    GroupURIRule.createDefaultGroupURI(db, group, null);
    return group;
  }

  /**
   * Creates the project record under the given name (archived, for the sub-projects and groups
   * that keep the name as prefix) from the group that was renamed.
   *
   * @param name  the name of the project to create
   * @param group the group it replaces
   * @param db    the database
   * @return the project, existing or created
   * @throws DatabaseException if it cannot be created
   */
  public static Group createArchivedProject(String name, Group group, Database db) throws DatabaseException {
    Group existing = DatabaseQuery.getGroupByName(db, name);
    // An existing project is returned as it is, and is not made archived.
    if (existing != null) return existing;
    Group project = newGroup(db, name, group.getDescription(), group.getOwnerDirectory(), true);
    project.setTitle(group.getTitle());
    project.setControlGroupName(name);
    project.setFlags(Flags.add(project.getFlags(), ARCHIVED_FLAG));
    return project;
  }

  /**
   * Creates the missing parent projects of a group name (archived when the name is an archive's).
   *
   * @param name  the name the group will have
   * @param group the group
   * @param db    the database
   * @throws DatabaseException if a project cannot be created
   */
  public static void ensureParentProjectsExist(String name, Group group, Database db) throws DatabaseException {
    String parent = getParentProjectName(name);
    List<String> missing = new ArrayList<>();
    // Going up from "a-b-c-d" while only "a" exists gives ["a-b", "a-b-c"]. Adding to the front
    // makes parents be created before their children, and the walk stops at the first ancestor
    // that exists.
    while (parent != null && DatabaseQuery.getGroupByName(db, parent) == null) {
      missing.addFirst(parent);
      parent = getParentProjectName(parent);
    }
    for (String p : missing) {
      // Only "archive" and names below it are archived; "archived-x" is not.
      boolean archive = p.equals(ARCHIVE_PREFIX) || p.startsWith(ARCHIVE_PREFIX + "-");
      Group project = newGroup(db, p, archive ? "Archived projects" : "Project " + p, group.getOwnerDirectory(), true);
      project.setControlGroupName(p);
      if (archive) project.setFlags(Flags.add(project.getFlags(), ARCHIVED_FLAG));
    }
  }

  /**
   * Creates the default documents of a group: a copy of each file of the folder "group" of its
   * template into the group's folder, each with its URI.
   *
   * @param group  the group
   * @param member the author
   * @param db     the database
   * @return the URIs created
   * @throws FoundationException if a file cannot be copied
   * @throws DatabaseException   if a URI cannot be created
   */
  public static List<URI> createDefaultDocuments(Group group, Member member, Database db)
      throws FoundationException, DatabaseException {
    List<URI> created = new ArrayList<>();
    GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
    String template = getTemplate(group);
    // A group with no default folder gets no documents.
    if (guri == null) return created;
    File webapp = new File(Settings.getContextPath());
    File source = new File(TemplateFiles.getTemplateDirectory(new Template(template == null ? "default" : template), webapp), "group");
    // If the template has no "group" folder, the default template's is used; with neither, nothing
    // is created.
    if (!source.isDirectory()) {
      source = new File(TemplateFiles.getTemplateDirectory(new Template("default"), webapp), "group");
      if (!source.isDirectory()) return created;
    }
    copyDefaultDocuments(source, guri, getFolderPath(group.getName()), member, db, created);
    return created;
  }

  private static void copyDefaultDocuments(File folder, GroupURI guri, String path, Member member, Database db, List<URI> created)
      throws FoundationException, DatabaseException {
    // Hidden files are skipped; listFiles gives null when the folder cannot be read, and then
    // nothing is copied.
    File[] files = folder.listFiles(f -> !f.isHidden());
    if (files == null) return;
    for (File f : files) {
      // Each file name is URL-encoded in the path, folder by folder.
      String childPath = path + "/" + com.obvavik.base.util.RuleUtils.urlEncodeFilepath(f.getName());
      if (f.isDirectory()) {
        copyDefaultDocuments(f, guri, childPath, member, db, created);
        continue;
      }
      File target = new File(URIRule.getRealPath(childPath));
      // An existing file is never replaced and gets no URI here, so running this again only adds
      // the missing documents.
      if (target.exists()) continue;
      try {
        Files.createDirectories(target.getParentFile().toPath());
        Files.copy(f.toPath(), target.toPath());
      } catch (IOException ex) {
        throw new FoundationException("Unable to copy default document " + f.getName() + ": " + ex.getMessage(), ex);
      }
      String host = guri.getHost() == null ? null : guri.getHost().getName();
      // A null port is passed as -1. The URIs of the folders on the way are created as well and
      // counted among those created.
      created.addAll(URIRule.ensureFolderURIsExist(db, member, guri.getScheme(), host, guri.getPort() == null ? -1 : guri.getPort(), childPath));
      URI uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, null, guri.getScheme(), host,
          guri.getPort() == null ? -1 : guri.getPort(), childPath, null, null, null,
          com.obvavik.base.util.Medias.getMediaType(f), null, true);
      // When no URI is returned, the file stays copied but is not listed.
      if (uri != null) {
        uri.setSize(target.length());
        URIRule.addURIHistoryXLink(uri, member, uri.getDateCreated(), null, "creation", null, null, null, db);
        created.add(uri);
      }
    }
  }

  // Deletion
  // ----------------------------------------------------------------------------------------------

  /**
   * Deletes a group: its memberships, its subgroup links, its folder links, the URIs and files of
   * its default folder when no other group shares it, its properties and the group itself.
   *
   * @param db    the database
   * @param group the group
   * @throws DatabaseException   if the database refuses a deletion
   * @throws FoundationException if the group folder cannot be deleted
   */
  public static void deleteGroup(Database db, Group group) throws DatabaseException, FoundationException {
    // Each loop runs over a copy, because it removes from the collection it walks, and unlinks
    // both sides before the row is deleted.
    for (MemberForGroup mfg : new ArrayList<>(group.getMembersForGroupCol())) {
      Member m = mfg.getMember();
      if (m != null) m.removeGroupsForMember(mfg);
      group.removeMembersForGroup(mfg);
      mfg.delete(db);
    }
    for (GroupForGroup gfg : new ArrayList<>(group.getMemberGroups())) {
      group.removeMemberGroups(gfg);
      gfg.delete(db);
    }
    // These are the links where this group is the subgroup of another.
    for (GroupForGroup gfg : DatabaseQuery.getGroupForGroupsBySubGroup(db, group.getId())) {
      Group parent = gfg.getGroup();
      if (parent != null) parent.removeMemberGroups(gfg);
      gfg.delete(db);
    }
    // Read first: the loop below removes every folder link of the group.
    GroupURI def = GroupURIRule.getDefaultGroupURI(group);
    for (GroupURIForGroup link : new ArrayList<>(group.getGroupURIForGroupsCol())) {
      GroupURI guri = link.getGroupURI();
      group.removeGroupURIForGroups(link);
      if (guri != null) guri.removeGroupURIForGroups(link);
      link.delete(db);
    }
    // The default folder, its URIs and its files on disk are deleted only when no other group
    // still links it; a shared folder is kept.
    if (def != null && def.getGroupURIForGroupsCol().isEmpty()) {
      for (URI uri : DatabaseQuery.getURIsByGroupURI(db, def)) {
        uri.delete(db);
      }
      // the folder itself, which the query above (paths below it) leaves
      URI folderURI = DatabaseQuery.getURIBySchemeHostPortPath(db, def.getScheme(),
          def.getHost() == null ? null : def.getHost().getName(), def.getPort(), GroupURIs.truncatePath(String.valueOf(def.getPath())));
      if (folderURI != null) folderURI.delete(db);
      def.delete(db);
      File folder = new File(URIRule.getRealPath(getFolderPath(group.getName())));
      if (folder.exists()) URIRule.deleteFolder(folder);
    }
    // The properties go before the group record.
    GroupProperties.delete(group);
    group.delete(db);
  }

  // Helpers
  // ----------------------------------------------------------------------------------------------

  /**
   * Creates and inserts a group.
   */
  static Group newGroup(Database db, String name, @Nullable String description, @Nullable String owner, boolean project)
      throws DatabaseException {
    Group group = Group.create(db);
    group.setName(name);
    group.setDescription(description);
    // A project is always its own owner directory, whatever owner is given.
    group.setOwnerDirectory(project ? name : owner);
    group.setCreated(new Date());
    // The project flag is added to whatever flags the new record already has.
    if (project) group.setFlags(Flags.add(group.getFlags(), PROJECT_FLAG));
    return group.insert(db);
  }

  /**
   * Adds a member to a group with the given role flags.
   */
  static MemberForGroup addMembership(Database db, Group group, Member member, String flags) throws DatabaseException {
    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setMember(member);
    mfg.setGroup(group);
    mfg.setListed(Boolean.TRUE);
    mfg.setEditor(Boolean.TRUE);
    mfg.setEditorFlags(flags);
    // New memberships are listed and editing, with the given role flags and no notification.
    mfg.setNotification(Notification.NONE.type());
    // The membership is added to the group's collection before the insert, so the group shows it
    // at once.
    group.addMembersForGroup(mfg);
    return mfg.insert(db);
  }
}
