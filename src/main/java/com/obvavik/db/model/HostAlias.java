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
 * Another name of a {@link Host}.
 */
@PersistenceCapable(table = "HOST_ALIAS", detachable = "true")
public class HostAlias implements DBObject {

  /**
   * Detachable objects may be serialized after leaving the persistence manager, so this value must
   * stay fixed while the field layout stays compatible.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The database assigns this on insert, so it stays null on a transient object.
   */
  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "HostAliasID")
  private @Nullable Long id;

  @Persistent
  @Column(name = "Name")
  private @Nullable String name;

  @Persistent
  @Column(name = "HostID")
  private @Nullable Host host;

  /**
   * Creates a new transient HostAlias, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static HostAlias create(Database db) throws CreateFailedException {
    // This only guards against a closed database. The returned object is not persistent until
    // insert is called.
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new HostAlias();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public HostAlias insert(Database db) throws InsertFailedException {
    // Use the returned object afterwards, since JDO may hand back a different instance than this
    // one.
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
   * @return the host
   */
  public @Nullable Host getHost() {
    return this.host;
  }

  /**
   * @param host the host
   */
  public void setHost(@Nullable Host host) {
    this.host = host;
  }


  @Override
  public String toString() {
    // This reads only the id, so it prints "HostAlias[null]" before insert.
    return "HostAlias[" + this.id + "]";
  }
}
