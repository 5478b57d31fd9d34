package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.InsertFailedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

/**
 * Inserts and deletes persistent objects for the model classes.
 */
public final class Persistence {

  private static final Logger LOGGER = LoggerFactory.getLogger(Persistence.class);

  private Persistence() {
  }

  /**
   * Makes an object persistent.
   *
   * @param db  the open database
   * @param obj the object
   * @param <T> its class
   * @return the persistent object
   * @throws InsertFailedException if the database is closed or the insert fails
   */
  public static <T> T insert(Database db, T obj) throws InsertFailedException {
    if (db.isClosed()) throw new InsertFailedException("Database is closed");
    try {
      T persisted = db.getPersistenceManager().makePersistent(obj);
      // Flushing makes the database assign the identity id and report constraint errors here,
      // inside the try, rather than at commit.
      db.getPersistenceManager().flush();
      // This may be a different instance than obj, so callers must use it.
      return persisted;
    } catch (JDOException ex) {
      throw new InsertFailedException("Unable to insert " + obj.getClass().getSimpleName() + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * Deletes a persistent object.
   *
   * @param db  the open database
   * @param obj the object
   * @throws DeleteFailedException if the database is closed, the object is not persistent or the delete fails
   */
  public static void delete(Database db, Object obj) throws DeleteFailedException {
    if (db.isClosed()) throw new DeleteFailedException("Database is closed");
    // Transient and detached objects are rejected here rather than by JDO.
    if (!JDOHelper.isPersistent(obj)) throw new DeleteFailedException("Not a persistent object: " + obj);
    try {
      // Nothing is flushed, so a constraint error may only surface later, outside this method.
      db.getPersistenceManager().deletePersistent(obj);
    } catch (JDOException ex) {
      throw new DeleteFailedException("Unable to delete " + obj + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * Deletes a persistent object through its own persistence manager, logging a failure.
   *
   * @param obj the object
   */
  static void deleteQuietly(Object obj) {
    // This uses the object's own manager, which is null for transient or detached objects, so
    // those are skipped.
    PersistenceManager pm = JDOHelper.getPersistenceManager(obj);
    if (pm == null) return;
    try {
      pm.deletePersistent(obj);
    } catch (JDOException ex) {
      // The failure is only logged, so callers cannot tell whether the delete happened.
      LOGGER.warn("Unable to delete {}: {}", obj, ex.getMessage());
    }
  }
}
