package com.obvavik.db.oauth;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.model.Member;
import java.util.Date;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import org.jspecify.annotations.Nullable;

/**
 * An OAuth client application.
 */
@PersistenceCapable(table = "OAUTH_CLIENT", detachable = "true")
public class Client implements java.io.Serializable {

  /**
   * Changing this value makes previously serialized instances fail to deserialize.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Null until inserted. OAuthQuery sorts clients by this id, ascending.
   */
  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "ClientID")
  private @Nullable Long id;

  @Persistent
  @Column(name = "Identifier")
  private @Nullable String identifier;

  @Persistent
  @Column(name = "Name")
  private @Nullable String name;

  /**
   * Kept exactly as set; nothing in this class transforms or checks the value.
   */
  @Persistent
  @Column(name = "Secret")
  private @Nullable String secret;

  /**
   * The owning member. OAuthQuery.listClientsByMemberID selects clients through this reference's
   * id.
   */
  @Persistent
  @Column(name = "MemberID")
  private @Nullable Member member;

  /**
   * create leaves this null, and in this class only setCreated assigns it.
   */
  @Persistent
  @Column(name = "Created")
  private @Nullable Date created;

  /**
   * Creates a new transient Client, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static Client create(Database db) throws CreateFailedException {
    // Refuses to hand out an object while the database is closed, although the new object holds no
    // link to it.
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new Client();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public Client insert(Database db) throws InsertFailedException {
    return com.obvavik.db.model.Persistence.insert(db, this);
  }

  /**
   * Deletes this object from the database.
   *
   * @param db the open database
   * @throws DeleteFailedException if it cannot be deleted
   */
  public void delete(Database db) throws DeleteFailedException {
    com.obvavik.db.model.Persistence.delete(db, this);
  }

  /**
   * @return the database identifier, null until inserted
   */
  public @Nullable Long getId() {
    return this.id;
  }

  /**
   * @return the identifier
   */
  public @Nullable String getIdentifier() {
    return this.identifier;
  }

  /**
   * @param identifier the identifier
   */
  public void setIdentifier(@Nullable String identifier) {
    this.identifier = identifier;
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
   * @return the secret
   */
  public @Nullable String getSecret() {
    return this.secret;
  }

  /**
   * @param secret the secret
   */
  public void setSecret(@Nullable String secret) {
    this.secret = secret;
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


  @Override
  public String toString() {
    // Prints only the id, so the name and secret never reach logs through toString.
    return "Client[" + this.id + "]";
  }
}
