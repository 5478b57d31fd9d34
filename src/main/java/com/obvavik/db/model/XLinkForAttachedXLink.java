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
 * Attaches an XLink (for example a version) to another XLink.
 */
@PersistenceCapable(table = "XLINK_FOR_ATTACHED_XLINK", detachable = "true")
public class XLinkForAttachedXLink implements DBObject {

  /**
   * Changing this value makes previously serialized instances fail to deserialize.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The database's identity column assigns this on insert. It stays null on transient objects, so
   * toString prints "null" for them.
   */
  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "XLinkForAttachedXLinkID")
  private @Nullable Long id;

  /**
   * Stored as a reference to another XLink through the XLinkID column. Either end may be left null
   * by the setters.
   */
  @Persistent
  @Column(name = "XLinkID")
  private @Nullable XLink xLink;

  @Persistent
  @Column(name = "AttachedXLinkID")
  private @Nullable XLink attachedXLink;

  /**
   * Creates a new transient XLinkForAttachedXLink, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static XLinkForAttachedXLink create(Database db) throws CreateFailedException {
    // Refuses to hand out an object while the database is closed, although the new object itself
    // holds no link to it.
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new XLinkForAttachedXLink();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public XLinkForAttachedXLink insert(Database db) throws InsertFailedException {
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
   * @return the xLink
   */
  public @Nullable XLink getXLink() {
    return this.xLink;
  }

  /**
   * @param xLink the xLink
   */
  public void setXLink(@Nullable XLink xLink) {
    this.xLink = xLink;
  }

  /**
   * @return the attachedXLink
   */
  public @Nullable XLink getAttachedXLink() {
    return this.attachedXLink;
  }

  /**
   * @param attachedXLink the attachedXLink
   */
  public void setAttachedXLink(@Nullable XLink attachedXLink) {
    this.attachedXLink = attachedXLink;
  }


  @Override
  public String toString() {
    return "XLinkForAttachedXLink[" + this.id + "]";
  }
}
