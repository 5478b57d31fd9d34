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
 * The membership of a {@link Member} in a {@link Group}.
 */
@PersistenceCapable(table = "MEMBER_FOR_GROUP", detachable = "true")
public class MemberForGroup implements DBObject {

  private static final long serialVersionUID = 1L;

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "MemberForGroupID")
  private @Nullable Long id;

  /**
   * This is the owning side of Member.groupsForMember.
   */
  @Persistent
  @Column(name = "MemberID")
  private @Nullable Member member;

  @Persistent
  @Column(name = "GroupID")
  private @Nullable Group group;

  /**
   * Boolean rather than boolean lets the column be null, and isListed reads null as false.
   */
  @Persistent
  @Column(name = "Listed")
  private @Nullable Boolean listed;

  @Persistent
  @Column(name = "Editor")
  private @Nullable Boolean editor;

  @Persistent
  @Column(name = "EditorFlags")
  private @Nullable String editorFlags;

  @Persistent
  @Column(name = "Notification")
  private @Nullable String notification;

  /**
   * A transient Moderator set here becomes persistent with this membership by JDO reachability.
   */
  @Persistent
  @Column(name = "ModeratorID")
  private @Nullable Moderator moderator;

  @Persistent
  @Column(name = "MemberGroupDetailsID")
  private @Nullable MemberGroupDetails memberGroupDetails;

  /**
   * Creates a new transient MemberForGroup, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static MemberForGroup create(Database db) throws CreateFailedException {
    // The object returned is transient and must still be inserted.
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new MemberForGroup();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public MemberForGroup insert(Database db) throws InsertFailedException {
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
   * @return the member
   */
  public @Nullable Member getMember() {
    return this.member;
  }

  /**
   * @param member the member
   */
  public void setMember(@Nullable Member member) {
    // Setting this alone does not add the membership to the member's set in memory, whereas
    // Member.addGroupsForMember does both.
    this.member = member;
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
   * @return the listed
   */
  public @Nullable Boolean getListed() {
    return this.listed;
  }

  /**
   * @return {@code true} if listed is set
   */
  public boolean isListed() {
    // This is false for both null and FALSE.
    return Boolean.TRUE.equals(this.listed);
  }

  /**
   * @param listed the listed
   */
  public void setListed(@Nullable Boolean listed) {
    this.listed = listed;
  }

  /**
   * @return the editor
   */
  public @Nullable Boolean getEditor() {
    return this.editor;
  }

  /**
   * @return {@code true} if editor is set
   */
  public boolean isEditor() {
    // This is false for both null and FALSE.
    return Boolean.TRUE.equals(this.editor);
  }

  /**
   * @param editor the editor
   */
  public void setEditor(@Nullable Boolean editor) {
    this.editor = editor;
  }

  /**
   * @return the editorFlags
   */
  public @Nullable String getEditorFlags() {
    return this.editorFlags;
  }

  /**
   * @param editorFlags the editorFlags
   */
  public void setEditorFlags(@Nullable String editorFlags) {
    this.editorFlags = editorFlags;
  }

  /**
   * @return the notification
   */
  public @Nullable String getNotification() {
    return this.notification;
  }

  /**
   * @param notification the notification
   */
  public void setNotification(@Nullable String notification) {
    this.notification = notification;
  }

  /**
   * @return the moderator
   */
  public @Nullable Moderator getModerator() {
    return this.moderator;
  }

  /**
   * @param moderator the moderator
   */
  public void setModerator(@Nullable Moderator moderator) {
    this.moderator = moderator;
  }

  /**
   * @return the memberGroupDetails
   */
  public @Nullable MemberGroupDetails getMemberGroupDetails() {
    return this.memberGroupDetails;
  }

  /**
   * @param memberGroupDetails the memberGroupDetails
   */
  public void setMemberGroupDetails(@Nullable MemberGroupDetails memberGroupDetails) {
    this.memberGroupDetails = memberGroupDetails;
  }


  @Override
  public String toString() {
    // This prints only the id, which is null before insert.
    return "MemberForGroup[" + this.id + "]";
  }
}
