package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.InsertFailedException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import org.jspecify.annotations.Nullable;

/**
 * The values a member gave to the details form of a group (one value a line).
 */
@PersistenceCapable(table = "MEMBER_GROUP_DETAILS", detachable = "true")
public class MemberGroupDetails implements DBObject {

  private static final long serialVersionUID = 1L;

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "MemberGroupDetailsID")
  private @Nullable Long id;

  @Persistent
  @Column(name = "MemberID")
  private @Nullable Member member;

  @Persistent
  @Column(name = "GroupID")
  private @Nullable Group group;

  /**
   * A CLOB holds forms with any number of lines.
   */
  @Persistent
  @Column(name = "Details", jdbcType = "CLOB")
  private @Nullable String details;

  /**
   * Creates a new transient MemberGroupDetails, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static MemberGroupDetails create(Database db) throws CreateFailedException {
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new MemberGroupDetails();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public MemberGroupDetails insert(Database db) throws InsertFailedException {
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
   * @return the details
   */
  public @Nullable String getDetails() {
    return this.details;
  }

  /**
   * @param details the details
   */
  public void setDetails(@Nullable String details) {
    this.details = details;
  }

  /**
   * @return the values, one per field of the form
   */
  public List<String> getFields() {
    // Limit -1 keeps trailing empty values, so "a\n\nb\n" gives [a, "", b, ""]. Null or empty
    // details give an empty list, so a single empty field reads back as none. The list returned
    // cannot grow.
    return this.details == null || this.details.isEmpty() ? List.of() : Arrays.asList(this.details.split("\\n", -1));
  }

  /**
   * @param fields the values, one per field of the form, null for an empty one
   */
  public void setFields(List<String> fields) {
    // Null values are stored as empty strings, so [a, null, b] becomes "a\n\nb". A value
    // containing a newline reads back as several fields.
    this.details = fields.stream().map(f -> f == null ? "" : f).collect(Collectors.joining("\n"));
  }

  @Override
  public String toString() {
    // This prints only the id, which is null before insert.
    return "MemberGroupDetails[" + this.id + "]";
  }
}
