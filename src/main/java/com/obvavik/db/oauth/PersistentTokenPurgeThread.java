/*
 * Opens its own database, deletes each expired token inside one transaction and logs how many
 * went; purge errors abort the transaction, while failures outside it are only logged.
 */
package com.obvavik.db.oauth;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes the persistent tokens that have expired; scheduled at a fixed rate.
 */
public final class PersistentTokenPurgeThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(PersistentTokenPurgeThread.class);

  @Override
  public void run() {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        int n = 0;
        // The query returns a copied list, so deleting tokens while looping does not disturb the
        // iteration.
        for (PersistentToken token : OAuthQuery.listExpiredPersistentTokens(db)) {
          token.delete(db);
          n++;
        }
        tr.commit();
        if (n > 0) LOGGER.info("Purged {} expired tokens", n);
      } catch (DatabaseException ex) {
        // Any failed delete skips the commit and aborts the transaction instead.
        tr.abort();
        LOGGER.warn("Unable to purge expired tokens: {}", ex.getMessage());
      }
    } catch (DatabaseException ex) {
      // Reached for database errors outside the inner block, such as opening the database.
      LOGGER.debug("Token purge skipped: {}", ex.getMessage());
    } catch (RuntimeException ex) {
      LOGGER.error("Token purge failed", ex);
    }
  }
}
