package com.obvavik.base.publication;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.obvavik.psml.toc.XRefLoopException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates the publications holding the URIs of the {@link UpdateQueue}: their "root modified" date
 * is set and their tables of contents built again, which updates the documents they hold.
 */
public final class UpdateThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(UpdateThread.class);

  /**
   * Static, so cancel() stops any instance. Volatile, so run() sees a cancel made on another
   * thread.
   */
  private static volatile boolean cancelled = false;

  /**
   * Stops the running update thread after its current batch.
   */
  public static void cancel() {
    cancelled = true;
  }

  @Override
  public void run() {
    cancelled = false;
    UpdateQueue queue = UpdateQueue.singleton();
    while (!cancelled && !Thread.currentThread().isInterrupted()) {
      try {
        // The 5-second wait bounds how long an idle thread takes to notice cancel().
        List<Long> uris = queue.take(5, TimeUnit.SECONDS);
        if (!uris.isEmpty()) update(uris);
      } catch (InterruptedException ex) {
        // Restores the interrupt flag so the loop condition ends the thread.
        Thread.currentThread().interrupt();
      }
    }
    LOGGER.info("Publication update thread stopped");
  }

  /**
   * @param uris the IDs of the URIs that changed
   */
  static void update(List<Long> uris) {
    Database db = null;
    try {
      db = Database.open();
      Transaction tr = new Transaction(db);
      tr.begin();
      Date now = new Date();
      try {
        Set<Publication> pubs = new LinkedHashSet<>();
        for (Long uriid : uris) {
          for (Publication pub : DatabaseQuery.getPublicationsByURI(db, uriid)) {
            PublicationManager.singleton().clearCachedTOC(pub);
            pub.setRootModified(now);
            XLink pubxl = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
            // Archived publications get the new date and a cleared cache, but no rebuild.
            if (pubxl != null && !XLinks.isArchived(pubxl)) pubs.add(pub);
          }
        }
        // building the TOC again updates the documents of the publication (an archived one has none)
        for (Publication pub : pubs) {
          try {
            // build is true, and the cache was cleared above, so the TOC is built afresh inside
            // this transaction together with its membership changes.
            PublicationManager.singleton().getNumberedTOC(db, pub, true);
          } catch (XRefLoopException ex) {
            // A loop in one publication is logged; the others are still built and the transaction
            // is committed.
            LOGGER.warn("Unable to build the TOC of publication {}: {}", pub.getPublicationId(), ex.getMessage());
          }
        }
        tr.commit();
      } catch (DatabaseException ex) {
        // Aborts every change in the batch, including the dates. The URIs taken are not queued
        // again.
        tr.abort();
        throw ex;
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to update publications of {} URIs", uris.size(), ex);
    } finally {
      if (db != null) db.close();
    }
  }
}
