package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.util.ObjectProperties;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import org.jspecify.annotations.Nullable;

/**
 * A second factor of a member (for example a TOTP secret), with its parameters.
 */
@PersistenceCapable(table = "AUTHENTICATOR", detachable = "true")
public class Authenticator implements DBObject {

  private static final long serialVersionUID = 1L;

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "AuthenticatorID")
  private @Nullable Long id;

  @Persistent
  @Column(name = "MemberID")
  private @Nullable Member member;

  @Persistent
  @Column(name = "Type")
  private @Nullable String type;

  @Persistent
  @Column(name = "Name")
  private @Nullable String name;

  @Persistent
  @Column(name = "PublicId")
  private @Nullable String publicId;

  /**
   * A new authenticator starts unverified, as false is the default of a boolean field.
   */
  @Persistent
  @Column(name = "Verified")
  private boolean verified;

  @Persistent
  @Column(name = "Created")
  private @Nullable Date created;

  /**
   * Holds the string form written by ObjectProperties; change it through putParameter so the
   * format stays readable by getParameter.
   */
  @Persistent
  @Column(name = "Parameters", jdbcType = "CLOB")
  private @Nullable String parameters;

  @Persistent
  @Column(name = "Data", jdbcType = "CLOB")
  private @Nullable String data;

  /**
   * Creates a new transient Authenticator, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static Authenticator create(Database db) throws CreateFailedException {
    // Only checks the database is open; the object stays transient until insert is called.
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new Authenticator();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public Authenticator insert(Database db) throws InsertFailedException {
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
   * @return the publicId
   */
  public @Nullable String getPublicId() {
    return this.publicId;
  }

  /**
   * @param publicId the publicId
   */
  public void setPublicId(@Nullable String publicId) {
    this.publicId = publicId;
  }

  /**
   * @return the verified
   */
  public boolean isVerified() {
    return this.verified;
  }

  /**
   * @param verified the verified
   */
  public void setVerified(boolean verified) {
    this.verified = verified;
  }

  /**
   * @return the created
   */
  public @Nullable Date getCreated() {
    return this.created;
  }

  /**
   * @param created the created
   */
  public void setCreated(@Nullable Date created) {
    this.created = created;
  }

  /**
   * @return the parameters
   */
  public @Nullable String getParameters() {
    return this.parameters;
  }

  /**
   * @param parameters the parameters
   */
  public void setParameters(@Nullable String parameters) {
    this.parameters = parameters;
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
   * Creates a new authenticator with a new random public identifier.
   */
  public Authenticator() {
    // Every instance made through this constructor gets a random UUID as publicId and the current
    // time as created.
    this.publicId = UUID.randomUUID().toString();
    this.created = new java.util.Date();
  }

  /**
   * @param name  the parameter name
   * @return the value of the parameter, or null
   */
  public @Nullable String getParameter(String name) {
    List<String> values = ObjectProperties.toMap(this.parameters).get(name);
    // A name may hold several values; only the first is returned, and null for a missing name or
    // an empty list.
    return values == null || values.isEmpty() ? null : values.getFirst();
  }

  /**
   * @param name  the parameter name
   * @param value the value
   */
  public void putParameter(String name, String value) {
    // Copied into a LinkedHashMap so it can be changed whatever toMap returns, and names keep
    // their order.
    Map<String, List<String>> map = new LinkedHashMap<>(ObjectProperties.toMap(this.parameters));
    // Replaces every earlier value of that name with this single value.
    map.put(name, List.of(value));
    this.parameters = ObjectProperties.toString(map);
  }

  @Override
  public String toString() {
    // Only the id is printed, "null" before insert, so parameters and data never appear in text
    // built from toString.
    return "Authenticator[" + this.id + "]";
  }
}
