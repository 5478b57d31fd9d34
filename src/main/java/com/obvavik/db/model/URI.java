package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.Predicate;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.Element;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.Join;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import org.jspecify.annotations.Nullable;

/**
 * A document, folder or external URL.
 */
@PersistenceCapable(table = "URI", detachable = "true")
public class URI implements DBObject {

  /**
   * Instances are detachable and serializable, and changing this value makes earlier serialized
   * instances fail to deserialize.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Assigned by the database on insert. It is null on a transient object, which toString shows as
   * "URI[null]".
   */
  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "URIID")
  private @Nullable Long id;

  @Persistent
  @Column(name = "Scheme")
  private @Nullable String scheme;

  /**
   * Stored as a reference to a Host row in HostID, unlike Publication, which keeps a plain number.
   */
  @Persistent
  @Column(name = "HostID")
  private @Nullable Host host;

  @Persistent
  @Column(name = "Port")
  private @Nullable Integer port;

  @Persistent
  @Column(name = "Path", jdbcType = "CLOB")
  private @Nullable String path;

  @Persistent
  @Column(name = "DocID")
  private @Nullable String docID;

  @Persistent
  @Column(name = "Type")
  private @Nullable String type;

  @Persistent
  @Column(name = "DocumentType")
  private @Nullable String documentType;

  @Persistent
  @Column(name = "Size")
  private @Nullable Long size;

  @Persistent
  @Column(name = "DateCreated")
  private @Nullable Date dateCreated;

  @Persistent
  @Column(name = "LastModified")
  private @Nullable Date lastModified;

  @Persistent
  @Column(name = "DateArchived")
  private @Nullable Date dateArchived;

  @Persistent
  @Column(name = "Archived")
  private @Nullable Boolean archived;

  @Persistent
  @Column(name = "Folder")
  private @Nullable Boolean folder;

  @Persistent
  @Column(name = "External")
  private @Nullable Boolean external;

  @Persistent
  @Column(name = "Behavior")
  private @Nullable String behavior;

  @Persistent
  @Column(name = "Description", jdbcType = "CLOB")
  private @Nullable String description;

  @Persistent
  @Column(name = "UserTitle", jdbcType = "CLOB")
  private @Nullable String userTitle;

  @Persistent
  @Column(name = "Labels", jdbcType = "CLOB")
  private @Nullable String labels;

  @Persistent
  @Column(name = "XLinkID")
  private @Nullable XLink xLink;

  /**
   * Held through the LOCATOR_FOR_URI join table, which pairs this URIID with each LocatorID.
   * addLocators and removeLocators change only this set and set nothing on the locator.
   */
  @Persistent(table = "LOCATOR_FOR_URI")
  @Join(column = "URIID")
  @Element(column = "LocatorID")
  private Set<Locator> locators = new HashSet<>();

  /**
   * Creates a new transient URI, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static URI create(Database db) throws CreateFailedException {
    // Only checks that the database is open. The object stays transient until insert.
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new URI();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public URI insert(Database db) throws InsertFailedException {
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
   * @return the docID
   */
  public @Nullable String getDocID() {
    return this.docID;
  }

  /**
   * @param docID the docID
   */
  public void setDocID(@Nullable String docID) {
    this.docID = docID;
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
   * @return the documentType
   */
  public @Nullable String getDocumentType() {
    return this.documentType;
  }

  /**
   * @param documentType the documentType
   */
  public void setDocumentType(@Nullable String documentType) {
    this.documentType = documentType;
  }

  /**
   * @return the size
   */
  public @Nullable Long getSize() {
    return this.size;
  }

  /**
   * @param size the size
   */
  public void setSize(@Nullable Long size) {
    this.size = size;
  }

  /**
   * @return the dateCreated
   */
  public @Nullable Date getDateCreated() {
    return this.dateCreated;
  }

  /**
   * @param dateCreated the dateCreated
   */
  public void setDateCreated(@Nullable Date dateCreated) {
    this.dateCreated = dateCreated;
  }

  /**
   * @return the lastModified
   */
  public @Nullable Date getLastModified() {
    return this.lastModified;
  }

  /**
   * @param lastModified the lastModified
   */
  public void setLastModified(@Nullable Date lastModified) {
    this.lastModified = lastModified;
  }

  /**
   * @return the dateArchived
   */
  public @Nullable Date getDateArchived() {
    return this.dateArchived;
  }

  /**
   * @param dateArchived the dateArchived
   */
  public void setDateArchived(@Nullable Date dateArchived) {
    this.dateArchived = dateArchived;
  }

  /**
   * @return the archived
   */
  public @Nullable Boolean getArchived() {
    return this.archived;
  }

  /**
   * @return {@code true} if archived is set
   */
  public boolean isArchived() {
    // A null value counts as false, while getArchived still tells null apart from false. isFolder
    // and isExternal follow the same rule.
    return Boolean.TRUE.equals(this.archived);
  }

  /**
   * @param archived the archived
   */
  public void setArchived(@Nullable Boolean archived) {
    this.archived = archived;
  }

  /**
   * @return the folder
   */
  public @Nullable Boolean getFolder() {
    return this.folder;
  }

  /**
   * @return {@code true} if folder is set
   */
  public boolean isFolder() {
    return Boolean.TRUE.equals(this.folder);
  }

  /**
   * @param folder the folder
   */
  public void setFolder(@Nullable Boolean folder) {
    this.folder = folder;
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
    return Boolean.TRUE.equals(this.external);
  }

  /**
   * @param external the external
   */
  public void setExternal(@Nullable Boolean external) {
    this.external = external;
  }

  /**
   * @return the behavior
   */
  public @Nullable String getBehavior() {
    return this.behavior;
  }

  /**
   * @param behavior the behavior
   */
  public void setBehavior(@Nullable String behavior) {
    // The behavior "psml-references-" sets documentType to "references", and "psml--" sets it to
    // null. Any other behavior, including "psml-" itself, leaves documentType as it was. A later
    // setDocumentType call overrides the derived value.
    this.behavior = behavior;
    // the behavior of a PSML document is "psml-{type}-", "psml--" for the default type
    if (behavior != null && behavior.startsWith("psml-") && behavior.endsWith("-") && behavior.length() > 5)
      this.documentType = behavior.length() > 6 ? behavior.substring(5, behavior.length() - 1) : null;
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
   * @return the userTitle
   */
  public @Nullable String getUserTitle() {
    return this.userTitle;
  }

  /**
   * @param userTitle the userTitle
   */
  public void setUserTitle(@Nullable String userTitle) {
    this.userTitle = userTitle;
  }

  /**
   * @return the labels
   */
  public @Nullable String getLabels() {
    return this.labels;
  }

  /**
   * @param labels the labels
   */
  public void setLabels(@Nullable String labels) {
    this.labels = labels;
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
   * @return an iterator over the locators
   */
  public Iterator<Locator> getLocators() {
    // Iterates a copy, so the set may change during iteration, and removal through the iterator
    // does not touch the set.
    return new ArrayList<>(this.locators).iterator();
  }

  /**
   * @return a copy of the locators
   */
  public Collection<Locator> getLocatorsCol() {
    // Changes to the returned list do not reach the locators.
    return new ArrayList<>(this.locators);
  }

  /**
   * @param o the object to add to the locators
   */
  public void addLocators(Locator o) {
    this.locators.add(o);
  }

  /**
   * @param o the object to remove from the locators
   */
  public void removeLocators(Locator o) {
    this.locators.remove(o);
  }

  /**
   * @return the path, percent-decoded
   */
  public @Nullable String getDecodedPath() {
    if (this.path == null) return null;
    try {
      // Plus signs are escaped first so that URLDecoder keeps them instead of turning them into
      // spaces. For example, "a+b%20c" decodes to "a+b c".
      return URLDecoder.decode(this.path.replace("+", "%2B"), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException ex) {
      // A malformed escape such as "%zz" or a trailing "%" makes decoding fail, and the raw path
      // is returned then.
      return this.path;
    }
  }

  /**
   * @return the user title, or else the last segment of the decoded path
   */
  public @Nullable String getDisplayTitle() {
    // An empty user title counts as absent.
    if (this.userTitle != null && !this.userTitle.isEmpty()) return this.userTitle;
    String p = getDecodedPath();
    if (p == null) return null;
    // One trailing slash is dropped so that a folder gives its own name: "/docs/guide/" gives
    // "guide". The path "/" keeps its slash and so gives "".
    if (p.endsWith("/") && p.length() > 1) p = p.substring(0, p.length() - 1);
    // A path with no slash is returned whole.
    return p.substring(p.lastIndexOf('/') + 1);
  }

  /**
   * @param predicate a filter (and ordering) on the locators, or null for all
   * @return the locators of this URI that match
   */
  public Collection<Locator> getLocatorsCol(@Nullable Predicate predicate) {
    return getLocatorsList(predicate);
  }

  /**
   * @param predicate a filter (and ordering) on the locators, or null for all
   * @return the locators of this URI that match, in the order of the predicate
   */
  public Iterator<Locator> getLocators(@Nullable Predicate predicate) {
    return getLocatorsList(predicate).iterator();
  }

  /**
   * @param predicate a filter (and ordering) on the locators, or null for all
   * @return the locators of this URI that match, in the order of the predicate
   */
  public List<Locator> getLocatorsList(@Nullable Predicate predicate) {
    // With no predicate, all locators come back in the hash set's order, not any sorted order.
    if (predicate == null) return new ArrayList<>(this.locators);
    // The filter refers to the uRI field of Locator and binds this URI as the owner parameter.
    // Renaming that field breaks this query.
    return predicate.select(this, Locator.class, "this.uRI == :owner");
  }

  @Override
  public String toString() {
    return "URI[" + this.id + "]";
  }
}
