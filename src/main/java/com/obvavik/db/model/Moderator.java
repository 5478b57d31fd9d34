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
 * The moderator role of a membership, with its quotas.
 */
@PersistenceCapable(table = "MODERATOR", detachable = "true")
public class Moderator implements DBObject {

  private static final long serialVersionUID = 1L;

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "ModeratorID")
  private @Nullable Long id;

  /**
   * The field is primitive, so an unset quota is 0 and cannot be null.
   */
  @Persistent
  @Column(name = "Quota")
  private int quota;

  /**
   * The field is primitive too, and nothing here compares it with quota.
   */
  @Persistent
  @Column(name = "QuotaReceived")
  private int quotaReceived;

  /**
   * Creates a new transient Moderator, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static Moderator create(Database db) throws CreateFailedException {
    // The object returned is transient and must still be inserted.
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new Moderator();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public Moderator insert(Database db) throws InsertFailedException {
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
   * @return the quota
   */
  public int getQuota() {
    return this.quota;
  }

  /**
   * @param quota the quota
   */
  public void setQuota(int quota) {
    this.quota = quota;
  }

  /**
   * @return the quotaReceived
   */
  public int getQuotaReceived() {
    return this.quotaReceived;
  }

  /**
   * @param quotaReceived the quotaReceived
   */
  public void setQuotaReceived(int quotaReceived) {
    this.quotaReceived = quotaReceived;
  }


  @Override
  public String toString() {
    // This prints only the id, which is null before insert.
    return "Moderator[" + this.id + "]";
  }
}
