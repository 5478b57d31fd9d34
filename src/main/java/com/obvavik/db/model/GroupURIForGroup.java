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
 * Links a {@link GroupURI} (folder) to a {@link Group}, saying whether the group may edit its URIs.
 */
@PersistenceCapable(table = "GROUPURI_FOR_GROUP", detachable = "true")
public class GroupURIForGroup implements DBObject {

  private static final long serialVersionUID = 1L;

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "GroupURIForGroupID")
  private @Nullable Long id;

  /**
   * The folder side is set by GroupURI.addGroupURIForGroups.
   */
  @Persistent
  @Column(name = "GroupURIID")
  private @Nullable GroupURI groupURI;

  /**
   * The group side is set by Group.addGroupURIForGroups.
   */
  @Persistent
  @Column(name = "GroupID")
  private @Nullable Group group;

  /**
   * Null is read as no edit right by isEditURIs.
   */
  @Persistent
  @Column(name = "EditURIs")
  private @Nullable Boolean editURIs;

  /**
   * Creates a new transient GroupURIForGroup, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static GroupURIForGroup create(Database db) throws CreateFailedException {
    // This fails early on a closed database. The object is not stored until insert is called.
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new GroupURIForGroup();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public GroupURIForGroup insert(Database db) throws InsertFailedException {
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
   * @return the groupURI
   */
  public @Nullable GroupURI getGroupURI() {
    return this.groupURI;
  }

  /**
   * @param groupURI the groupURI
   */
  public void setGroupURI(@Nullable GroupURI groupURI) {
    this.groupURI = groupURI;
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
   * @return the editURIs
   */
  public @Nullable Boolean getEditURIs() {
    return this.editURIs;
  }

  /**
   * @return {@code true} if editURIs is set
   */
  public boolean isEditURIs() {
    // Only TRUE grants the right. Null and FALSE both give false.
    return Boolean.TRUE.equals(this.editURIs);
  }

  /**
   * @param editURIs the editURIs
   */
  public void setEditURIs(@Nullable Boolean editURIs) {
    this.editURIs = editURIs;
  }


  @Override
  public String toString() {
    // This shows only the id, which is null before insert.
    return "GroupURIForGroup[" + this.id + "]";
  }
}
