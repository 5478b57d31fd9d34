package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.InsertFailedException;
import java.util.ArrayList;
import java.util.Collection;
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
 * A host name that URIs and group URIs belong to; external hosts are outside sites.
 */
@PersistenceCapable(table = "HOST", detachable = "true")
public class Host implements DBObject {

  private static final long serialVersionUID = 1L;

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "HostID")
  private @Nullable Long id;

  @Persistent
  @Column(name = "Name")
  private @Nullable String name;

  /**
   * Null is read as not external by isExternal, and so also by GroupURI.isExternal.
   */
  @Persistent
  @Column(name = "External")
  private @Nullable Boolean external;

  @Persistent
  @Column(name = "VirtualHost")
  private @Nullable Boolean virtual;

  /**
   * As JDO dependent elements, the aliases are deleted with the host and when removed from this
   * set.
   */
  @Persistent(mappedBy = "host", dependentElement = "true")
  private Set<HostAlias> hostAliases = new HashSet<>();

  /**
   * Creates a new transient Host, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static Host create(Database db) throws CreateFailedException {
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new Host();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public Host insert(Database db) throws InsertFailedException {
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
   * @return the external
   */
  public @Nullable Boolean getExternal() {
    return this.external;
  }

  /**
   * @return {@code true} if external is set
   */
  public boolean isExternal() {
    // Null counts as false.
    return Boolean.TRUE.equals(this.external);
  }

  /**
   * @param external the external
   */
  public void setExternal(@Nullable Boolean external) {
    this.external = external;
  }

  /**
   * @return the virtual
   */
  public @Nullable Boolean getVirtual() {
    return this.virtual;
  }

  /**
   * @return {@code true} if virtual is set
   */
  public boolean isVirtual() {
    // Null counts as false.
    return Boolean.TRUE.equals(this.virtual);
  }

  /**
   * @param virtual the virtual
   */
  public void setVirtual(@Nullable Boolean virtual) {
    this.virtual = virtual;
  }

  /**
   * @return an iterator over the hostAliases
   */
  public Iterator<HostAlias> getHostAliases() {
    // The iterator runs over a copy. Its remove does not drop an alias from the host.
    return new ArrayList<>(this.hostAliases).iterator();
  }

  /**
   * @return a copy of the hostAliases
   */
  public Collection<HostAlias> getHostAliasesCol() {
    return new ArrayList<>(this.hostAliases);
  }

  /**
   * @param o the object to add to the hostAliases
   */
  public void addHostAliases(HostAlias o) {
    // The back reference is set first because the alias's host field owns the relation.
    o.setHost(this);
    this.hostAliases.add(o);
  }

  /**
   * @param o the object to remove from the hostAliases
   */
  public void removeHostAliases(HostAlias o) {
    // Because the aliases are dependent, removing one from the set deletes it when the change is
    // persisted.
    this.hostAliases.remove(o);
  }


  @Override
  public String toString() {
    // This shows only the id, which is null before insert.
    return "Host[" + this.id + "]";
  }
}
