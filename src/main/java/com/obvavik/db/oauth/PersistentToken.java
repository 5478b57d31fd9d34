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
 * A token kept in the database (for example a password reset or email change), with its purpose and expiry.
 */
@PersistenceCapable(table = "OAUTH_TOKEN", detachable = "true")
public class PersistentToken implements java.io.Serializable {

  /**
   * Changing this value makes previously serialized instances fail to deserialize.
   */
  private static final long serialVersionUID = 1L;

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "TokenID")
  private @Nullable Long id;

  @Persistent
  @Column(name = "Token")
  private @Nullable String token;

  /**
   * Holds the Purpose.name() text that hasPurpose compares against. Renaming a Purpose constant
   * stops stored tokens from matching it.
   */
  @Persistent
  @Column(name = "Purpose")
  private @Nullable String purpose;

  /**
   * May be null. OAuthQuery.listPersistentTokensByClientID finds tokens through this reference's
   * id.
   */
  @Persistent
  @Column(name = "ClientID")
  private @Nullable Client client;

  /**
   * A CLOB column, so the text is not bound to a short string column length.
   */
  @Persistent
  @Column(name = "Data", jdbcType = "CLOB")
  private @Nullable String data;

  /**
   * getPersistentToken matches on this reference as well as the token string.
   */
  @Persistent
  @Column(name = "MemberID")
  private @Nullable Member member;

  @Persistent
  @Column(name = "Created")
  private @Nullable Date created;

  /**
   * Null means the token never expires: hasExpired returns false and the purge never deletes it.
   */
  @Persistent
  @Column(name = "Expires")
  private @Nullable Date expires;

  /**
   * Creates a new transient PersistentToken, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static PersistentToken create(Database db) throws CreateFailedException {
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new PersistentToken();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public PersistentToken insert(Database db) throws InsertFailedException {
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
   * @return the token
   */
  public @Nullable String getToken() {
    return this.token;
  }

  /**
   * @param token the token
   */
  public void setToken(@Nullable String token) {
    this.token = token;
  }

  /**
   * @return the purpose
   */
  public @Nullable String getPurpose() {
    return this.purpose;
  }

  /**
   * @param purpose the purpose
   */
  public void setPurpose(@Nullable String purpose) {
    this.purpose = purpose;
  }

  /**
   * @return the client
   */
  public @Nullable Client getClient() {
    return this.client;
  }

  /**
   * @param client the client
   */
  public void setClient(@Nullable Client client) {
    this.client = client;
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

  /**
   * @return the expires
   */
  public @Nullable Date getExpires() {
    return this.expires;
  }

  /**
   * @param expires the expires
   */
  public void setExpires(@Nullable Date expires) {
    this.expires = expires;
  }

  /**
   * What a token is for.
   */
  public enum Purpose {
    /** Activates a new member. */
    ACTIVATE_MEMBER,
    /** Resets a forgotten password. */
    RESET_PASSWORD,
    /** Confirms a new email address. */
    CHANGE_EMAIL,
    /** An OAuth access or refresh token. */
    ACCESS
  }

  /**
   * @param p a purpose
   * @return {@code true} if this token was made for it
   */
  public boolean hasPurpose(Purpose p) {
    // Comparing from the constant's side makes a null stored purpose give false. A null p throws
    // NullPointerException.
    return p.name().equals(this.purpose);
  }

  /**
   * @return {@code true} if the token has an expiry date in the past
   */
  public boolean hasExpired() {
    // Only a date strictly before the current millisecond counts as expired. This uses the same
    // JVM clock as the purge query.
    return this.expires != null && this.expires.getTime() < System.currentTimeMillis();
  }

  @Override
  public String toString() {
    // Prints only the id, so the token string never reaches logs through toString.
    return "PersistentToken[" + this.id + "]";
  }
}
