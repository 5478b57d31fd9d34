package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.InsertFailedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import org.jspecify.annotations.Nullable;

/**
 * A group (project or group of members).
 */
@PersistenceCapable(table = "GROUPS", detachable = "true")
public class Group implements DBObject {

  private static final long serialVersionUID = 1L;

  /**
   * The database assigns the id on insert, and it stays null until then.
   */
  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "GroupID")
  private @Nullable Long id;

  @Persistent
  @Column(name = "Name")
  private @Nullable String name;

  @Persistent
  @Column(name = "Title")
  private @Nullable String title;

  @Persistent
  @Column(name = "Description", jdbcType = "CLOB")
  private @Nullable String description;

  @Persistent
  @Column(name = "Owner")
  private @Nullable String owner;

  @Persistent
  @Column(name = "OwnerDirectory")
  private @Nullable String ownerDirectory;

  @Persistent
  @Column(name = "DetailsForm", jdbcType = "CLOB")
  private @Nullable String detailsForm;

  /**
   * The flags are single characters, each tested by hasFlag.
   */
  @Persistent
  @Column(name = "Flags")
  private @Nullable String flags;

  @Persistent
  @Column(name = "ControlGroupName")
  private @Nullable String controlGroupName;

  @Persistent
  @Column(name = "Created")
  private @Nullable Date created;

  /**
   * These links own the relation through their group field. The add methods therefore set that
   * field as well as adding to the set.
   */
  @Persistent(mappedBy = "group")
  private Set<MemberForGroup> membersForGroup = new HashSet<>();

  @Persistent(mappedBy = "group")
  private Set<GroupForGroup> memberGroups = new HashSet<>();

  @Persistent(mappedBy = "group")
  private Set<GroupURIForGroup> groupURIForGroups = new HashSet<>();

  /**
   * Creates a new transient Group, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static Group create(Database db) throws CreateFailedException {
    // This fails early on a closed database. The new object is not stored until insert is called.
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new Group();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public Group insert(Database db) throws InsertFailedException {
    // Callers should keep the returned persistent object.
    return Persistence.insert(db, this);
  }

  /**
   * Deletes this object from the database.
   *
   * @param db the open database
   * @throws DeleteFailedException if it cannot be deleted
   */
  public void delete(Database db) throws DeleteFailedException {
    Persistence.delete(db, this);
  }

  /**
   * @return the database identifier, null until inserted
   */
  @Override
  public @Nullable Long getId() {
    return this.id;
  }

  /**
   * @return the name
   */
  public @Nullable String getName() {
    return this.name;
  }

  /**
   * @param name the name
   */
  public void setName(@Nullable String name) {
    this.name = name;
  }

  /**
   * @return the title
   */
  public @Nullable String getTitle() {
    return this.title;
  }

  /**
   * @param title the title
   */
  public void setTitle(@Nullable String title) {
    this.title = title;
  }

  /**
   * @return the description
   */
  public @Nullable String getDescription() {
    return this.description;
  }

  /**
   * @param description the description
   */
  public void setDescription(@Nullable String description) {
    this.description = description;
  }

  /**
   * @return the owner
   */
  public @Nullable String getOwner() {
    return this.owner;
  }

  /**
   * @param owner the owner
   */
  public void setOwner(@Nullable String owner) {
    this.owner = owner;
  }

  /**
   * @return the ownerDirectory
   */
  public @Nullable String getOwnerDirectory() {
    return this.ownerDirectory;
  }

  /**
   * @param ownerDirectory the ownerDirectory
   */
  public void setOwnerDirectory(@Nullable String ownerDirectory) {
    this.ownerDirectory = ownerDirectory;
  }

  /**
   * @return the detailsForm
   */
  public @Nullable String getDetailsForm() {
    return this.detailsForm;
  }

  /**
   * @param detailsForm the detailsForm
   */
  public void setDetailsForm(@Nullable String detailsForm) {
    this.detailsForm = detailsForm;
  }

  /**
   * @return the flags
   */
  public @Nullable String getFlags() {
    return this.flags;
  }

  /**
   * @param flags the flags
   */
  public void setFlags(@Nullable String flags) {
    this.flags = flags;
  }

  /**
   * @return the controlGroupName
   */
  public @Nullable String getControlGroupName() {
    return this.controlGroupName;
  }

  /**
   * @param controlGroupName the controlGroupName
   */
  public void setControlGroupName(@Nullable String controlGroupName) {
    this.controlGroupName = controlGroupName;
  }

  /**
   * @return the created
   */
  public @Nullable Date getCreated() {
    return this.created;
  }

  /**
   * @param created the created
   */
  public void setCreated(@Nullable Date created) {
    this.created = created;
  }

  /**
   * @return an iterator over the membersForGroup
   */
  public Iterator<MemberForGroup> getMembersForGroup() {
    // The iterator runs over a copy. Its remove does not change the set, and the group may be
    // changed while iterating.
    return new ArrayList<>(this.membersForGroup).iterator();
  }

  /**
   * @return a copy of the membersForGroup
   */
  public Collection<MemberForGroup> getMembersForGroupCol() {
    return new ArrayList<>(this.membersForGroup);
  }

  /**
   * @param o the object to add to the membersForGroup
   */
  public void addMembersForGroup(MemberForGroup o) {
    // The link's group field is set first so both sides of the relation agree.
    o.setGroup(this);
    this.membersForGroup.add(o);
  }

  /**
   * @param o the object to remove from the membersForGroup
   */
  public void removeMembersForGroup(MemberForGroup o) {
    // This only drops the link from the set. The link keeps its group field and is not deleted,
    // unlike in removeGroupURIs.
    this.membersForGroup.remove(o);
  }

  /**
   * @return a copy of the memberGroups
   */
  public Collection<GroupForGroup> getMemberGroups() {
    return new ArrayList<>(this.memberGroups);
  }

  /**
   * @param o the object to add to the memberGroups
   */
  public void addMemberGroups(GroupForGroup o) {
    o.setGroup(this);
    this.memberGroups.add(o);
  }

  /**
   * @param o the object to remove from the memberGroups
   */
  public void removeMemberGroups(GroupForGroup o) {
    this.memberGroups.remove(o);
  }

  /**
   * @return an iterator over the groupURIForGroups
   */
  public Iterator<GroupURIForGroup> getGroupURIForGroups() {
    return new ArrayList<>(this.groupURIForGroups).iterator();
  }

  /**
   * @return a copy of the groupURIForGroups
   */
  public Collection<GroupURIForGroup> getGroupURIForGroupsCol() {
    return new ArrayList<>(this.groupURIForGroups);
  }

  /**
   * @param o the object to add to the groupURIForGroups
   */
  public void addGroupURIForGroups(GroupURIForGroup o) {
    o.setGroup(this);
    this.groupURIForGroups.add(o);
  }

  /**
   * @param o the object to remove from the groupURIForGroups
   */
  public void removeGroupURIForGroups(GroupURIForGroup o) {
    this.groupURIForGroups.remove(o);
  }

  /**
   * @param flag a flag character
   * @return {@code true} if the flags of this group hold the character
   */
  public boolean hasFlag(char flag) {
    // Null flags hold no flag. With flags "ab", hasFlag('b') is true and hasFlag('c') is false.
    return this.flags != null && this.flags.indexOf(flag) >= 0;
  }

  /**
   * Adds a subgroup link to this group.
   *
   * @param gfg the link, whose group becomes this group
   */
  public void addGroupForGroup(GroupForGroup gfg) {
    // This is the same as addMemberGroups, so the link's group is set to this group.
    addMemberGroups(gfg);
  }

  /**
   * Removes a subgroup link from this group.
   *
   * @param gfg the link
   */
  public void removeGroupForGroup(GroupForGroup gfg) {
    removeMemberGroups(gfg);
  }


  /**
   * @return a copy of the folders of this group
   */
  public Collection<GroupURI> getGroupURIsCol() {
    Collection<GroupURI> guris = new ArrayList<>();
    for (GroupURIForGroup gfg : this.groupURIForGroups) {
      // Links without a folder are skipped.
      if (gfg.getGroupURI() != null) guris.add(gfg.getGroupURI());
    }
    return guris;
  }

  /**
   * Removes a folder from this group, deleting the link.
   *
   * @param guri the folder
   */
  public void removeGroupURIs(GroupURI guri) {
    // The loop runs over a copy because it removes from the set.
    for (GroupURIForGroup gfg : new ArrayList<>(this.groupURIForGroups)) {
      // A folder matches by identity or by equal id, so another instance of the same stored folder
      // also matches. A folder not yet inserted matches only itself.
      if (gfg.getGroupURI() == guri || (gfg.getGroupURI() != null && guri.getId() != null && guri.getId().equals(gfg.getGroupURI().getId()))) {
        this.groupURIForGroups.remove(gfg);
        // The link row itself is deleted, not only dropped from the set.
        Persistence.deleteQuietly(gfg);
      }
    }
  }

  @Override
  public String toString() {
    // This shows only the id, which is null before insert.
    return "Group[" + this.id + "]";
  }
}
