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
 * A folder (scheme, host, port and path prefix) that groups share.
 */
@PersistenceCapable(table = "GROUPURI", detachable = "true")
public class GroupURI implements DBObject {

  private static final long serialVersionUID = 1L;

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "GroupURIID")
  private @Nullable Long id;

  @Persistent
  @Column(name = "Scheme")
  private @Nullable String scheme;

  /**
   * The host is stored as a reference in the HostID column. It may be null.
   */
  @Persistent
  @Column(name = "HostID")
  private @Nullable Host host;

  /**
   * A null port means none was set. No default is applied here.
   */
  @Persistent
  @Column(name = "Port")
  private @Nullable Integer port;

  @Persistent
  @Column(name = "Path")
  private @Nullable String path;

  /**
   * The links own the relation through their groupURI field. The add method therefore sets that
   * field too.
   */
  @Persistent(mappedBy = "groupURI")
  private Set<GroupURIForGroup> groupURIForGroups = new HashSet<>();

  /**
   * Creates a new transient GroupURI, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static GroupURI create(Database db) throws CreateFailedException {
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new GroupURI();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public GroupURI insert(Database db) throws InsertFailedException {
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
   * @return the scheme
   */
  public @Nullable String getScheme() {
    return this.scheme;
  }

  /**
   * @param scheme the scheme
   */
  public void setScheme(@Nullable String scheme) {
    this.scheme = scheme;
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

  /**
   * @return the port
   */
  public @Nullable Integer getPort() {
    return this.port;
  }

  /**
   * @param port the port
   */
  public void setPort(@Nullable Integer port) {
    this.port = port;
  }

  /**
   * @return the path
   */
  public @Nullable String getPath() {
    return this.path;
  }

  /**
   * @param path the path
   */
  public void setPath(@Nullable String path) {
    this.path = path;
  }

  /**
   * @return an iterator over the groupURIForGroups
   */
  public Iterator<GroupURIForGroup> getGroupURIForGroups() {
    // The iterator runs over a copy, so the links may be changed while iterating.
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
    // The back reference is set first so both sides of the relation agree.
    o.setGroupURI(this);
    this.groupURIForGroups.add(o);
  }

  /**
   * @param o the object to remove from the groupURIForGroups
   */
  public void removeGroupURIForGroups(GroupURIForGroup o) {
    // This only drops the link from the set. The link is not deleted and keeps its groupURI.
    this.groupURIForGroups.remove(o);
  }

  /**
   * @return {@code true} if the host of this folder is external
   */
  public boolean isExternal() {
    // A folder without a host is not external, and neither is one whose host has external null.
    return this.host != null && this.host.isExternal();
  }

  /**
   * @return a copy of the groups that share this folder
   */
  public Collection<Group> getGroupsCol() {
    Collection<Group> groups = new ArrayList<>();
    for (GroupURIForGroup gfg : this.groupURIForGroups) {
      // Links without a group are skipped. A group appears once for each link to it.
      if (gfg.getGroup() != null) groups.add(gfg.getGroup());
    }
    return groups;
  }

  @Override
  public String toString() {
    // This shows only the id, which is null before insert.
    return "GroupURI[" + this.id + "]";
  }
}
