package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.InsertFailedException;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import org.jspecify.annotations.Nullable;

/**
 * Makes a group (the member group) a subgroup of another group.
 */
@PersistenceCapable(table = "GROUP_FOR_GROUP", detachable = "true")
public class GroupForGroup implements DBObject {

  private static final long serialVersionUID = 1L;

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "GroupForGroupID")
  private @Nullable Long id;

  /**
   * This is the containing group. Group.addMemberGroups sets it.
   */
  @Persistent
  @Column(name = "GroupID")
  private @Nullable Group group;

  /**
   * This is the group made a subgroup of group.
   */
  @Persistent
  @Column(name = "MemberGroupID")
  private @Nullable Group memberGroup;

  /**
   * Null is read as not listed by isListed.
   */
  @Persistent
  @Column(name = "Listed")
  private @Nullable Boolean listed;

  @Persistent
  @Column(name = "Notification")
  private @Nullable String notification;

  /**
   * The role flags are kept as a plain string and are not parsed here.
   */
  @Persistent
  @Column(name = "RoleFlags")
  private @Nullable String roleFlags;

  /**
   * Creates a new transient GroupForGroup, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static GroupForGroup create(Database db) throws CreateFailedException {
    // This fails early on a closed database. The object is not stored until insert is called.
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new GroupForGroup();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public GroupForGroup insert(Database db) throws InsertFailedException {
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
   * @return the group
   */
  public @Nullable Group getGroup() {
    return this.group;
  }

  /**
   * @param group the group
   */
  public void setGroup(@Nullable Group group) {
    this.group = group;
  }

  /**
   * @return the memberGroup
   */
  public @Nullable Group getMemberGroup() {
    return this.memberGroup;
  }

  /**
   * @param memberGroup the memberGroup
   */
  public void setMemberGroup(@Nullable Group memberGroup) {
    this.memberGroup = memberGroup;
  }

  /**
   * @return the listed
   */
  public @Nullable Boolean getListed() {
    return this.listed;
  }

  /**
   * @return {@code true} if listed is set
   */
  public boolean isListed() {
    // Null counts as false.
    return Boolean.TRUE.equals(this.listed);
  }

  /**
   * @param listed the listed
   */
  public void setListed(@Nullable Boolean listed) {
    this.listed = listed;
  }

  /**
   * @return the notification
   */
  public @Nullable String getNotification() {
    return this.notification;
  }

  /**
   * @param notification the notification
   */
  public void setNotification(@Nullable String notification) {
    this.notification = notification;
  }

  /**
   * @return the roleFlags
   */
  public @Nullable String getRoleFlags() {
    return this.roleFlags;
  }

  /**
   * @param roleFlags the roleFlags
   */
  public void setRoleFlags(@Nullable String roleFlags) {
    this.roleFlags = roleFlags;
  }


  @Override
  public String toString() {
    // This shows only the id, which is null before insert.
    return "GroupForGroup[" + this.id + "]";
  }
}
