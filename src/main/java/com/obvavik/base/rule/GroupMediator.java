package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Flags;

import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Checks and applies the settings of a group or project when it is created or edited.
 *
 * <p>The settings are kept in the flags of the group:
 * <ul>
 *   <li>'p' project, 'd' archived (see {@link GroupRule});</li>
 *   <li>access "public" 'a' (default "member");</li>
 *   <li>commenting "public" 'h', "contributor" 'k' (default "reviewer");</li>
 *   <li>moderation "all" 'm', "reviewer" 'v' (or "none");</li>
 *   <li>registration "confirm" 'c', "moderated" 'r' (default "normal");</li>
 *   <li>default role "contributor" 't' (default "reviewer");</li>
 *   <li>default notification: see {@link Notification} (default "immediate");</li>
 *   <li>common 'g', edit URLs 'u'.</li>
 * </ul>
 * The visibility is the control group name: "public", or the name of the group whose members see it.
 * The related URL and the message are kept with the group properties, under "relatedurl" and "message".
 */
public final class GroupMediator {

  /** Property holding the related URL of a group. */
  static final String RELATED_URL_PROPERTY = "relatedurl";

  /** Property holding the welcome message of a group. */
  static final String MESSAGE_PROPERTY = "message";

  private static final Set<String> ACCESS = Set.of("member", "public");
  private static final Set<String> COMMENTING = Set.of("public", "reviewer", "contributor");
  private static final Set<String> MODERATION = Set.of("none", "reviewer", "all");
  private static final Set<String> REGISTRATION = Set.of("normal", "confirm", "moderated");
  private static final Set<String> ROLES = Set.of("reviewer", "contributor");

  private final Database db;

  private @Nullable String projectname;
  private @Nullable String shortname;
  private @Nullable String hostname;
  private @Nullable Member member;
  private boolean project;

  private @Nullable String description;
  private @Nullable String title;
  private @Nullable String owner;
  private @Nullable String visibility;
  private @Nullable String template;
  private @Nullable String detailstype;
  private @Nullable String relatedurl;
  private @Nullable String message;
  private @Nullable String access;
  private @Nullable String commenting;
  private @Nullable String moderation;
  private @Nullable String registration;
  private @Nullable String defaultrole;
  private @Nullable String defaultnotify;
  private @Nullable Boolean common;
  private @Nullable Boolean editURLs;
  private final Properties properties = new Properties();

  /**
   * A mediator to edit groups.
   *
   * @param db the database
   */
  public GroupMediator(Database db) {
    this.db = db;
  }

  /**
   * A mediator to create a group.
   *
   * @param db          the database
   * @param projectname the parent project, null for a top project
   * @param shortname   the name of the group within its project
   * @param description the description
   * @param host        the host of the group's folder, null for the website's
   * @param member      the member who becomes manager of the group, null for none
   */
  public GroupMediator(Database db, @Nullable String projectname, String shortname, String description,
      @Nullable String host, @Nullable Member member) {
    this.db = db;
    this.projectname = projectname;
    this.shortname = shortname;
    this.description = description;
    this.hostname = host;
    this.member = member;
  }

  /** @param project whether to create a project */
  public void setProject(boolean project) { this.project = project; }
  /** @param description the description */
  public void setDescription(@Nullable String description) { this.description = description; }
  /** @param title the title */
  public void setTitle(@Nullable String title) { this.title = title; }
  /** @param owner the owner (a person or organization) */
  public void setOwner(@Nullable String owner) { this.owner = owner; }
  /** @param visibility "public", or the name of the group whose members see it */
  public void setVisibility(@Nullable String visibility) { this.visibility = visibility; }
  /** @param template the project whose template the group uses */
  public void setTemplate(@Nullable String template) { this.template = template; }
  /** @param detailstype the member details form */
  public void setDetailstype(@Nullable String detailstype) { this.detailstype = detailstype; }
  /** @param relatedurl a URL related to the group */
  public void setRelatedurl(@Nullable String relatedurl) { this.relatedurl = relatedurl; }
  /** @param message the message sent to new members */
  public void setMessage(@Nullable String message) { this.message = message; }
  /** @param access "member" or "public" */
  public void setAccess(@Nullable String access) { this.access = access; }
  /** @param commenting "public", "reviewer" or "contributor" */
  public void setCommenting(@Nullable String commenting) { this.commenting = commenting; }
  /** @param moderation "none", "reviewer" or "all" */
  public void setModeration(@Nullable String moderation) { this.moderation = moderation; }
  /** @param registration "normal", "confirm" or "moderated" */
  public void setRegistration(@Nullable String registration) { this.registration = registration; }
  /** @param defaultrole "reviewer" or "contributor" */
  public void setDefaultrole(@Nullable String defaultrole) { this.defaultrole = defaultrole; }
  /** @param defaultnotify "immediate", "daily", "weekly", "essential" or "none" */
  public void setDefaultnotify(@Nullable String defaultnotify) { this.defaultnotify = defaultnotify; }
  /** @param common whether new members of the project are always added */
  public void setCommon(boolean common) { this.common = common; }
  /** @param common whether new members of the project are always added */
  public void setCommon(@Nullable Boolean common) { this.common = common; }
  /** @param editURLs whether contributors may edit URLs */
  public void setEditURLs(boolean editURLs) { this.editURLs = editURLs; }
  /** @param editURLs whether contributors may edit URLs */
  public void setEditURLs(@Nullable Boolean editURLs) { this.editURLs = editURLs; }

  /**
   * @param name  a property name
   * @param value its value, null to remove it
   */
  public void setProperty(String name, @Nullable String value) {
    if (value == null) this.properties.remove(name);
    else this.properties.setProperty(name, value);
  }

  /**
   * Creates the group with its settings, its default folder and, if a member was given, its
   * first (manager) membership.
   *
   * @param admin          whether the author is an administrator
   * @param projectManager whether the author manages the parent project
   * @return the group created
   * @throws FoundationException if a setting is invalid, the name is taken or the author may not
   * @throws DatabaseException   if the database fails
   */
  public Group create(boolean admin, boolean projectManager) throws FoundationException, DatabaseException {
    String sn = this.shortname;
    // The short name may not hold a hyphen even though a valid group name can: the hyphen is the
    // project separator, so "docs-old" under "acme" would read as a group "old" of a sub-project
    // "acme-docs".
    if (sn == null || sn.isEmpty() || sn.indexOf('-') >= 0 || !GroupRule.isValidGroupName(sn)) {
      throw new FoundationException("Illegal character in group name: use lower case letters, digits and underscores.");
    }
    if (this.projectname != null && !GroupRule.isValidGroupName(this.projectname)) {
      throw new FoundationException("Illegal character in project name.");
    }
    // The full name joins the project path and the short name, e.g. "acme" and "docs" give
    // "acme-docs". Each part can be valid alone while the joined name is too long (40 + 1 + 30 =
    // 71 characters), hence the second length check.
    String name = this.projectname == null ? sn : this.projectname + "-" + sn;
    if (name.length() > GroupRule.MAX_NAME_LENGTH) {
      throw new FoundationException("The group name must not be more than " + GroupRule.MAX_NAME_LENGTH + " characters.");
    }
    // Only a project may be created at the top level; any plain group needs a parent project.
    if (!this.project && this.projectname == null) throw new FoundationException("A group must belong to a project.");
    if (this.projectname == null) {
      if (!admin) throw new FoundationException("Only administrators can create top projects.");
      // Reserved names are checked only for top projects, since a name that contains a hyphen can
      // never equal one of them.
      if (GroupRule.isAdminGroup(name) || GroupRule.isPublicGroup(name) || GroupRule.MEMBERS_PROJECT.equals(name)
          || GroupRule.ARCHIVE_PREFIX.equals(name)) {
        throw new FoundationException("The name " + name + " is reserved.");
      }
    } else {
      Group parent = DatabaseQuery.getGroupByName(this.db, this.projectname);
      if (parent == null) throw new FoundationException("Parent project missing: " + this.projectname);
      if (!GroupRule.isProject(parent)) throw new FoundationException("Parent " + this.projectname + " is a group, not a project.");
      if (GroupRule.isArchived(parent)) throw new FoundationException("Parent project " + this.projectname + " is archived.");
      if (!admin && !projectManager) throw new FoundationException("Only managers of project " + this.projectname + " can create groups in it.");
    }
    // This runs after the parent checks, so a missing or archived parent is reported before a name
    // clash.
    if (DatabaseQuery.getGroupByName(this.db, name) != null) {
      throw new FoundationException("Group name already in use: " + name);
    }
    Host host = null;
    if (this.hostname != null) {
      // The host is looked up by its resolved alias, but the error shows the name as it was given.
      host = DatabaseQuery.getHostByName(this.db, HostRule.resolveAlias(this.db, this.hostname));
      if (host == null) throw new FoundationException("Unknown host: " + this.hostname);
    }
    // Every check runs before the first insert, so a refused creation leaves nothing behind in the
    // database or on disk.
    checkSettings();
    if (this.template != null) checkTemplate(this.template);
    checkLimit();

    // Owner directory: the given template, else the project's own name, else the parent's
    // template. For "acme-docs" with no template and a parent "acme" that has no owner directory,
    // this gives "acme".
    Group parentTemplate = this.projectname == null ? null : DatabaseQuery.getGroupByName(this.db, this.projectname);
    String owner = this.template != null ? this.template
        : this.project ? name : parentTemplate == null ? null : GroupRule.getTemplate(parentTemplate);
    Group group = GroupRule.newGroup(this.db, name, this.description, owner, this.project);
    // newGroup makes a project its own owner directory whatever owner it is given, so a project
    // template must be set after the insert.
    if (this.project && this.template != null) group.setOwnerDirectory(this.template);
    // By default only the group's own members see it; a visibility setting replaces this in apply.
    group.setControlGroupName(name);
    // apply must run before saving, because it is what copies the related URL and the message into
    // the properties.
    apply(group);
    if (!this.properties.isEmpty()) saveProperties(group, this.properties);
    GroupURIRule.createDefaultGroupURI(this.db, group, host);
    // the group folder on disk, with the archive folder that batch archiving files into
    new java.io.File(URIRule.getRealPath(GroupRule.getFolderPath(name) + "/archive")).mkdirs();
    // The membership is added last because it needs the inserted group.
    if (this.member != null) GroupRule.addMembership(this.db, group, this.member, MemberRule.MANAGER_FLAGS);
    return group;
  }

  /**
   * Changes the settings of a group.
   *
   * @param group          the group
   * @param admin          whether the author is an administrator
   * @param projectManager whether the author manages the template project
   * @param editProperties whether the group properties are replaced by those set here
   * @return whether a setting (other than the properties) changed
   * @throws FoundationException if a setting is invalid
   * @throws DatabaseException   if the database fails
   */
  public boolean edit(Group group, boolean admin, boolean projectManager, boolean editProperties)
      throws FoundationException, DatabaseException {
    // Settings are checked before anything is changed, so an invalid value leaves the group as it
    // was.
    checkSettings();
    // Rights are checked only when the template actually changes; sending the current template
    // again needs none.
    if (this.template != null && !this.template.equals(group.getOwnerDirectory())) {
      if (!admin && !projectManager) throw new FoundationException("Only administrators and project managers can change the template.");
      checkTemplate(this.template);
    }
    // The snapshot leaves out the properties, so a change to the related URL or the message alone
    // returns false.
    String before = state(group);
    if (this.description != null) group.setDescription(this.description);
    if (this.template != null) group.setOwnerDirectory(this.template);
    apply(group);
    // With editProperties the stored properties are replaced by exactly those collected here, and
    // any property not set here is dropped.
    if (editProperties) {
      saveProperties(group, this.properties);
    } else if (this.relatedurl != null || this.message != null) {
      Properties current;
      try {
        current = GroupProperties.getOverwritten(this.db, group);
      } catch (java.io.IOException ex) {
        throw new FoundationException("Unable to read the group properties: " + ex.getMessage(), ex);
      }
      for (String key : new String[] {RELATED_URL_PROPERTY, MESSAGE_PROPERTY}) {
        String value = this.properties.getProperty(key);
        if (value != null) current.setProperty(key, value);
        else if (key.equals(RELATED_URL_PROPERTY) ? this.relatedurl != null : this.message != null) current.remove(key);
      }
      saveProperties(group, current);
    }
    return !before.equals(state(group));
  }

  private static void saveProperties(Group group, Properties properties) throws FoundationException {
    try {
      GroupProperties.setOverwritten(group, properties);
    } catch (java.io.IOException ex) {
      throw new FoundationException("Unable to save the group properties: " + ex.getMessage(), ex);
    }
  }

  /**
   * The fields that edit may change, joined with '|'; a null field shows as "null".
   */
  private static String state(Group group) {
    return group.getDescription() + '|' + group.getTitle() + '|' + group.getOwner() + '|' + group.getOwnerDirectory()
        + '|' + group.getDetailsForm() + '|' + group.getFlags() + '|' + group.getControlGroupName();
  }

  /**
   * Refuses a project or group past the number that the licence allows (setting "projects" or
   * "groups"; "unlimited" is no limit, any other value that is not a number allows none).
   */
  private void checkLimit() throws FoundationException, DatabaseException {
    // The setting "projects" limits projects and "groups" limits the other groups.
    String key = this.project ? "projects" : "groups";
    String max = GlobalSettings.getString(key, "unlimited");
    if ("unlimited".equals(max)) return;
    try {
      // With "projects" set to 5, a fifth project is allowed while 4 exist and refused once there
      // are 5. Spaces around the number are ignored, and 0 or a negative number refuses all.
      if (DatabaseQuery.getNumberGroups(this.db, this.project) < Long.parseLong(max.trim())) return;
    } catch (NumberFormatException ex) {
      // not a number: no more
    }
    throw new FoundationException("No more " + key + " can be created: the licence allows " + max + ".");
  }

  private void checkSettings() throws FoundationException {
    // A null setting means unchanged and is not checked.
    check("access", this.access, ACCESS);
    check("commenting", this.commenting, COMMENTING);
    check("moderation", this.moderation, MODERATION);
    check("registration", this.registration, REGISTRATION);
    check("defaultrole", this.defaultrole, ROLES);
    if (this.defaultnotify != null && Notification.forType(this.defaultnotify) == null) {
      throw new FoundationException("Invalid defaultnotify: " + this.defaultnotify);
    }
    // The visibility must be a valid group name, but this does not check that such a group exists.
    if (this.visibility != null && !GroupRule.isPublicGroup(this.visibility) && !GroupRule.isValidGroupName(this.visibility)) {
      throw new FoundationException("Invalid visibility: " + this.visibility);
    }
    // An empty related URL is allowed, since it removes the property; any other value must parse
    // as a URL.
    if (this.relatedurl != null && !this.relatedurl.isEmpty()) {
      try {
        new java.net.URL(this.relatedurl);
      } catch (java.net.MalformedURLException ex) {
        throw new FoundationException("Invalid relatedurl: " + this.relatedurl);
      }
    }
  }

  private void checkTemplate(String template) throws FoundationException, DatabaseException {
    Group t = DatabaseQuery.getGroupByName(this.db, template);
    if (t == null || !GroupRule.isProject(t)) throw new FoundationException("Invalid template: " + template + " is not a project.");
  }

  private static void check(String name, @Nullable String value, Set<String> allowed) throws FoundationException {
    if (value != null && !allowed.contains(value)) {
      // Set.of has no fixed iteration order, so the allowed values in the message may come in any
      // order.
      throw new FoundationException("Invalid " + name + ": " + value + " (allowed: " + String.join(", ", allowed) + ")");
    }
  }

  /**
   * Applies the settings that were set to the group.
   */
  private void apply(Group group) {
    if (this.title != null) group.setTitle(this.title);
    if (this.owner != null) group.setOwner(this.owner);
    // An empty details type clears the form.
    if (this.detailstype != null) group.setDetailsForm(this.detailstype.isEmpty() ? null : this.detailstype);
    if (this.visibility != null) group.setControlGroupName(this.visibility);
    String flags = group.getFlags();
    if (this.access != null) flags = set(flags, 'a', "public".equals(this.access));
    if (this.commenting != null) flags = commentingFlags(flags, this.commenting);
    if (this.moderation != null) {
      // Each setting with two flags sets at most one of them: "none" here (and "normal" below)
      // clears both.
      flags = set(set(flags, 'm', "all".equals(this.moderation)), 'v', "reviewer".equals(this.moderation));
    }
    if (this.registration != null) {
      flags = set(set(flags, 'c', "confirm".equals(this.registration)), 'r', "moderated".equals(this.registration));
    }
    if (this.defaultrole != null) flags = set(flags, 't', "contributor".equals(this.defaultrole));
    if (this.defaultnotify != null) {
      // This cannot be null: checkSettings has already refused an unknown type, both in create and
      // in edit.
      Notification n = Objects.requireNonNull(Notification.forType(this.defaultnotify));
      for (Notification x : Notification.values()) {
        // Only the chosen type's flag is kept and every other is cleared. A type with no flag
        // ('\0') is stored as the absence of all of them.
        if (x.flag() != '\0') flags = set(flags, x.flag(), x == n);
      }
    }
    if (this.common != null) flags = set(flags, 'g', this.common);
    if (this.editURLs != null) flags = set(flags, 'u', this.editURLs);
    group.setFlags(flags);
    // An empty related URL or message removes the property. Calling apply again gives the same
    // properties.
    if (this.relatedurl != null) setProperty(RELATED_URL_PROPERTY, this.relatedurl.isEmpty() ? null : this.relatedurl);
    if (this.message != null) setProperty(MESSAGE_PROPERTY, this.message.isEmpty() ? null : this.message);
  }

  /**
   * @param flags      group flags
   * @param commenting "public", "reviewer" or "contributor"
   * @return the flags with the commenting setting
   */
  static @Nullable String commentingFlags(@Nullable String flags, String commenting) {
    // "reviewer", or any other value, clears both 'h' and 'k'. Personal groups also use this to
    // set their commenting.
    return set(set(flags, 'h', "public".equals(commenting)), 'k', "contributor".equals(commenting));
  }

  private static @Nullable String set(@Nullable String flags, char flag, boolean on) {
    return on ? Flags.add(flags, flag) : Flags.remove(flags, flag);
  }
}
