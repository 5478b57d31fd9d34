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
 * A content (text or binary) of an {@link XLink}.
 */
@PersistenceCapable(table = "CONTENT", detachable = "true")
public class Content implements DBObject {

  private static final long serialVersionUID = 1L;

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "ContentID")
  private @Nullable Long id;

  @Persistent
  @Column(name = "XLinkID")
  private @Nullable XLink xlink;

  @Persistent
  @Column(name = "Type")
  private @Nullable String type;

  @Persistent
  @Column(name = "Data", jdbcType = "CLOB")
  private @Nullable String data;

  /**
   * Text is kept in data as a CLOB and bytes here as a BLOB; the two are set independently and
   * both may be null.
   */
  @Persistent
  @Column(name = "BinaryData", jdbcType = "BLOB")
  private @Nullable byte[] binaryData;

  /**
   * Creates a new transient Content, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static Content create(Database db) throws CreateFailedException {
    // Only checks the database is open; the object stays transient until insert is called.
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new Content();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public Content insert(Database db) throws InsertFailedException {
    // Keep and use the returned object; the javadoc describes it as the persistent one.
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
   * @return the xlink
   */
  public @Nullable XLink getXlink() {
    return this.xlink;
  }

  /**
   * @param xlink the xlink
   */
  public void setXlink(@Nullable XLink xlink) {
    this.xlink = xlink;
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
   * @return the data
   */
  public @Nullable String getData() {
    return this.data;
  }

  /**
   * @param data the data
   */
  public void setData(@Nullable String data) {
    this.data = data;
  }

  /**
   * @return the binaryData
   */
  public @Nullable byte[] getBinaryData() {
    // Returns the stored array itself, not a copy, so changing its bytes changes this object.
    return this.binaryData;
  }

  /**
   * @param binaryData the binaryData
   */
  public void setBinaryData(@Nullable byte[] binaryData) {
    // Stores the caller's array without copying it; later changes by the caller show up here.
    this.binaryData = binaryData;
  }


  @Override
  public String toString() {
    // Prints only the id, "null" before insert, never the text or binary content.
    return "Content[" + this.id + "]";
  }
}
