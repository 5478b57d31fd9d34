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
 * The end of an {@link XLink} at a {@link Locator}, with its role.
 */
@PersistenceCapable(table = "LOCATOR_FOR_XLINK", detachable = "true")
public class LocatorForXLink implements DBObject {

  /**
   * Detachable objects may be serialized, so this value must stay fixed while the layout stays
   * compatible.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The database assigns this on insert, and it is null before then.
   */
  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "LocatorForXLinkID")
  private @Nullable Long id;

  /**
   * This is the owning side of Locator.xLinksForLocator. Set it through
   * Locator.addXLinksForLocator to keep both sides in step.
   */
  @Persistent
  @Column(name = "LocatorID")
  private @Nullable Locator locator;

  @Persistent
  @Column(name = "XLinkID")
  private @Nullable XLink xLink;

  @Persistent
  @Column(name = "Role")
  private @Nullable String role;

  @Persistent
  @Column(name = "Label")
  private @Nullable String label;

  @Persistent
  @Column(name = "Title")
  private @Nullable String title;

  /**
   * Creates a new transient LocatorForXLink, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static LocatorForXLink create(Database db) throws CreateFailedException {
    // The object returned is transient and must still be inserted.
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new LocatorForXLink();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public LocatorForXLink insert(Database db) throws InsertFailedException {
    // Callers must use the returned instance, which may differ from this one.
    return Persistence.insert(db, this);
  }

  /**
   * Deletes this object from the database.
   *
   * @param db the open database
   * @throws DeleteFailedException if it cannot be deleted
   */
  public void delete(Database db) throws DeleteFailedException {
    // Only a persistent object can be deleted; a transient one raises DeleteFailedException.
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
   * @return the locator
   */
  public @Nullable Locator getLocator() {
    return this.locator;
  }

  /**
   * @param locator the locator
   */
  public void setLocator(@Nullable Locator locator) {
    this.locator = locator;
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
   * @return the role
   */
  public @Nullable String getRole() {
    return this.role;
  }

  /**
   * @param role the role
   */
  public void setRole(@Nullable String role) {
    this.role = role;
  }

  /**
   * @return the label
   */
  public @Nullable String getLabel() {
    return this.label;
  }

  /**
   * @param label the label
   */
  public void setLabel(@Nullable String label) {
    this.label = label;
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


  @Override
  public String toString() {
    // This prints only the id, which is null before insert.
    return "LocatorForXLink[" + this.id + "]";
  }
}
