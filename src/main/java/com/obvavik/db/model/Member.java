package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.Predicate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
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
 * A member (user account).
 */
@PersistenceCapable(table = "MEMBER", detachable = "true")
public class Member implements DBObject {

  private static final long serialVersionUID = 1L;

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "MemberID")
  private @Nullable Long id;

  @Persistent
  @Column(name = "Username")
  private @Nullable String username;

  @Persistent
  @Column(name = "Email")
  private @Nullable String email;

  @Persistent
  @Column(name = "FirstName")
  private @Nullable String firstName;

  @Persistent
  @Column(name = "Surname")
  private @Nullable String surname;

  @Persistent
  @Column(name = "Password")
  private @Nullable String password;

  @Persistent
  @Column(name = "SubmitPref")
  private @Nullable String submitPref;

  @Persistent
  @Column(name = "Flags")
  private @Nullable String flags;

  @Persistent
  @Column(name = "Created")
  private @Nullable Date created;

  @Persistent
  @Column(name = "Activated")
  private @Nullable Date activated;

  @Persistent
  @Column(name = "LastPasswordChange")
  private @Nullable Date lastPasswordChange;

  /**
   * The field is primitive, so an unset count reads as 0 and cannot be null.
   */
  @Persistent
  @Column(name = "BounceReceived")
  private int bounceReceived;

  /**
   * MemberForGroup.member owns this relation, so the set is filled from that field.
   */
  @Persistent(mappedBy = "member")
  private Set<MemberForGroup> groupsForMember = new HashSet<>();

  /**
   * Creates a new transient Member, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static Member create(Database db) throws CreateFailedException {
    // The object returned is transient and must still be inserted.
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new Member();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public Member insert(Database db) throws InsertFailedException {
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
   * @return the username
   */
  public @Nullable String getUsername() {
    return this.username;
  }

  /**
   * @param username the username
   */
  public void setUsername(@Nullable String username) {
    this.username = username;
  }

  /**
   * @return the email
   */
  public @Nullable String getEmail() {
    return this.email;
  }

  /**
   * @param email the email
   */
  public void setEmail(@Nullable String email) {
    this.email = email;
  }

  /**
   * @return the firstName
   */
  public @Nullable String getFirstName() {
    return this.firstName;
  }

  /**
   * @param firstName the firstName
   */
  public void setFirstName(@Nullable String firstName) {
    this.firstName = firstName;
  }

  /**
   * @return the surname
   */
  public @Nullable String getSurname() {
    return this.surname;
  }

  /**
   * @param surname the surname
   */
  public void setSurname(@Nullable String surname) {
    this.surname = surname;
  }

  /**
   * @return the password
   */
  public @Nullable String getPassword() {
    return this.password;
  }

  /**
   * @param password the password
   */
  public void setPassword(@Nullable String password) {
    this.password = password;
  }

  /**
   * @return the submitPref
   */
  public @Nullable String getSubmitPref() {
    return this.submitPref;
  }

  /**
   * @param submitPref the submitPref
   */
  public void setSubmitPref(@Nullable String submitPref) {
    this.submitPref = submitPref;
  }

  /**
   * @return the flags
   */
  public @Nullable String getFlags() {
    return this.flags;
  }

  /**
   * @param flags the flags
   */
  public void setFlags(@Nullable String flags) {
    this.flags = flags;
  }

  /**
   * @return the created
   */
  public @Nullable Date getCreated() {
    // This returns the stored Date itself, so changing it changes this member.
    return this.created;
  }

  /**
   * @param created the created
   */
  public void setCreated(@Nullable Date created) {
    this.created = created;
  }

  /**
   * @return the activated
   */
  public @Nullable Date getActivated() {
    return this.activated;
  }

  /**
   * @param activated the activated
   */
  public void setActivated(@Nullable Date activated) {
    this.activated = activated;
  }

  /**
   * @return the lastPasswordChange
   */
  public @Nullable Date getLastPasswordChange() {
    return this.lastPasswordChange;
  }

  /**
   * @param lastPasswordChange the lastPasswordChange
   */
  public void setLastPasswordChange(@Nullable Date lastPasswordChange) {
    this.lastPasswordChange = lastPasswordChange;
  }

  /**
   * @return the bounceReceived
   */
  public int getBounceReceived() {
    return this.bounceReceived;
  }

  /**
   * @param bounceReceived the bounceReceived
   */
  public void setBounceReceived(int bounceReceived) {
    this.bounceReceived = bounceReceived;
  }

  /**
   * @return an iterator over the groupsForMember
   */
  public Iterator<MemberForGroup> getGroupsForMember() {
    // This iterates a copy, so use addGroupsForMember and removeGroupsForMember to change the set.
    return new ArrayList<>(this.groupsForMember).iterator();
  }

  /**
   * @return a copy of the groupsForMember
   */
  public Collection<MemberForGroup> getGroupsForMemberCol() {
    return new ArrayList<>(this.groupsForMember);
  }

  /**
   * @param o the object to add to the groupsForMember
   */
  public void addGroupsForMember(MemberForGroup o) {
    // The owning side is set first, because the stored relation follows MemberForGroup.member.
    o.setMember(this);
    this.groupsForMember.add(o);
  }

  /**
   * @param o the object to remove from the groupsForMember
   */
  public void removeGroupsForMember(MemberForGroup o) {
    // This only drops o from this set, and o keeps its member.
    this.groupsForMember.remove(o);
  }

  /**
   * @param pref a preference character
   * @return {@code true} if the submit preferences hold the character
   */
  public boolean hasSubmitPref(char pref) {
    // Null preferences hold nothing. With "ab", hasSubmitPref('b') is true and hasSubmitPref('c')
    // is false.
    return this.submitPref != null && this.submitPref.indexOf(pref) >= 0;
  }

  /**
   * @param predicate a filter (and ordering) on the memberships, or null for all
   * @return the memberships of this member that match
   */
  public Collection<MemberForGroup> getGroupsForMemberCol(@Nullable Predicate predicate) {
    // A null predicate returns every membership from memory without a query.
    if (predicate == null) return getGroupsForMemberCol();
    // The query binds this member as :owner, and the predicate decides filter and order.
    return predicate.select(this, MemberForGroup.class, "this.member == :owner");
  }

  @Override
  public String toString() {
    return "Member[" + this.id + "]";
  }
}
