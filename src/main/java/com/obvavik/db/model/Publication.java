package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.InsertFailedException;
import java.util.Date;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import org.jspecify.annotations.Nullable;

/**
 * A publication: a root document, its publication XLink and its default group.
 */
@PersistenceCapable(table = "PUBLICATION", detachable = "true")
public class Publication implements java.io.Serializable {

  /**
   * Instances are detachable and serializable, and changing this value makes earlier serialized
   * instances fail to deserialize.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Assigned by the database on insert, so it stays null on a transient object.
   */
  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "PublicationID")
  private @Nullable Long id;

  /**
   * Stored in the PublicationName column. Both getId and getPublicationId return this value, not
   * the row identifier.
   */
  @Persistent
  @Column(name = "PublicationName")
  private @Nullable String publicationId;

  @Persistent
  @Column(name = "Title", jdbcType = "CLOB")
  private @Nullable String title;

  @Persistent
  @Column(name = "Type")
  private @Nullable String type;

  @Persistent
  @Column(name = "HostID")
  private long hostId;

  /**
   * These row references are plain numbers, not object references. A new Publication holds -1 in
   * rootURIId, xLinkId and defaultGroupId until set, while hostId starts at 0.
   */
  @Persistent
  @Column(name = "RootURIID")
  private long rootURIId = -1L;

  @Persistent
  @Column(name = "XLinkID")
  private long xLinkId = -1L;

  @Persistent
  @Column(name = "DefaultGroupID")
  private long defaultGroupId = -1L;

  @Persistent
  @Column(name = "RootModified")
  private @Nullable Date rootModified;

  /**
   * Creates a new transient Publication, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static Publication create(Database db) throws CreateFailedException {
    // Only checks that the database is open. The object stays transient until insert.
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new Publication();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public Publication insert(Database db) throws InsertFailedException {
    return Persistence.insert(db, this);
  }

  /**
   * Deletes this object from the database. It stays readable, with its values, as its callers
   * report the publication deleted.
   *
   * @param db the open database
   * @throws DeleteFailedException if it cannot be deleted
   */
  public void delete(Database db) throws DeleteFailedException {
    if (db.isClosed()) throw new DeleteFailedException("Database is closed");
    javax.jdo.PersistenceManager pm = db.getPersistenceManager();
    try {
      // Loads every persistent field first, so the values are still in the object after it turns
      // transient below.
      pm.retrieve(this);
      // Read before makeTransient, which detaches the object from its persistence manager.
      Long rowId = this.id;
      pm.makeTransient(this);
      // Deleting by query removes the row without deleting this instance, which then keeps its
      // values for callers.
      pm.newQuery(Publication.class, "id == :id").deletePersistentAll(rowId);
    } catch (javax.jdo.JDOException ex) {
      // The message uses toString, which shows the row id.
      throw new DeleteFailedException("Unable to delete " + this + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * @return the database row identifier, null until inserted
   */
  public @Nullable Long getRowId() {
    return this.id;
  }

  /**
   * @return the publication id (as given in the publication configuration)
   */
  public @Nullable String getId() {
    // This is not the row key; use getRowId for that.
    return this.publicationId;
  }

  /**
   * @return the publicationId
   */
  public @Nullable String getPublicationId() {
    return this.publicationId;
  }

  /**
   * @param publicationId the publicationId
   */
  public void setPublicationId(@Nullable String publicationId) {
    this.publicationId = publicationId;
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
   * @return the type
   */
  public @Nullable String getType() {
    return this.type;
  }

  /**
   * @param type the type
   */
  public void setType(@Nullable String type) {
    this.type = type;
  }

  /**
   * @return the hostId
   */
  public long getHostId() {
    return this.hostId;
  }

  /**
   * @param hostId the hostId
   */
  public void setHostId(long hostId) {
    this.hostId = hostId;
  }

  /**
   * @return the rootURIId
   */
  public long getRootURIId() {
    return this.rootURIId;
  }

  /**
   * @param rootURIId the rootURIId
   */
  public void setRootURIId(long rootURIId) {
    this.rootURIId = rootURIId;
  }

  /**
   * @return the xLinkId
   */
  public long getXLinkId() {
    return this.xLinkId;
  }

  /**
   * @param xLinkId the xLinkId
   */
  public void setXLinkId(long xLinkId) {
    this.xLinkId = xLinkId;
  }

  /**
   * @return the defaultGroupId
   */
  public long getDefaultGroupId() {
    return this.defaultGroupId;
  }

  /**
   * @param defaultGroupId the defaultGroupId
   */
  public void setDefaultGroupId(long defaultGroupId) {
    this.defaultGroupId = defaultGroupId;
  }

  /**
   * @return the rootModified
   */
  public @Nullable Date getRootModified() {
    return this.rootModified;
  }

  /**
   * @param rootModified the rootModified
   */
  public void setRootModified(@Nullable Date rootModified) {
    this.rootModified = rootModified;
  }


  @Override
  public String toString() {
    // Shows the row id, so this gives "Publication[null]" before insert.
    return "Publication[" + this.id + "]";
  }
}
