package com.obvavik.db;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.jdo.JDOException;

/**
 * The transaction of an open {@link Database}.
 */
public final class Transaction {

  private static final Logger LOGGER = LoggerFactory.getLogger(Transaction.class);

  private final Database db;

  /**
   * @param db the open database whose transaction this is
   */
  public Transaction(Database db) {
    this.db = db;
  }

  /**
   * Starts the transaction.
   *
   * @throws StartTransactionException if the database is closed or the transaction cannot start
   */
  public void begin() throws StartTransactionException {
    if (this.db.isClosed()) throw new StartTransactionException("Database is closed");
    try {
      javax.jdo.Transaction tx = this.db.getPersistenceManager().currentTransaction();
      // Calling begin on an active transaction keeps it and starts no nested one.
      if (!tx.isActive()) tx.begin();
    } catch (JDOException ex) {
      throw new StartTransactionException("Unable to start transaction: " + ex.getMessage(), ex);
    }
  }

  /**
   * Commits the transaction; does nothing if it is not active (already committed, for example).
   *
   * @throws CommitTransactionException if the database is closed or the commit fails (the changes
   *                                    are then rolled back)
   */
  public void commit() throws CommitTransactionException {
    if (this.db.isClosed()) throw new CommitTransactionException("Database is closed");
    try {
      javax.jdo.Transaction tx = this.db.getPersistenceManager().currentTransaction();
      if (!tx.isActive()) return;
      tx.commit();
    } catch (JDOException ex) {
      // Rolls back so no failed transaction is left active; abort never throws, so the commit
      // exception is the one the caller sees.
      abort();
      throw new CommitTransactionException("Unable to commit transaction: " + ex.getMessage(), ex);
    }
  }

  /**
   * Commits the transaction and starts a new one.
   *
   * @throws CommitTransactionException if the commit fails
   * @throws StartTransactionException if the new transaction cannot start
   */
  public void commitAndStart() throws CommitTransactionException, StartTransactionException {
    // If commit throws, begin is not reached and no new transaction is started.
    commit();
    begin();
  }

  /**
   * Rolls back the transaction if it is active; never fails.
   */
  public void abort() {
    try {
      // A closed database means there is nothing to roll back, so this returns quietly.
      if (this.db.isClosed()) return;
      javax.jdo.Transaction tx = this.db.getPersistenceManager().currentTransaction();
      if (tx.isActive()) tx.rollback();
    } catch (JDOException ex) {
      LOGGER.warn("Unable to abort transaction: {}", ex.getMessage());
    }
  }

  /**
   * @return {@code true} while the transaction is active
   */
  public boolean isActive() {
    // isClosed is tested first, so the persistence manager is only asked on an open database.
    return !this.db.isClosed() && this.db.getPersistenceManager().currentTransaction().isActive();
  }
}
