package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.InsertFailedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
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
 * A link: comment, task, edit, version, workflow, publication or cross-reference, from a member to locators.
 */
@PersistenceCapable(table = "XLINK", detachable = "true")
public class XLink implements DBObject {

  /**
   * Instances are detachable and serializable, and changing this value makes earlier serialized
   * instances fail to deserialize.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Assigned by the database on insert. It is null on a transient object, which toString shows as
   * "XLink[null]".
   */
  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "XLinkID")
  private @Nullable Long id;

  @Persistent
  @Column(name = "Type")
  private @Nullable String type;

  @Persistent
  @Column(name = "ContentRole")
  private @Nullable String contentRole;

  @Persistent
  @Column(name = "ContentTitle", jdbcType = "CLOB")
  private @Nullable String contentTitle;

  @Persistent
  @Column(name = "Status")
  private @Nullable String status;

  @Persistent
  @Column(name = "Priority")
  private @Nullable String priority;

  @Persistent
  @Column(name = "Labels", jdbcType = "CLOB")
  private @Nullable String labels;

  @Persistent
  @Column(name = "Properties", jdbcType = "CLOB")
  private @Nullable String properties;

  @Persistent
  @Column(name = "Date")
  private @Nullable Date date;

  @Persistent
  @Column(name = "ModifiedDate")
  private @Nullable Date modifiedDate;

  @Persistent
  @Column(name = "StatusChangedDate")
  private @Nullable Date statusChangedDate;

  @Persistent
  @Column(name = "DueDate")
  private @Nullable Date dueDate;

  @Persistent
  @Column(name = "AssignedDate")
  private @Nullable Date assignedDate;

  @Persistent
  @Column(name = "Accepted")
  private @Nullable Boolean accepted;

  @Persistent
  @Column(name = "AuthorOnly")
  private @Nullable Boolean authorOnly;

  @Persistent
  @Column(name = "ModeratorOnly")
  private @Nullable Boolean moderatorOnly;

  @Persistent
  @Column(name = "AuthorName")
  private @Nullable String authorName;

  @Persistent
  @Column(name = "AuthorEmail")
  private @Nullable String authorEmail;

  /**
   * Each Member reference has its own column and may be null independently of the others.
   */
  @Persistent
  @Column(name = "MemberID")
  private @Nullable Member member;

  @Persistent
  @Column(name = "ModifiedByID")
  private @Nullable Member modifiedBy;

  @Persistent
  @Column(name = "StatusChangedByID")
  private @Nullable Member statusChangedBy;

  @Persistent
  @Column(name = "AssignedToID")
  private @Nullable Member assignedTo;

  /**
   * A reference to another row of this same table, stored in ThreadEndXLinkID.
   */
  @Persistent
  @Column(name = "ThreadEndXLinkID")
  private @Nullable XLink threadEnd;

  /**
   * With mappedBy, the xLink field on XLinkForAttachedXLink is the stored side of this relation,
   * and this set only mirrors it. Adding to the set alone would not store the link.
   */
  @Persistent(mappedBy = "xLink")
  private Set<XLinkForAttachedXLink> attached = new HashSet<>();

  @Persistent
  @Column(name = "URIID")
  private @Nullable URI uri;

  /**
   * Mapped by the field named xlink, in lower case, on Content. A rename on either side must keep
   * the two names matching.
   */
  @Persistent(mappedBy = "xlink")
  private Set<Content> contents = new HashSet<>();

  /**
   * As with attached, LocatorForXLink's xLink field stores this relation.
   */
  @Persistent(mappedBy = "xLink")
  private Set<LocatorForXLink> locatorsForXLink = new HashSet<>();

  /**
   * Rows in the join table pair this link, as ReplyToID, with each reply, as ReplyID. This set
   * owns those rows.
   */
  @Persistent(table = "XLINK_FOR_XLINK")
  @Join(column = "ReplyToID")
  @Element(column = "ReplyID")
  private Set<XLink> replies = new HashSet<>();

  /**
   * Rows in the XLINK_FOR_GROUP join table pair XLinkID with GroupID. With no mappedBy, this set
   * owns the rows, so addGroups and removeGroups alone change them.
   */
  @Persistent(table = "XLINK_FOR_GROUP")
  @Join(column = "XLinkID")
  @Element(column = "GroupID")
  private Set<Group> groups = new HashSet<>();

  /**
   * Creates a new transient XLink, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static XLink create(Database db) throws CreateFailedException {
    // Only checks that the database is open. The object stays transient until insert.
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new XLink();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public XLink insert(Database db) throws InsertFailedException {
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
   * @return the contentRole
   */
  public @Nullable String getContentRole() {
    return this.contentRole;
  }

  /**
   * @param contentRole the contentRole
   */
  public void setContentRole(@Nullable String contentRole) {
    this.contentRole = contentRole;
  }

  /**
   * @return the contentTitle
   */
  public @Nullable String getContentTitle() {
    return this.contentTitle;
  }

  /**
   * @param contentTitle the contentTitle
   */
  public void setContentTitle(@Nullable String contentTitle) {
    this.contentTitle = contentTitle;
  }

  /**
   * @return the status
   */
  public @Nullable String getStatus() {
    return this.status;
  }

  /**
   * @param status the status
   */
  public void setStatus(@Nullable String status) {
    this.status = status;
  }

  /**
   * @return the priority
   */
  public @Nullable String getPriority() {
    return this.priority;
  }

  /**
   * @param priority the priority
   */
  public void setPriority(@Nullable String priority) {
    this.priority = priority;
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
   * @return the properties
   */
  public @Nullable String getProperties() {
    return this.properties;
  }

  /**
   * @param properties the properties
   */
  public void setProperties(@Nullable String properties) {
    this.properties = properties;
  }

  /**
   * @return the date
   */
  public @Nullable Date getDate() {
    return this.date;
  }

  /**
   * @param date the date
   */
  public void setDate(@Nullable Date date) {
    this.date = date;
  }

  /**
   * @return the modifiedDate
   */
  public @Nullable Date getModifiedDate() {
    return this.modifiedDate;
  }

  /**
   * @param modifiedDate the modifiedDate
   */
  public void setModifiedDate(@Nullable Date modifiedDate) {
    this.modifiedDate = modifiedDate;
  }

  /**
   * @return the statusChangedDate
   */
  public @Nullable Date getStatusChangedDate() {
    return this.statusChangedDate;
  }

  /**
   * @param statusChangedDate the statusChangedDate
   */
  public void setStatusChangedDate(@Nullable Date statusChangedDate) {
    this.statusChangedDate = statusChangedDate;
  }

  /**
   * @return the dueDate
   */
  public @Nullable Date getDueDate() {
    return this.dueDate;
  }

  /**
   * @param dueDate the dueDate
   */
  public void setDueDate(@Nullable Date dueDate) {
    this.dueDate = dueDate;
  }

  /**
   * @return the assignedDate
   */
  public @Nullable Date getAssignedDate() {
    return this.assignedDate;
  }

  /**
   * @param assignedDate the assignedDate
   */
  public void setAssignedDate(@Nullable Date assignedDate) {
    this.assignedDate = assignedDate;
  }

  /**
   * @return the accepted
   */
  public @Nullable Boolean getAccepted() {
    return this.accepted;
  }

  /**
   * @return {@code true} if accepted is set
   */
  public boolean isAccepted() {
    // A null value counts as false, while getAccepted still tells null apart from false.
    // isAuthorOnly and isModeratorOnly follow the same rule.
    return Boolean.TRUE.equals(this.accepted);
  }

  /**
   * @param accepted the accepted
   */
  public void setAccepted(@Nullable Boolean accepted) {
    this.accepted = accepted;
  }

  /**
   * @return the authorOnly
   */
  public @Nullable Boolean getAuthorOnly() {
    return this.authorOnly;
  }

  /**
   * @return {@code true} if authorOnly is set
   */
  public boolean isAuthorOnly() {
    return Boolean.TRUE.equals(this.authorOnly);
  }

  /**
   * @param authorOnly the authorOnly
   */
  public void setAuthorOnly(@Nullable Boolean authorOnly) {
    this.authorOnly = authorOnly;
  }

  /**
   * @return the moderatorOnly
   */
  public @Nullable Boolean getModeratorOnly() {
    return this.moderatorOnly;
  }

  /**
   * @return {@code true} if moderatorOnly is set
   */
  public boolean isModeratorOnly() {
    return Boolean.TRUE.equals(this.moderatorOnly);
  }

  /**
   * @param moderatorOnly the moderatorOnly
   */
  public void setModeratorOnly(@Nullable Boolean moderatorOnly) {
    this.moderatorOnly = moderatorOnly;
  }

  /**
   * @return the authorName
   */
  public @Nullable String getAuthorName() {
    return this.authorName;
  }

  /**
   * @param authorName the authorName
   */
  public void setAuthorName(@Nullable String authorName) {
    this.authorName = authorName;
  }

  /**
   * @return the authorEmail
   */
  public @Nullable String getAuthorEmail() {
    return this.authorEmail;
  }

  /**
   * @param authorEmail the authorEmail
   */
  public void setAuthorEmail(@Nullable String authorEmail) {
    this.authorEmail = authorEmail;
  }

  /**
   * @return the member
   */
  public @Nullable Member getMember() {
    return this.member;
  }

  /**
   * @param member the member
   */
  public void setMember(@Nullable Member member) {
    this.member = member;
  }

  /**
   * @return the modifiedBy
   */
  public @Nullable Member getModifiedBy() {
    return this.modifiedBy;
  }

  /**
   * @param modifiedBy the modifiedBy
   */
  public void setModifiedBy(@Nullable Member modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  /**
   * @return the statusChangedBy
   */
  public @Nullable Member getStatusChangedBy() {
    return this.statusChangedBy;
  }

  /**
   * @param statusChangedBy the statusChangedBy
   */
  public void setStatusChangedBy(@Nullable Member statusChangedBy) {
    this.statusChangedBy = statusChangedBy;
  }

  /**
   * @return the assignedTo
   */
  public @Nullable Member getAssignedTo() {
    return this.assignedTo;
  }

  /**
   * @param assignedTo the assignedTo
   */
  public void setAssignedTo(@Nullable Member assignedTo) {
    this.assignedTo = assignedTo;
  }

  /**
   * @return the threadEnd
   */
  public @Nullable XLink getThreadEnd() {
    return this.threadEnd;
  }

  /**
   * @param threadEnd the threadEnd
   */
  public void setThreadEnd(@Nullable XLink threadEnd) {
    this.threadEnd = threadEnd;
  }

  /**
   * @return a copy of the attached links
   */
  public Collection<XLinkForAttachedXLink> getAttached() {
    // Returns the same kind of copy as getAttachedCol, and changes to the list do not reach the
    // set.
    return new ArrayList<>(this.attached);
  }

  /**
   * @return a copy of the attached
   */
  public Collection<XLinkForAttachedXLink> getAttachedCol() {
    return new ArrayList<>(this.attached);
  }

  /**
   * @param o the object to add to the attached
   */
  public void addAttached(XLinkForAttachedXLink o) {
    // Sets the owning side before adding, because the set alone does not store the relation.
    o.setXLink(this);
    this.attached.add(o);
  }

  /**
   * @param o the object to remove from the attached
   */
  public void removeAttached(XLinkForAttachedXLink o) {
    this.attached.remove(o);
  }

  /**
   * @return the uri
   */
  public @Nullable URI getUri() {
    return this.uri;
  }

  /**
   * @param uri the uri
   */
  public void setUri(@Nullable URI uri) {
    this.uri = uri;
  }

  /**
   * @return an iterator over the contents
   */
  public Iterator<Content> getContents() {
    return new ArrayList<>(this.contents).iterator();
  }

  /**
   * @return a copy of the contents
   */
  public Collection<Content> getContentsCol() {
    return new ArrayList<>(this.contents);
  }

  /**
   * @param o the object to add to the contents
   */
  public void addContents(Content o) {
    // Sets the owning side through setXlink, since Content's field is the stored one.
    o.setXlink(this);
    this.contents.add(o);
  }

  /**
   * @param o the object to remove from the contents
   */
  public void removeContents(Content o) {
    this.contents.remove(o);
  }

  /**
   * @return an iterator over the locatorsForXLink
   */
  public Iterator<LocatorForXLink> getLocatorsForXLink() {
    return new ArrayList<>(this.locatorsForXLink).iterator();
  }

  /**
   * @return a copy of the locatorsForXLink
   */
  public Collection<LocatorForXLink> getLocatorsForXLinkCol() {
    return new ArrayList<>(this.locatorsForXLink);
  }

  /**
   * @param o the object to add to the locatorsForXLink
   */
  public void addLocatorsForXLink(LocatorForXLink o) {
    // Sets the owning side before adding, because the set alone does not store the relation.
    o.setXLink(this);
    this.locatorsForXLink.add(o);
  }

  /**
   * @param o the object to remove from the locatorsForXLink
   */
  public void removeLocatorsForXLink(LocatorForXLink o) {
    this.locatorsForXLink.remove(o);
  }

  /**
   * @return an iterator over the replies
   */
  public Iterator<XLink> getReplies() {
    // Iterates a copy, so removal through the iterator leaves the replies unchanged.
    return new ArrayList<>(this.replies).iterator();
  }

  /**
   * @return a copy of the replies
   */
  public Collection<XLink> getRepliesCol() {
    return new ArrayList<>(this.replies);
  }

  /**
   * @param o the object to add to the replies
   */
  public void addReplies(XLink o) {
    // Only this side changes, and the reply gets no reference back to this link.
    this.replies.add(o);
  }

  /**
   * @param o the object to remove from the replies
   */
  public void removeReplies(XLink o) {
    this.replies.remove(o);
  }

  /**
   * @return an iterator over the groups
   */
  public Iterator<Group> getGroups() {
    return new ArrayList<>(this.groups).iterator();
  }

  /**
   * @return a copy of the groups
   */
  public Collection<Group> getGroupsCol() {
    return new ArrayList<>(this.groups);
  }

  /**
   * @param o the object to add to the groups
   */
  public void addGroups(Group o) {
    this.groups.add(o);
  }

  /**
   * @param o the object to remove from the groups
   */
  public void removeGroups(Group o) {
    this.groups.remove(o);
  }


  @Override
  public String toString() {
    return "XLink[" + this.id + "]";
  }
}
