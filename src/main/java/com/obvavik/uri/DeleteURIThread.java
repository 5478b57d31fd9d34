/*
 * Deletes the collected URIs, plus every URI under any folder among them, from the database and
 * from the file system. run first resolves each ID, locks its canonical path through URILocker and
 * gathers documents, folders and affected publications. It then deletes publications, then
 * documents, then folders deepest first, committing and flushing change reports every 1000
 * objects. Once any object has been deleted the run no longer rolls back: later errors end it as
 * completed and keep the work done. Progress counters and the error and warning flags are fields
 * read by writeThreadElements and the completion messages.
 */
package com.obvavik.uri;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.Thumbnails;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The code needed to delete a file or a folder and all its sub-folders.
 *
 */
public final class DeleteURIThread extends ProcessThread {

  /**
   * Sorts folder paths so that the longest (deepest) ones come first.
   */
  private static final Comparator<String> FOLDER_PATH_COMPARATOR = (fpath1, fpath2) ->
      fpath1.length() == fpath2.length() ? 0 : fpath1.length() >= fpath2.length() ? -1 : 1;

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DeleteURIThread.class);

  /**
   * The one or more URIs to delete.
   */
  private final List<Long> urisToDelete = new ArrayList<>();

  /**
   * The most recent error message.
   */
  private String lastError = null;

  /**
   * If any object could not be deleted.
   */
  private boolean hasWarning = false;

  /**
   * The number of processed objects
   */
  private int globalCounter = -1;

  /**
   * The total number of objects to process.
   */
  private int globalSize = 0;

  /**
   * Creates a new delete thread for the given user.
   *
   * @param username The username of the request.
   * @param group    The group for the deletion.
   */
  public DeleteURIThread(String username, Group group) {
    super(username, "Delete URI", group);
  }

  @Override
  public void process() {
    // Without a database and transaction, run opens its own
    this.run(null, null);
  }

  /**
   * Adds a URI (folder or file) to delete.
   * @param uriid The ID of the URI to delete.
   */
  public void addURIToDelete(Long uriid) {
    // Duplicate IDs are ignored, so the counts in the name and batch label are counts of distinct
    // requested IDs.
    if (!this.urisToDelete.contains(uriid)) {
      this.urisToDelete.add(uriid);
    }
  }

  /**
   * Returns false when the run failed with nothing deleted, and true when it completed, was
   * cancelled or stopped partway after deleting something. With both arguments null it opens,
   * begins, commits or aborts, and closes its own database and transaction; with a caller's
   * transaction it never begins or aborts it, but still commits it in steps.
   */
  public boolean run(Database db, Transaction tr) {
    setName("Deleting "+this.urisToDelete.size()+" document"+(this.urisToDelete.size() == 1? "" : "s")+
        "/folder"+(this.urisToDelete.size() == 1? "" : "s"));
    boolean newTransaction = false;
    if (db == null && tr == null) {
      try {
        db = Database.open();
        tr = new Transaction(db);
        newTransaction = true;
      } catch (OpenDatabaseException ex) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to open database: "+ex.getMessage());
        return false;
      }
    }
    // Stays true until the first successful deleteURI; from then on failures keep deleted objects
    // instead of rolling back, and the catch blocks return true.
    boolean canAbort = true;
    int fileCounter = 0, folderCounter = 0;
    // Stays -1 until the deletion loop starts, so unexpectedError leaves the URI ID out of its
    // log.
    long currenturiid = -1;
    String completeMessage = null;
    // Holds every path locked by this run; both finally blocks unlock from it, so early returns
    // still release the locks.
    List<String> locked = new ArrayList<>();
    try {
      if (newTransaction) {
        tr.begin();
      }
      Group group = DatabaseQuery.getGroupById(db, getGroupID());
      Map<String, Long> folders = new HashMap<>();
      List<Long> files = new ArrayList<>();
      List<Publication> publications = new ArrayList<>();
      Map<Publication, List<Long>> publicationUris = new HashMap<>();
      // Counts resolved URIs from 1, so the first intermediate commit happens after the 999th URI;
      // IDs that are not found do not advance it.
      int counter = 1;
      for (Long uriid : this.urisToDelete) {
        URI uri = DatabaseQuery.getURIById(db, uriid);
        // error sets lastError, so collection carries on but the run fails at the lastError check
        // below before anything is deleted.
        if (uri == null) {
          error("URI not found with ID "+uriid);
          continue;
        }
        updateStatus(ProcessStage.Status.INPROGRESS, "Finding objects to delete for uriid "+uri.getId()+" with path "+uri.getPath());
        boolean isfolder = "folder".equals(uri.getType());
        String filepath;
        try {
          // The canonical path is the lock key, so two spellings of one location share a single
          // lock entry.
          filepath = new File(URIRule.getRealPath(uri.getPath())).getCanonicalPath();
        } catch (IOException ex) {
          LOGGER.error("Failed to load file for {}", uri.getPath(), ex);
          fail("Failed to load path for "+(isfolder? "folder" : "document")+": "+ex.getMessage());
          return false;
        }
        // Another thread already holds this path, so the whole run fails rather than deleting
        // concurrently. Paths locked earlier in this loop stay in the list and are unlocked when
        // the run ends.
        String threadid = URILocker.getLocker(filepath);
        if (threadid != null) {
          fail(("folder".equals(uri.getType())? "Folder" : "Document")+" is already locked");
          return false;
        }
        URILocker.lock(filepath, getThreadID());
        locked.add(filepath);
        String scheme = uri.getScheme();
        String host = uri.getHost().getName();
        Integer port = uri.getPort();
        String path = uri.getPath();
        if (isfolder) {
          // Folders are keyed by path, so a folder reached both directly and under another
          // requested folder is stored once.
          folders.put(path, uriid);
          // The descendant query receives the folder path with a trailing separator, for example
          // /docs/a/ rather than /docs/a.
          if (!path.endsWith("/")) {
            path += "/";
          }
          Collection<URI> uris = DatabaseQuery.getURIsBySchemeHostPortSubpathCol(db, scheme, host, port, path);
          for (URI u : uris) {
            if ("folder".equals(u.getType())) {
              folders.put(u.getPath(), u.getId());
            } else {
              files.add(u.getId());
              addPublications(db, group, u, publications, publicationUris);
            }
          }
        } else {
          files.add(uriid);
          addPublications(db, group, uri, publications, publicationUris);
        }
        counter++;
        if (counter % 1000 == 0) {
          tr.commitAndStart();
        }
      }
      if (this.lastError != null) {
        if (newTransaction) {
          tr.abort();
        }
        fail(this.lastError);
        return false;
      }
      // Commits the collection phase before any deletion begins.
      tr.commitAndStart();
      ChangesManager changes = ChangesManager.getInstance();
      ChangesBatch batch = new ChangesBatch("Deleting "+this.urisToDelete.size()+" document"+(this.urisToDelete.size() == 1? "" : "s"));
      changes.startBatch(db, batch);
      List<URIRule.URIToIndex> toIndex = new ArrayList<>();
      // Switching globalCounter from -1 to 0 here is what makes writeThreadElements start
      // reporting progress.
      this.globalSize = folders.size() + files.size();
      updateStatus(ProcessStage.Status.INPROGRESS, "Found "+files.size()+" document"+(files.size() == 1? "" : "s")+
          " and "+folders.size()+" folder"+(folders.size() == 1? "" : "s")+" to delete");
      this.globalCounter = 0;
      // The counter is shared by documents and folders: with 600 documents and 500 folders, the
      // one mid-run commit happens at the 400th folder.
      int restartCounter = 1000;
      try {
        // Publications rooted at a deleted document are removed first, before their URIs
        // disappear, in the same transaction so that an abort keeps them.
        for (Publication pub : publications) {
          updateStatus(ProcessStage.Status.INPROGRESS, "Deleting publication "+pub.getId());
          Publications.deletePermanently(db, pub);
        }
        updateStatus(ProcessStage.Status.INPROGRESS, "Deleting documents");
        List<String> failedPaths = new ArrayList<>();
        for (Long uriid : files) {
          currenturiid = uriid;
          // Cancellation stops before the next document; documents already deleted stay deleted.
          if (wasCancelled()) {
            break;
          }
          // A false result still advances globalCounter, so progress reaches the total even when
          // objects are skipped or fail.
          if (deleteURI(uriid, db, toIndex, failedPaths)) {
            canAbort = false;
            fileCounter++;
          }
          this.globalCounter++;
          if (this.globalCounter % restartCounter == 0) {
            tr.commitAndStart();
            indexURIs(db, toIndex, changes, batch);
          }
        }
        if (!wasCancelled()) {
          updateStatus(ProcessStage.Status.INPROGRESS, "Deleting folders");
          List<String> folderpaths = new ArrayList<>(folders.keySet());
          // Longer paths sort first, so /a/b/c is deleted before /a/b and /a/b before /a, removing
          // children before their parents.
          folderpaths.sort(FOLDER_PATH_COMPARATOR);
          for (String fpath : folderpaths) {
            if (wasCancelled()) {
              break;
            }
            if (deleteURI(folders.get(fpath), db, toIndex, failedPaths)) {
              canAbort = false;
              folderCounter++;
            }
            this.globalCounter++;
            if (this.globalCounter % restartCounter == 0) {
              tr.commitAndStart();
              indexURIs(db, toIndex, changes, batch);
            }
          }
        }
      } finally {
        // Unlocks as soon as deletion ends; clearing the list keeps the outer finally from
        // unlocking the same paths again.
        for (String path : locked) {
          URILocker.unlock(path);
        }
        locked.clear();
      }
      // Rolls back only when an error was recorded and nothing was deleted; errors after a
      // successful deletion no longer fail the run.
      if (canAbort && this.lastError != null) {
        if (newTransaction) {
          tr.abort();
        }
        fail(this.lastError);
        return false;
      }
      // The final commit comes before the remaining change reports, followed by the publication
      // modifications and deletions gathered during collection.
      tr.commit();
      indexURIs(db, toIndex, changes, batch);
      for (Map.Entry<Publication, List<Long>> pubEntry : publicationUris.entrySet()) {
        // Each publication that contained deleted documents receives their IDs as the last
        // argument.
        changes.modifyPublication(db, batch, pubEntry.getKey(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), pubEntry.getValue());
      }
      for (Publication pub : publications) {
        changes.deletePublication(db, batch, pub, Collections.emptyList());
      }
      changes.completeBatch(db, batch);
      // A cancelled run still returns true, because what was deleted before the stop is committed
      // and reported.
      if (wasCancelled()) {
        completeMessage = "Delete was stopped but "+fileCounter+" document"+(fileCounter == 1? "" : "s")+" and "+folderCounter+" folder"+(folderCounter == 1? "" : "s")+
            (this.hasWarning? " were deleted with warnings" : " were successfully deleted");
        return true;
      }
      completeMessage = "Deleted "+fileCounter+" document"+(fileCounter == 1? "" : "s")+" and "+folderCounter+" folder"+(folderCounter == 1? "" : "s")+
          (this.hasWarning? " with warnings" : " successfully");
      return true;
    } catch (StartTransactionException ex) {
      unexpectedError("Failed to start transaction", ex, currenturiid, fileCounter, folderCounter, tr, canAbort, newTransaction);
      // Returns true only when something was already deleted and unexpectedError therefore
      // committed instead of aborting.
      return !canAbort;
    } catch (CommitTransactionException ex) {
      unexpectedError("Failed to commit transaction", ex, currenturiid, fileCounter, folderCounter, tr, canAbort, newTransaction);
      return !canAbort;
    } catch (QueryFailedException ex) {
      unexpectedError("Failed to run DB query", ex, currenturiid, fileCounter, folderCounter, tr, canAbort, newTransaction);
      return !canAbort;
    } catch (Throwable ex) {
      unexpectedError("Unexpected error", ex, currenturiid, fileCounter, folderCounter, tr, canAbort, newTransaction);
      return !canAbort;
    } finally {
      for (String path : locked) {
        URILocker.unlock(path);
      }
      // completeMessage is still null on every failure path, because only the two success paths
      // set it.
      complete(completeMessage);
      // close
      if (newTransaction) {
        // Only a database this run opened itself is closed.
        db.close();
        db = null;
      }
    }
  }

  /**
   * Drains toIndex, reporting each deleted folder or document, its workflow and its comments to
   * the batch. It then marks comments modified for every affected group using one shared
   * timestamp. Emptying the list is what lets run call this after each intermediate commit without
   * reporting an entry twice.
   */
  private static void indexURIs(Database db, List<URIRule.URIToIndex> toIndex, ChangesManager changes, ChangesBatch batch) {
    Set<Group> groups = new HashSet<>();
    while (!toIndex.isEmpty()) {
      URIRule.URIToIndex uti = toIndex.remove(0);
      groups.addAll(uti.groups);
      if (uti.folder) {
        changes.deleteFolder(db, batch, uti.uid, uti.docid, uti.path, uti.groups);
      } else {
        changes.deleteDocument(db, batch, uti.uid, uti.docid, uti.path, uti.groups);
      }
      if (uti.workflowid != null) {
        changes.deleteWorkflow(db, batch, uti.workflowid, uti.groups);
      }
      for (Long id : uti.commentids) {
        changes.deleteComment(db, batch, id, uti.groups);
      }
    }
    Date current = new Date();
    for (Group grp : groups) {
      GroupStateManager.singleton().setCommentsModified(grp, current);
    }
  }

  /**
   * Runs two lookups per document: a publication rooted at the URI is queued for permanent
   * deletion, and every publication that contains the URI gets the URI's ID appended under it for
   * the later modifyPublication reports.
   */
  private void addPublications(Database db, Group group, URI u, List<Publication> publications, Map<Publication, List<Long>> publicationUris) throws QueryFailedException {
    Publication pub = DatabaseQuery.getPublicationByRootURIID(db, u.getId());
    if (pub != null) {
      publications.add(pub);
    }
    List<Publication> pubs = DatabaseQuery.getPublicationsByURI(db, u.getId());
    for (Publication p : pubs) {
      List<Long> pubUris = publicationUris.computeIfAbsent(p, k -> new ArrayList<>());
      pubUris.add(u.getId());
    }
  }

  /**
   * When nothing was deleted, marks the run FAILED and aborts an owned transaction. Otherwise it
   * reports the counts done so far, records a warning, marks the run COMPLETED and commits an
   * owned transaction so the deletions stand. A failure of that commit is only logged.
   */
  private void unexpectedError(String msg, Throwable ex, long uriid, int files, int folders, Transaction tr, boolean canAbort, boolean newTransaction) {
    LOGGER.error(msg + (uriid != -1? " (URIID "+uriid+")" : "") + ": {}", ex);
    if (canAbort) {
      updateStatus(ProcessStage.Status.FAILED, msg+": "+ex.getMessage());
      if (newTransaction) {
        tr.abort();
      }
    } else {
      if (files > 0 || folders > 0) {
        updateStatus(ProcessStage.Status.INPROGRESS, files+" document"+(files == 1? "" : "s")+" and "+folders+" folder"+(folders == 1? "" : "s")+
            (this.hasWarning? " were deleted with warnings" : " were successfully deleted"));
      }
      warning(msg+": "+ex.getMessage());
      updateStatus(ProcessStage.Status.COMPLETED, "Delete was stopped because of an error: "+ex.getMessage());
      if (newTransaction) {
        try {
          tr.commit();
        } catch (CommitTransactionException ex2) {
          LOGGER.error("Failed to commit transaction 2", ex2);
        }
      }
    }
  }

  /**
   * Deletes the specified URI.
   *
   * @param uriid The ID of the URI to delete.
   *
   * @return <code>true</code> if the URI was deleted; <code>false</code> otherwise (eg. the URI was not found or could not be deleted).
   *
   * @throws QueryFailedException Should a database error occur.
   */
  private boolean deleteURI(Long uriid, Database db, List<URIRule.URIToIndex> toIndex, List<String> failedPaths) throws QueryFailedException {
    URI uri = DatabaseQuery.getURIById(db, uriid);
    if (uri == null) {
      warning("URI not found with ID "+uriid);
      return false;
    }
    String mediatype = uri.getType();
    String path = uri.getPath();
    boolean isFolder = "folder".equals(uri.getType());
    if (isFolder) {
      // A folder is kept if any earlier failure lies beneath it: a failed /a/b/x.xml starts with
      // /a/b/, so folder /a/b is not deleted.
      for (String failed : failedPaths) {
        if (failed.startsWith(path+"/")) {
          return false;
        }
      }
    }
    URIRule.URIToIndex uti = new URIRule.URIToIndex(uri, db);
    // The entry is queued before the delete is attempted, so it stays in toIndex even when the
    // delete below throws.
    toIndex.add(uti);
    try {
      URIRule.updateLastModifiedForXRefs(uri, new Date(), db);
      URIRule.deleteURI(db, uri, uti);
    } catch (Exception ex) {
      LOGGER.error("Failed to delete URI with ID {}: {}", uriid, ex);
      error("Failed to delete URI with ID "+uriid+": "+ex.getMessage());
      failedPaths.add(path);
      return false;
    }
    uri = null;
    // Delete actual file/folder on the file system
    File f = new File(URIRule.getRealPath(path));
    if (f.exists()) {
      // deleteQuietly does not throw, so the existence check afterwards is what turns a failed
      // removal into a warning.
      FileUtils.deleteQuietly(f);
      if (f.exists()) {
        warning("Could not delete "+(isFolder? "folder" : "document")+" "+path+" on file system");
      }
    } else if (!URIRule.isPSML(f)) {
      warning("Could not delete non-existent "+(isFolder? "folder" : "document")+" "+path);
    }
    // Delete thumbnails (just in case)
    Thumbnails.deleteThumbnails(uriid, mediatype);
    return true;
  }

  /**
   * Sets the status to {@link ProcessStage.Status#ERROR}
   * while keeping track of
   * the last error message registered, which will
   * be used as the failure message.
   *
   * @param message The error message to use.
   */
  public void error(String message) {
    // run checks lastError to decide whether to fail, so the last recorded message becomes the
    // failure message.
    this.lastError = message;
    super.updateStatus(ProcessStage.Status.ERROR, message);
  }

  /**
   * Sets the status to {@link ProcessStage.Status#WARNING}
   * while registering that this thread has warnings.
   *
   * @param message The warning message to use.
   */
  public void warning(String message) {
    // hasWarning only changes the wording of completion messages; it never makes the run fail.
    this.hasWarning = true;
    super.updateStatus(ProcessStage.Status.WARNING, message);
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    // Nothing is printed while globalCounter is still -1, that is, until the deletion phase
    // starts.
    if (this.globalCounter < 0) {
      return;
    }
    out.startObject("progress");
    out.field("total", this.globalSize);
    out.field("current", this.globalCounter);
    out.endObject();
  }

}
