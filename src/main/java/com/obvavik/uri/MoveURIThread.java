/*
 * Moves or archives a set of stored URIs (documents and folders) to one destination folder,
 * changing their database records, their files on disk, their group folders, xlinks and
 * publications, and then reindexing them. Callers set the destination and the URIs with the
 * setters and addURIToMove, then call process or run. run resolves the destination and drops
 * nested selections with cleanURIsToMove, then makes a first pass that locks paths and records
 * file targets through preMoveFile. A second pass changes records through moveDatabaseObject,
 * which renames the buffered files and commits in batches through moveAndCommit. filesToMove,
 * movedFiles, movedURIs and urisToIndex are the shared state between these steps; on failure
 * revertMove uses urisToIndex and movedGroupURIs to move committed URIs back.
 */
package com.obvavik.uri;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.Thumbnails;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage.Status;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.io.Files;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.XLinks;
import com.obvavik.xref.XRefException;
import com.obvavik.xref.XRefMediator;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.jspecify.annotations.Nullable;

/**
 * This thread moves or archives a set of URIs.
 */
public final class MoveURIThread extends ProcessThread {
  /**
   * Public group name.
   */
  private static final String PUBLIC_GROUP = "public";

  /**
   * All URIs to move.
   */
  private final Map<Long, URIToMove> urisToMove = new HashMap<>();

  /**
   * Comments to index.
   */
  private final List<Long> commentsToIndex = new ArrayList<>();

  /**
   * All URIs moved.
   */
  private final List<URIToIndex> urisToIndex = new ArrayList<>();

  /**
   * Logging messages?
   */
  private boolean logMessages = true;

  /**
   * Where to move the URI.
   */
  private String destinationScheme = null, destinationHost = null;

  /**
   * Where to move the URI.
   */
  private Integer destinationPort = null;

  /**
   * To distinguish if the threads move or archive.
   */
  private final boolean archiving;

  /**
   * Current thread instance.
   */
  private final ProcessThread currentThread;

  /**
   * Where to move the URI.
   */
  private String destinationPath = null;

  /**
   * Where to move the URI.
   */
  private Long destinationURIID = null;

  /**
   * Where to move the URI.
   */
  private Long destinationGroupURIID = null;

  /**
   * Where to move the URI.
   */
  private String destinationURL = null;

  /**
   * Where to move the URI.
   */
  private Destination destination = null;

  /**
   * Comment groups.
   */
  private final Collection<String> commentGroups = new ArrayList<>();

  /**
   * Remove xrefs?
   */
  private boolean removexrefs = false;

  /**
   * Rebuild xrefs?
   */
  private boolean resolve = false;

  /**
   * Archive path.
   */
  private String archivePath = null;

  /**
   * Archive directory.
   */
  private File archiveDirectory = null;

  /**
   * Current progress.
   */
  public int currentProgress = 0;

  /**
   * Total URIs to move.
   */
  public int totalUris = 0;

  /**
   * Last reported error.
   */
  private String lastError = null;

  /**
   * Files to move.
   */
  private final Map<String, File> filesToMove = new HashMap<>();

  /**
   * Files to move.
   */
  private final List<File> movedFiles = new ArrayList<>();

  /**
   * URIs to move.
   */
  private final List<URIToIndex> movedURIs = new ArrayList<>();

  /**
   * Moved group folders.
   */
  private final Map<String, GroupURI> movedGroupURIs = new HashMap<>();

  /**
   * File request mapping when during move.
   */
  private Map<String, String> filesMoved = new HashMap<>();

  /**
   * Folders created during move.
   */
  private List<File> foldersCreated = new ArrayList<>();

  /**
   * Folders deleted during move. The delete folders are preserved so they can be taken into account in a roll back.
   */
  private List<File> foldersDeleted = new ArrayList<>();

  /**
   * Private constructor.
   */
  private MoveURIThread(boolean archive, String membername, Group group, @Nullable ProcessThread parent) {
    // The thread label is "Archiving " or "Moving " followed by "thread for group " and the group
    // name, so group "docs" gives "Moving thread for group docs".
    super(membername, (archive ? "Archiving " : "Moving ")+"thread for group "+group.getName(), group);
    this.archiving = archive;
    // All status, fail and complete calls go through currentThread, so when this move runs as one
    // step of a parent thread the parent shows its progress and outcome; without a parent the
    // thread reports to itself.
    this.currentThread = parent != null? parent : this;
  }

  public void setLogMessages(boolean logmessages) {
    // Only updateStatus calls that take this flag as an argument follow it; several warnings in
    // this class are reported without it.
    this.logMessages = logmessages;
  }

  public void setCommentGroups(Collection<String> commentgroups) {
    // A non-null collection is added to the groups already set, so two calls accumulate; only null
    // empties the list. When the list is non-empty, updateURIObject regroups each moved URI's
    // comments and run reindexes them.
    if (commentgroups != null)
      this.commentGroups.addAll(commentgroups);
    else
      this.commentGroups.clear();
  }

  public void addURIToMove(Long uriid, @Nullable String newName) {
    // Keyed by URI ID, so adding the same ID twice keeps only the later new name.
    this.urisToMove.put(uriid, new URIToMove(uriid, newName));
  }

  public void setDestinationURIID(Long destinationid) {
    // resolveDestinationURI tries the destinations in a fixed order: this URI ID first, then the
    // group URI ID, then the four scheme/host/port/path details, and the URL last. An ID of -1
    // counts as unset, just like null.
    this.destinationURIID = destinationid;
  }

  public void setDestinationGroupURIID(Long destinationGURIID) {
    this.destinationGroupURIID = destinationGURIID;
  }

  public void setDestinationURL(String destinationuRL) {
    // The URL is the last fallback; its host may be an alias and is resolved through HostRule
    // before lookup.
    this.destinationURL = destinationuRL;
  }

  public void setDestinationDetails(String scheme, String host, Integer port, String path) {
    // All four values must be non-null for this form to be used; if any is null,
    // resolveDestinationURI falls through to the URL. The path is also compared with the archive
    // path to decide whether a missing folder may be created.
    this.destinationScheme = scheme;
    this.destinationPort = port;
    this.destinationHost = host;
    this.destinationPath = path;
  }

  public void setRemoveXRefs(boolean removexrefs) {
    // When set and a URI moves into the archive, its forward xrefs get the status
    // "Documentation-Old"; the flag is also passed to the query that finds the documents referring
    // to each moved URI.
    this.removexrefs = removexrefs;
  }

  public void setResolveXRefs(boolean resolve) {
    // When set, a successful run waits one second and then runs cross-reference mediation again on
    // every moved document, which adds a third step to the progress total.
    this.resolve = resolve;
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    // Reports progress as a "progress" object with "total" and "current"; the total is scaled by
    // run so that it covers every step that increments the current count.
    out.startObject("progress");
    out.field("total", this.totalUris);
    out.field("current", this.currentProgress);
    out.endObject();
  }

  @Override
  public void process() {
    // Passing two nulls makes run open, commit and close its own database and transaction.
    run(null, null);
  }

  public boolean run(@Nullable Database database, @Nullable Transaction transaction) {
    // With no URIs selected the run fails at once, before any database work.
    if (this.urisToMove.isEmpty()) {
      this.currentThread.fail("No URI to "+(this.archiving ? "archive" : "move")+"!");
      this.currentThread.complete("Failed");
      return false;
    }

    Transaction tr = transaction;
    Database db = database;
    boolean newTransaction = false;

    // Only when both are null does the method own the connection: newTransaction then controls
    // begin, abort, commit and close below. A caller's transaction is used as it is and is never
    // closed here.
    if (db == null && tr == null) {
      try {
        db = Database.open();
        tr = new Transaction(db);
        newTransaction = true;
      } catch (OpenDatabaseException e) {
        this.currentThread.updateStatus(Status.FAILED, "Failed to open database", this.logMessages);
        return false;
      }
    }

    try {
      if (newTransaction) {
        tr.begin();
      }

      Group group = DatabaseQuery.getGroupById(db, getGroupID());
      Member member = DatabaseQuery.getMemberByUsername(db, getUsername());

      // Archive folder path for the group: site prefix, the group name with every hyphen replaced
      // by a slash, then "/archive". With prefix "/ps" and group "acme-docs" this gives
      // "/ps/acme/docs/archive".
      this.archivePath = GlobalSettings.getSitePrefix()+"/"+group.getName().replace('-', '/')+"/archive";
      this.archiveDirectory = new File(URIRule.getRealPath(this.archivePath));

      // Must run after archivePath is set, because the destination lookup compares the requested
      // path with it. On failure it has already reported FAILED and left destination null.
      resolveDestinationURI(db);
      if (this.destination == null)
        return false;
      String destinationFolder = URIRule.getRealPath(Settings.getContextPath(), this.destination.getPath());
      File destinationDir = new File(destinationFolder);
      // A missing destination folder is only acceptable inside the archive. The appended "/" on
      // both sides stops a sibling such as "/ps/acme/docs/archived" from counting as part of
      // "/ps/acme/docs/archive".
      if (!destinationDir.exists() || !destinationDir.isDirectory()) {
        if (!(this.destinationPath+"/").startsWith(this.archivePath+"/")) {
          this.currentThread.fail("Invalid destination folder "+filterPath(destinationDir));
          this.currentThread.complete("Failed");
          return false;
        }
        else if (!destinationDir.mkdirs()) {
          this.currentThread.fail("Failed to create archive folder "+filterPath(destinationDir));
          this.currentThread.complete("Failed");
          return false;
        }
      }

      // Loop on all entries
      this.currentThread.updateStatus(Status.INPROGRESS, "Computing URIs to "+ (this.archiving ? "archive" : "move"), this.logMessages);

      // Start the process
      cleanURIsToMove(db);
      // A failure to load any selected URI stops the run here, before anything is locked or
      // changed.
      if (hasError() || wasCancelled()) {
        if (newTransaction) {
          tr.abort();
        }

        if (this.lastError != null)
          this.currentThread.fail(this.lastError);
        this.currentThread.complete("Failed");
        return false;
      }

      // Get list of files to move
      this.totalUris = 0;
      // Every path locked in the loop below is remembered so the finally block can release it
      // whatever happens.
      List<String> filesAdded = new ArrayList<>();
      boolean success = false;
      try {
      // First pass: it changes nothing in the database. It checks locks, computes target files for
      // the whole subtree and counts the URIs involved.
      for (Long uriid : this.urisToMove.keySet()) {

        URIToMove toMove = this.urisToMove.get(uriid);
        File sourceFile = toMove.getSourceFile();

        // check if another thread is busy with the sourceFile
        String otherThreadID = null;
        try {
          // getLocker returns the thread ID that holds the canonical path, or null when no move
          // holds it; a failure to canonicalise is only a warning and the check is skipped.
          otherThreadID = URILocker.getLocker(sourceFile.getCanonicalPath());
        } catch (IOException ex) {
          this.currentThread.updateStatus(Status.WARNING, "Failed to check if file "+sourceFile.getName()+" is moving: "+ex.getMessage());
        }
        if (otherThreadID != null) {
          // A lock held by this same thread means an earlier entry of this run already claimed the
          // path, so two selections would end up at the same place.
          if (otherThreadID.equals(getThreadID())) {
            error("Cannot move two files with the same name to the same destination ("+sourceFile.getName()+").");
          } else {
            error("There is already a move/archive action running within this context ("+toMove.getURI().getDecodedPath()+").");
          }
          break;
        }

        // Pre process the URI
        File targetFile = preMoveFile(sourceFile, destinationFolder, toMove.newName());

        // Stat
        this.totalUris += (1+DatabaseQuery.getURICountBySchemeHostPortPathLike(db, toMove.uri.getScheme(), toMove.uri.getHost().getName(), toMove.uri.getPort(), toMove.uri.getPath()+"/%", null));

        if (wasCancelled() || hasError()) {
          break;
        }

        // Source and target are locked only when a target was computed, so a failed entry holds no
        // lock.
        if (targetFile != null) {
          try {
            String spath = sourceFile.getCanonicalPath();
            URILocker.lock(spath, getThreadID());
            filesAdded.add(spath);
          } catch (IOException ex) {
            this.currentThread.updateStatus(Status.WARNING, "Failed to add file "+sourceFile.getName()+" to list of moving files: "+ex.getMessage());
          }
          try {
            String tpath = targetFile.getCanonicalPath();
            URILocker.lock(tpath, getThreadID());
            filesAdded.add(tpath);
          } catch (IOException ex) {
            this.currentThread.updateStatus(Status.WARNING, "Failed to add file "+filterPath(targetFile)+" to list of moving files: "+ex.getMessage());
          }
        }

      }

        success = !hasError() && !wasCancelled();

        if (success) {
          // Display total
          this.currentThread.updateStatus(Status.INPROGRESS, "Found "+this.totalUris+" URIs to "+ (this.archiving ? "archive" : "move"), this.logMessages);
          // Each moved URI raises the current count once while moving and once while indexing, and
          // once more when resolving xrefs. So 11 URIs give a total of 22, or 33 with resolve.
          this.totalUris *= this.resolve ? 3 : 2;

          // Move all files and directory
          for (Long uriid : this.urisToMove.keySet()) {

            URIToMove toMove = this.urisToMove.get(uriid);

            // Do the move
            moveDatabaseObject(toMove.getURI(), member, toMove.getSourceFile(), toMove.getSourceFile().getParentFile(), destinationFolder, false, group, db, tr);
            if (hasError() || wasCancelled()) {
              break;
            }

          }

          success = !hasError() && !wasCancelled();

          // Move files and commit
          if (success) {
            // Flushes the files and records still buffered after the last batch of 1000.
            success = moveAndCommit(tr, false);
          }
        }
      } finally {
        for (String path : filesAdded) {
          // Unlocking in finally releases the paths even when a database exception leaves the
          // method.
          URILocker.unlock(path);
        }
      }

      // Counts only URIs whose batch was committed, because moveAndCommit adds to urisToIndex only
      // after a successful commit.
      int size = this.urisToIndex.size();

      if (!success) {

        // commit has been done, so we need to revert the move
        tr.abort();
        // The abort drops the uncommitted batch and begin opens a fresh transaction in which
        // revertMove moves the committed URIs back.
        tr.begin();

        this.currentThread.updateStatus(Status.INPROGRESS, "Reverting any documents already committed");
        revertMove(member, group, db, tr);
        if (this.lastError != null)
          this.currentThread.fail(this.lastError);

      } else if (size > 0) {

        if (this.resolve) {

          // Wait a second before resolving the xrefs
          try {
            // An interrupt during the pause is ignored and the run carries on.
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            // ignore
          }

          // Resolve the xrefs...
          this.currentThread.updateStatus(Status.INPROGRESS, "Resolving xrefs");
          // revert is false here, so a cancel stops resolving after the current document.
          resolveXRefs(this.urisToIndex, group, member, db, tr, false);
        }

        // Start indexing...
        ChangesManager changes = ChangesManager.getInstance();
        // All index changes of the run go into one batch, named for example "Moving 3
        // files/folders" or "Archiving 1 file/folder".
        String batchName = (this.archiving ? "Archiving " : "Moving ")+size+" file"+(size==1?"":"s")+"/folder"+(size==1?"":"s");
        ChangesBatch batch = new ChangesBatch(batchName);
        changes.startBatch(db, batch);
        this.currentThread.updateStatus(Status.INPROGRESS, "Indexing documents and folders");

        // Each URI is indexed by its group changes: deletions for groups it left, archive or
        // modify changes for groups it kept, and creations for groups it joined.
        for (URIToIndex suburi: this.urisToIndex) {

          // Stat
          this.currentProgress++;

          // Index URIs
          URI u = DatabaseQuery.getURIById(db, suburi.uriid);
          // The root workflow, if any, follows the same group changes as its URI.
          XLink workflow = URIRule.getRootWorkflowForURI(db, u);

          if (!suburi.removedGroups.isEmpty()) {
            changes.deleteURI(db, batch, u, suburi.removedGroups());
            if (workflow != null)
              changes.deleteWorkflow(db, batch, workflow.getId(), suburi.removedGroups());
            if (suburi.guri != null)
              changes.deleteGroupfolder(db, batch, suburi.guri.getId(), suburi.guri.getPath(), suburi.removedGroups());
          }

          // When archiving, the URI is archived in the groups it kept, and its workflow and group
          // folder are removed from those groups' indexes.
          if (this.archiving) {

            // Archive URI
            changes.archiveURI(db, batch, u, suburi.modifiedGroups());
            if (workflow != null)
              changes.deleteWorkflow(db, batch, workflow.getId(), suburi.modifiedGroups());
            if (suburi.guri != null)
              changes.deleteGroupfolder(db, batch, suburi.guri.getId(), suburi.guri.getPath(), suburi.modifiedGroups());

          } else if (!suburi.modifiedGroups.isEmpty()) {

            // Modify URI
            changes.modifyURI(db, batch, u, suburi.modifiedGroups());
            // A workflow is recreated in kept groups only when the URI came out of the archive; on
            // a plain move it is left as indexed.
            if (workflow != null && suburi.unarchived)
              changes.createWorkflow(db, batch, workflow, suburi.modifiedGroups());
            if (suburi.guri != null)
              changes.modifyGroupfolder(db, batch, suburi.guri, suburi.modifiedGroups());

          }

          if (!suburi.addedGroups.isEmpty()) {
            changes.createURI(db, batch, u, suburi.addedGroups());
            if (workflow != null)
              changes.createWorkflow(db, batch, workflow, suburi.addedGroups());
            if (suburi.guri != null)
              changes.createGroupfolder(db, batch, suburi.guri, suburi.addedGroups());
          }

          // Index source
          Collection<URI> uris = DatabaseQuery.getURIsByURIXRefsAllGroups(db, u, this.removexrefs);
          for (URI uri2 : uris)
            changes.modifyURI(db, batch, uri2);

          // Publication data is refreshed only when the URI is still in at least one group.
          if (!suburi.modifiedGroups.isEmpty() || !suburi.addedGroups.isEmpty()) {
            // Properties files
            Publications.updateURI(u);
          }

        }

        // do moved comments
        this.currentThread.updateStatus(Status.INPROGRESS, "Indexing comments");
        if (!this.commentGroups.isEmpty()) {

          // commentsToIndex was filled by updateURIObject with the IDs of the comments it
          // regrouped.
          Collection<Group> groups = GroupRule.getGroupsByNames(db, this.commentGroups);

          // Now, delete all comments from the original group
          if (!groups.contains(group)) {
            for (Long id : this.commentsToIndex) {
              changes.deleteComment(db, batch, id, Collections.singleton(group));
              XLink xl = DatabaseQuery.getXLinkById(db, id);
              if (xl != null && xl.getStatus() != null) {
                changes.taskUpdated(db, batch, XLinks.getThreadRoot(xl).getId(), Collections.singleton(group));
              }
            }
          } else {
            // already in requested group
            groups.remove(group);
          }

          // And recreate them with the new groups
          if (!groups.isEmpty()) {
            // Every regrouped comment is then created in each remaining comment group.
            for (Long id : this.commentsToIndex) {
              XLink xl = DatabaseQuery.getXLinkById(db, id);
              changes.createComment(db, batch, xl, groups);
            }
          }
        }

        // Now complete all changes
        changes.completeBatch(db, batch);
      }

      // Commit and start a new transaction
      if (newTransaction)
        tr.commit();
      else
        tr.commitAndStart();
      // The count in the message is the number of committed URIs, with a note when warnings were
      // reported.
      if (success)
        this.currentThread.complete("Successfully "+(this.archiving ? "archived " : "moved ")+size+" file"+(size==1?"":"s")+"/folder"+(size==1?"":"s")+(hasWarning()? " with some warnings, see logs" : ""));
      else
        this.currentThread.complete("Failed");
      return success;

    } catch (StartTransactionException e) {
      this.currentThread.updateStatus(Status.FAILED, "Failed to start transaction", this.logMessages);
      if (newTransaction) {
        tr.abort();
      }
      return false;
    } catch (CommitTransactionException e) {
      this.currentThread.updateStatus(Status.FAILED, "Failed to commit transaction", this.logMessages);
      if (newTransaction) {
        tr.abort();
      }
      return false;
    } catch (DatabaseException e) {
      this.currentThread.updateStatus(Status.FAILED, "Failed to run database query: "+e.getMessage(), this.logMessages);
      if (newTransaction) {
        tr.abort();
      }
      return false;
    } finally {
      // The database is closed only if run opened it, on every exit path including the early
      // returns.
      if (newTransaction) {
        db.close();
        db = null;
      }
    }
  }

  /**
   * For each URI, loads its content in PSML format and runs XRefMediator over it with edit
   * creation on and without stopping at the first error. It commits after each document that
   * gained cross-references; other documents leave their changes pending. Load failures, warnings
   * and errors are only reported as warnings.
   */
  private void resolveXRefs(List<URIToIndex> moved, Group group, Member author, Database db, Transaction tr, boolean revert) throws DatabaseException {
    for (URIToIndex uti : moved) {
      // Each document adds one step, matching the third step counted in run's total.
      this.currentProgress++;
      URI u = DatabaseQuery.getURIById(db, uti.uriid);
      // The same timestamp is used for the mediation and for the document's new last-modified
      // date.
      Date now = new Date();
      XRefMediator mediator = new XRefMediator(group, u, author, now, db);
      mediator.setCreateEdit(true);
      mediator.setFailOnFirstError(false);

      DocumentContentResolver resolver = new DocumentContentResolver(u.getId(), group.getName());
      resolver.setPSMLFormat(true);
      try {
        mediator.mediateNewDocument(resolver.getContent(db));
      } catch (XRefException ex) {
        this.currentThread.updateStatus(Status.WARNING, "Failed to load XRefs for "+u.getDecodedPath()+": "+ex.getMessage()+" (URIID "+u.getId()+")");
      } catch (URIException ex) {
        this.currentThread.updateStatus(Status.WARNING, "Failed to load content for "+u.getDecodedPath()+": "+ex.getMessage()+" (URIID "+u.getId()+")");
      }

      // Output info
      int nb = mediator.getNbOfXrefsCreated();
      if (nb > 0) {
        this.currentThread.updateStatus(Status.INPROGRESS, "Created "+nb+" cross-references for document "+u.getDecodedPath()+" (URIID "+u.getId()+")");
        u.setLastModified(now);
        // Committing per document keeps the cross-references already created even if a later
        // document is cancelled.
        tr.commitAndStart();
      }

      // Display warnings
      List<String> warnings = mediator.getWarnings();
      if (warnings != null && !warnings.isEmpty()) {
        for (String err : warnings) {
          this.currentThread.updateStatus(Status.WARNING, "Warning for "+u.getDecodedPath()+": "+err);
        }
      }

      // Display errors
      List<String> errors = mediator.getErrors();
      if (errors != null && !errors.isEmpty()) {
        for (String err : errors) {
          this.currentThread.updateStatus(Status.WARNING, "Error for "+u.getDecodedPath()+": "+err+" (URIID "+u.getId()+")");
        }
      }

      // Check if cancelled: what was not committed is dropped and the rest is left unresolved; a
      // revert, which may run because of the cancel, resolves them all
      if (wasCancelled() && !revert) {
        // Abort then begin leaves an empty open transaction, so the final commit in run still has
        // one to commit.
        tr.abort();
        tr.begin();
        break;
      }
    }
  }

  /**
   * Undoes committed moves: it drops the uncommitted buffers, restores the group folder paths and
   * moves each committed URI back to the folder it came from. It then commits, deletes the
   * directories left empty at the destination and, when needed, resolves xrefs again.
   */
  private void revertMove(Member member, Group group, Database db, Transaction tr) throws DatabaseException {

    // keep track of xref updates
    boolean resolving = this.archiving && this.removexrefs;

    // array of all moved uris
    this.currentProgress = 0;
    // Progress restarts at zero, with one step per reverted URI and a second step when resolving.
    this.totalUris = this.urisToIndex.size()*(resolving ? 2 : 1);

    // Files moved
    this.movedFiles.clear();

    // URIs moved
    this.movedURIs.clear();

    // Group folders
    for (Map.Entry<String, GroupURI> entry : this.movedGroupURIs.entrySet()) {
      this.currentThread.updateStatus(Status.INPROGRESS, "Reverting group folder: "+entry.getKey());
      entry.getValue().setPath(entry.getKey());
    }

    if (!this.urisToIndex.isEmpty()) {

      // Taken from the last committed URI while it is still at its moved location, so that once
      // everything is back its emptied parent folders can be removed.
      URIToIndex last = this.urisToIndex.get(this.urisToIndex.size()-1);
      URI lastUri = DatabaseQuery.getURIById(db, last.uriid);
      File lastParent = new File(URIRule.getRealPath(lastUri.getPath())).getParentFile();

      // Move all uris
      for (URIToIndex uti : this.urisToIndex) {
        URI uri = DatabaseQuery.getURIById(db, uti.uriid);
        File file = new File(URIRule.getRealPath(uri.getPath()));

        // Move URI
        moveDatabaseObject(uri, member, file, file.getParentFile(), uti.sourceFolder, true, group, db, tr);

      }

      // Move files and commit
      moveAndCommit(tr, true);

      // Check if all folders are deleted
      File dest = new File(URIRule.getRealPath(this.destination.getPath()));
      // Walks up from the last moved parent until it reaches the destination folder. File.delete
      // only removes an empty directory, so any folder still holding content stays and is reported
      // as a warning.
      while (lastParent != null && !dest.equals(lastParent)) {
        if (lastParent.exists() && !lastParent.delete()) {
          this.currentThread.updateStatus(Status.WARNING, "Failed to delete target directory "+lastParent.getName());
        } else {
          this.currentThread.updateStatus(Status.INPROGRESS, "Deleted target directory "+lastParent.getName());
        }
        lastParent = lastParent.getParentFile();
      }
    }

    if (resolving) {

      // Resolve the xrefs...
      this.currentThread.updateStatus(Status.INPROGRESS, "Resolving xrefs for documents already committed before cancel");
      // revert is true, so a cancel does not stop this pass.
      resolveXRefs(this.urisToIndex, group, member, db, tr, true);
    }
  }

  /**
   * Loads the URI and source file for each selection; a load failure is reported as an error and
   * leaves that entry without a URI. It then drops every selection whose path starts with another
   * selected path plus "/". For example, selecting "/ps/a" and "/ps/a/b.psml" keeps only "/ps/a",
   * while "/ps/ab" stays.
   */
  private void cleanURIsToMove(Database db) {
    List<String> paths = new ArrayList<>();
    for (Long uriid : this.urisToMove.keySet()) {
      URIToMove utm = this.urisToMove.get(uriid);
      try {
        utm.computeURI(db);
      } catch (QueryFailedException e) {
        error("Failed to retrieve URI with ID "+uriid);
        continue;
      }
      paths.add(utm.getURI().getPath());
    }
    List<Long> toremove = new ArrayList<>();
    for (Long uriid : this.urisToMove.keySet()) {
      URI u = this.urisToMove.get(uriid).getURI();
      if (u == null)
        continue;
      for (String path : paths) {
        if (u.getPath().startsWith(path+"/")) {
          toremove.add(uriid);
        }
      }
    }
    // Removal happens after the key loop to avoid changing the map while iterating it. An ID
    // queued twice is harmlessly removed twice.
    while (!toremove.isEmpty()) {
      this.urisToMove.remove(toremove.remove(0));
    }
  }

  /**
   * Sets destination from the first usable source in the order URI ID, group URI ID, explicit
   * details, URL. Every failure reports FAILED and leaves destination null, which makes run return
   * false.
   */
  private void resolveDestinationURI(Database db) throws QueryFailedException {

    if (this.destinationURIID != null && this.destinationURIID != -1) {
      URI uri = DatabaseQuery.getURIById(db, this.destinationURIID);
      if (uri == null) {
        this.currentThread.updateStatus(Status.FAILED, "Failed to retrieve destination folder with URI ID "+this.destinationURIID, this.logMessages);
        return; // failed to retrieve
      }
      this.destination = new Destination(uri);

    } else if (this.destinationGroupURIID != null && this.destinationGroupURIID != -1) {
      GroupURI gu = DatabaseQuery.getGroupURIById(db, this.destinationGroupURIID);
      if (gu == null) {
        this.currentThread.updateStatus(Status.FAILED, "Failed to retrieve destination folder with GroupURI ID "+this.destinationGroupURIID, this.logMessages);
        return; // failed to retrieve
      }
      this.destination = new Destination(gu);

    } else if (this.destinationPath != null && this.destinationHost != null && this.destinationScheme != null && this.destinationPort != null) {
      // The trailing slash is dropped for the URI lookup, so "/ps/a/" finds "/ps/a".
      String path = this.destinationPath.replaceAll("/$", "");
      URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, this.destinationScheme, this.destinationHost, this.destinationPort, path);
      if (uri == null) {
        // Check if it is an archive URI
        if (this.destinationPath.equals(this.archivePath)) {
          // Only the archive folder itself is created on demand as a new "folder" URI; deeper
          // archive paths must already exist in the database.
          try {
            uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, this.destinationScheme, this.destinationHost, this.destinationPort, this.destinationPath, null, null, null, "folder", false);
          } catch (DatabaseException e) {
            this.currentThread.updateStatus(Status.FAILED, "Failed to create archive folder URI: "+e.getMessage(), this.logMessages);
            return;
          }
          this.destination = new Destination(uri);
        } else if (this.destinationPath.startsWith(this.archivePath+"/")) {
          this.currentThread.updateStatus(Status.FAILED, "Invalid archive folder does not exist in the DB: "+this.destinationPath, this.logMessages);
          return;
        } else { // try group URI

          // If no plain URI matches, the path may name a group folder instead.
          GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, this.destinationScheme, this.destinationHost, this.destinationPort, this.destinationPath);
          if (guri == null) {
            this.currentThread.updateStatus(Status.FAILED, "Failed to retrieve destination folder with details "+this.destinationScheme+"://"+this.destinationHost+":"+this.destinationPort+this.destinationPath, this.logMessages);
            return; // failed to retrieve
          }
          this.destination = new Destination(guri);
        }
      } else {
        this.destination = new Destination(uri);
      }

    } else if (this.destinationURL != null) {
      URL turl;
      try {
        // The trailing slash is dropped before parsing, as with the explicit path.
        turl = new URL(this.destinationURL.replaceAll("/$", ""));
      } catch (MalformedURLException ex) {
        this.currentThread.updateStatus(Status.FAILED, "Invalid URL: "+this.destinationURL, this.logMessages);
        return; // Invalid URL
      }
      // The host may be an alias; the resolved name replaces destinationHost and must exist as a
      // Host.
      this.destinationHost = HostRule.resolveAlias(db, turl.getHost());
      Host thost = DatabaseQuery.getHostByName(db, this.destinationHost);
      if (thost == null) {
        this.currentThread.updateStatus(Status.FAILED, "Host or alias not found: "+this.destinationHost, this.logMessages);
        return; // invalid host of alias
      }

      // A URL with no explicit port is looked up with the default port of its scheme.
      URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, turl.getProtocol(), this.destinationHost, turl.getPort() == -1 ? turl.getDefaultPort() : turl.getPort(), turl.getFile());
      // If no URI matches the URL, a group folder with the same scheme, host, port and path is
      // tried.
      if (uri == null) {

        GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, turl.getProtocol(), this.destinationHost, turl.getPort() == -1 ? turl.getDefaultPort() : turl.getPort(), turl.getFile());
        if (guri == null) {
          this.currentThread.updateStatus(Status.FAILED, "Failed to retrieve destination folder with URL "+this.destinationURL, this.logMessages);
          return; // failed to retrieve
        }
        this.destination = new Destination(guri);

      } else {
        this.destination = new Destination(uri);
      }

    } else {
      // With no destination details at all the run cannot continue, and destination stays null.
      this.currentThread.updateStatus(Status.FAILED, "Missing details to retrieve destination", this.logMessages);
    }
  }

  /**
   * Computes where one file or folder will go and records it in filesToMove, then recurses into
   * directories. A new name replaces only the base name of a file and keeps its extension:
   * "report.psml" renamed "Final" becomes "Final.psml", after replaceNonFilenameChars. Children
   * keep their own names under the new folder. Returns null on cancel, on an existing target or on
   * a locked target.
   */
  private File preMoveFile(File sourceFile, String destinationFolder, String newName) {

    if (wasCancelled()) {
      return null;
    }

    String filename = sourceFile.getName();
    String extension = "";
    int extensionIndex = filename.lastIndexOf('.');
    // Directories keep their whole name even when it contains a dot. For a file, the last dot
    // splits the name, so "a.b.psml" gives base "a.b" and extension ".psml".
    if (!sourceFile.isDirectory() && extensionIndex != -1) {
      extension = filename.substring(extensionIndex);
      filename = filename.substring(0, extensionIndex);
    }
    if (newName != null)
      filename = RuleUtils.replaceNonFilenameChars(newName);
    File targetFile = new File(destinationFolder+File.separator+filename+extension);

    // Check if we can move the target file
    File existing = targetFile;
    // A target that differs from the source only in letter case is the source itself on a
    // case-insensitive file system, so the existence check is skipped for it.
    if (!targetFile.getAbsolutePath().equalsIgnoreCase(sourceFile.getAbsolutePath()) && !handleOverwrite(existing))
      return null;

    // check if another thread is busy with the targetFilePath
    String otherThreadID = null;
    try {
      otherThreadID = URILocker.getLocker(targetFile.getCanonicalPath());
    } catch (IOException ex) {
      this.currentThread.updateStatus(Status.WARNING, "Failed to check if file "+filterPath(targetFile)+" is moving: "+ex.getMessage());
    }
    if (otherThreadID != null) {
      if (otherThreadID.equals(getThreadID())) {
        error("Cannot move two files with the same name to the same destination ("+targetFile.getName()+").");
      } else {
        error("There is already a move/archive action running within this context ("+filterPath(targetFile)+").");
      }
      return null;
    }

    if (wasCancelled()) {
      return null;
    }

    // Add file to the list of files to move
    this.filesToMove.put(sourceFile.getPath(), targetFile);

    // Recurse
    if (!sourceFile.exists()) {
      // A missing PSML source is accepted silently; any other missing file only raises a warning,
      // and its URI is still moved.
      if (!URIRule.isPSML(sourceFile))
        this.currentThread.updateStatus(Status.WARNING, "File "+sourceFile.getName()+" does not exist, the URI will be moved", this.logMessages);
    } else if (sourceFile.isDirectory()) {
      File[] files = sourceFile.listFiles();
      if (files != null) { // could be null if there were an I/O error reading the directory
        for (File subFile : files) {
          // Child results are not checked here: a child that hits an error does not stop its
          // siblings, but cancellation does.
          preMoveFile(subFile, destinationFolder+File.separator+filename, null);
          // Check for cancel
          if (wasCancelled()) {
            return null;
          }
        }
      }
    }

    return targetFile;
  }

  /**
   * Moves one URI record to its target path. For folders it first recurses into every sub-URI,
   * except when reverting. It handles the group folder, xref status on archiving, document ID and
   * publication clashes, and thumbnails. It then calls updateURIObject, computes the group
   * differences for indexing and buffers the result and file until the next commit.
   */
  private void moveDatabaseObject(URI uri, Member member, File sourceFile, File parentFolder, String destinationFolder, boolean revert, Group group, Database db, Transaction tr) {

    // Reverts continue past a cancel so that a rollback runs to the end.
    if (wasCancelled() && !revert)
      return;

    // Captured before updateURIObject rewrites the URI, since sub-URIs are looked up under the old
    // location.
    String originalScheme = uri.getScheme();
    String originalHost = uri.getHost().getName();
    Integer originalPort = uri.getPort();
    String originalPath = uri.getPath();

    File targetFile = this.filesToMove.get(sourceFile.getPath());

    // If we are undoing, the target file doesn't exist
    boolean moveFile = false;
    // With no recorded target, the URI is only moved if its file does not exist on disk. Its
    // target is then built from its path relative to parentFolder: source "/r/a/b/c.psml" with
    // parent "/r/a" and destination "/d" gives "/d/b/c.psml".
    if (targetFile == null) {
      if (sourceFile.exists()) {
        error("Found URI "+uri.getId()+" with no target file attached (source is "+sourceFile.getPath()+")");
        return;
      }
      // Create a fake target file
      String relativePath;
      try {
        relativePath = Files.path(parentFolder, sourceFile);
      } catch (IOException e) {
        error("Found URI "+uri.getId()+" with no target file attached (source is "+sourceFile.getPath()+") and failed to create fake target file: "+e.getMessage());
        return;
      }
      targetFile = new File(destinationFolder+File.separator+relativePath);
    } else {
      // real move
      moveFile = true;
      // The reverse pair lets a later revert, which sees the file at its target path, look up the
      // original location.
      this.filesToMove.put(targetFile.getPath(), sourceFile);
    }

    String filterPath = filterPath(targetFile, revert);
    // Builds the new web path from the file's path relative to the destination folder, or to the
    // site prefix when reverting, then URL-encodes it. A file "sub/x.psml" under destination
    // "/ps/a/archive" gets "/ps/a/archive/sub/x.psml".
    String targetPath = RuleUtils.urlEncodeFilepath(revert ? GlobalSettings.getSitePrefix()+"/"+filterPath : this.destination.getDecodedPath()+"/"+filterPath);

    // Check if we can move the target file
    URI targetURI;
    try {
      targetURI = DatabaseQuery.getURIBySchemeHostPortPath(db, this.destination.getScheme(), this.destination.getHost().getName(), this.destination.getPort(), targetPath);
    } catch (QueryFailedException e) {
      error("Failed to load target URI: "+e.getMessage());
      return;
    }
    // Any URI already stored at the target path blocks the move, except when only the letter case
    // changes.
    if (!targetFile.getAbsolutePath().equalsIgnoreCase(sourceFile.getAbsolutePath()) && !handleOverwrite(targetURI))
      return;

    // Check if the URI has a GroupURI
    GroupURI guri = null;
    if (URIRule.isFolder(uri)) {
      try {
        guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getPath()+"/*");
      } catch (QueryFailedException ex) {
        this.currentThread.updateStatus(Status.WARNING, "Failed to find group URI for URI "+uri.getId(), this.logMessages);
      }
    }
    // Check whether the destination is within a shared group folder
    boolean sharedTarget = false;
    if (guri != null) {
      try {
        // If any group folder above or below the target is shared, this folder's group folder path
        // is only changed after the URI update, once the groups are known.
        for (GroupURI tguri : DatabaseQuery.getGroupURIsBySchemeHostPortSuperSubpathCol(db, this.destination.getScheme(), this.destination.getHost().getName(), this.destination.getPort(), targetPath, false, true)) {
          if (GroupURIRule.isShared(db, tguri)) {
            sharedTarget = true;
            break;
          }
        }
      } catch (QueryFailedException ex) {
        this.currentThread.updateStatus(Status.WARNING, "Failed to find group URI for URI "+uri.getId(), this.logMessages);
      }
    }
    // Update the group folder path
    if (guri != null && !sharedTarget) {
      this.currentThread.updateStatus(Status.INPROGRESS, "Updating group folder: "+guri.getPath());
      // The original path is kept as the key so revertMove can restore it.
      this.movedGroupURIs.put(guri.getPath(), guri);
      guri.setPath(targetPath+"/*");
    }

    // If the uri is a folder, move the other objects in it
    Collection<URI> suburis = null;
    if ("folder".equals(uri.getType()) && !revert) {

      // Load the objects
      try {
        // Sub-URIs are loaded under the old path followed by "/" and moved before the folder
        // itself. This makes the folder land in movedFiles after its contents, so its source
        // directory is empty by the time moveFilesForTransaction deletes it.
        suburis = DatabaseQuery.getURIsBySchemeHostPortDirectoryMediaDocumentType(db, originalScheme, originalHost, originalPort, originalPath+"/", null, null, true);
      } catch (QueryFailedException e) {
        error("Failed to load sub-URIs: "+e.getMessage());
        return;
      }

      // Get the objects' URIIDs and free suburis to save some place
      List<Long> subURIIDs = new ArrayList<>(suburis.size());
      for (URI u : suburis)
        subURIIDs.add(u.getId());
      suburis = null;

      // All descendants share the top folder as parentFolder and the top target's on-disk path as
      // destination, so their relative paths resolve from the folder being moved.
      File subRoot = new File(URIRule.getRealPath(originalPath));
      String subDestination = URIRule.getRealPath(targetPath);
      for (Long uriid : subURIIDs) {
        URI subURI = null;
        try {
          subURI = DatabaseQuery.getURIById(db, uriid);
        } catch (QueryFailedException ex) {
          error("Failed to load subURIID "+uriid+": "+ex.getMessage());
          return;
        }
        File source = new File(URIRule.getRealPath(subURI.getPath()));
        moveDatabaseObject(subURI, member, source, subRoot, subDestination, false, group, db, tr);
        if (wasCancelled() || hasError())
          return;
      }
    }

    // Groups the URI is currently indexed in
    Collection<Group> oldGroups = new ArrayList<>();
    try {
      // The public group is left out of both group lists, so it never appears in the added,
      // removed or modified sets.
      oldGroups.addAll(DatabaseQuery.getGroupsByURIIdColNameNotEquals(db, uri.getId(), PUBLIC_GROUP));
    } catch (QueryFailedException e) {
      this.currentThread.updateStatus(Status.WARNING, "Failed to load index groups for URI "+uri.getId(), this.logMessages);
    }

    // Each flag is true only when the move crosses the archive boundary: "/ps/g/archive/x" moving
    // to "/ps/g/x" unarchives, the opposite direction archives, and moves on one side set neither.
    boolean unarchive = uri.getPath().startsWith(this.archivePath) && !targetPath.startsWith(this.archivePath);
    boolean archive = !uri.getPath().startsWith(this.archivePath) && targetPath.startsWith(this.archivePath);

    // Set to old documents if we are archiving
    if (archive && this.removexrefs) {
      try {

        Date changed = new Date();
        // Forward xrefs from the URI in its edit group are marked "Documentation-Old", and each
        // target document gets the same last-modified date.
        List<XLink> xrefs = DatabaseQuery.getXRefsForwardURIGroupFragment(db, uri, GroupRule.getEditGroup(db, group, uri), null);
        for (XLink xl : xrefs) {
          xl.setStatus("Documentation-Old");
          xl.setStatusChangedDate(changed);
          URI target = new XRef(xl).getTargetURI();
          if (target != null)
            target.setLastModified(changed);
        }

      } catch (DatabaseException ex) {
        this.currentThread.updateStatus(Status.WARNING, "Failed to load forward xrefs URI "+uri.getId(), this.logMessages);
      }
    }

    // Check for document ID: if this URI has one, ensure no URI already exists with this ID
    String docid = uri.getDocID();
    boolean newHost = !this.destination.getHost().getName().equals(uri.getHost().getName());
    // The document ID must be unique on the destination host; it is only checked when the host
    // changes or the URI leaves the archive.
    if (docid != null && (newHost || unarchive)) {
      URI otherOne = null;
      try {
        otherOne = DatabaseQuery.getUriByHostDocumentID(db, this.destination.getHost().getName(), docid);
      } catch (QueryFailedException e) {
        error("Failed to load another URI with Document ID "+docid+": "+e.getMessage());
      }
      if (otherOne != null && otherOne.getId().longValue() != uri.getId().longValue()) {
        error("Cannot move "+uri.getDisplayTitle()+" (URIID "+uri.getId()+") because the document with the path "+otherOne.getDecodedPath()+" already has the document ID "+docid);
        return;
      }
    }

    // Check for publication
    try {
      List<Publication> publications = DatabaseQuery.getPublicationsByRootURIGroups(db, uri.getId(), oldGroups.stream().map(Group::getName).toList(), true);
      if (publications != null && !publications.isEmpty()) {
        if (newHost || unarchive) {
          Publication publication = publications.get(0);
          XLink pub_xlink = DatabaseQuery.getXLinkById(db, publication.getXLinkId());
          // if another publication with the same ID found on the target host already exist
          Publication otherOne = DatabaseQuery.getPublicationByPublicationIDHost(db, publication.getId(), this.destination.getHost());
          if (otherOne != null) {
            // we should not prevent the publication to be moved, however we will create a publication with a different ID
            String newId = publication.getId()+"-"+System.currentTimeMillis();
            if (newId.length() > 250)
              newId = newId.substring(newId.length()-250);
            otherOne = DatabaseQuery.getPublicationByPublicationIDHost(db, newId, this.destination.getHost());
            if (otherOne != null) {
              error("Cannot move "+uri.getDisplayTitle()+" (URIID "+uri.getId()+") because the document with ID "+otherOne.getRootURIId()+" already has the publication "+newId+" (try again)");
              return;
            }
            pub_xlink.setContentTitle(newId);
          }
          // On unarchiving, the first publication is unarchived and attached again to the
          // document's "default" locator.
          if (unarchive) {
            // We are unarchiving
            // restore the publication on the default locator of the document
            XLinkRule.unarchiveXLink(pub_xlink);
            Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, "default");
            loc.addPublications(pub_xlink);
          }
        } else if (archive) {
          // We are archiving
          // remove publications from the archived document
          for (Publication publication : publications) {
            XLink pub_xlink = DatabaseQuery.getXLinkById(db, publication.getXLinkId());
            XLinkRule.archiveXLink(pub_xlink);
            Collection<Locator> locators = DatabaseQuery.getLocatorsForPublication(db, pub_xlink);
            for (Locator locator : locators) {
              locator.removePublications(pub_xlink);
            }
            // clear toc caches
            PublicationManager.singleton().clearCachedTOC(publication);
          }
        }
      }
    } catch (DatabaseException ex) {
      error("Failed to check for publication: "+ex.getMessage());
      return;
    }

    // Delete thumbnails if archiving
    if (archive) {
      Thumbnails.deleteThumbnails(uri.getId(), uri.getType());
    }

    // Update the URI object
    this.currentProgress++;
    this.currentThread.updateStatus(Status.INPROGRESS, (revert ? "Reverting": archive ? "Archiving": "Moving")+" URI "+uri.getId()+" - "+filterPath, this.logMessages);
    // The result is built before the update so that its group lists can be filled only when the
    // update succeeds.
    URIToIndex result = new URIToIndex(uri.getId(), guri, unarchive, parentFolder.getAbsolutePath());
    // When the update fails, the URI is neither buffered for commit nor indexed, and its file is
    // not moved.
    if (updateURIObject(db, uri, member, this.destination.getScheme(), this.destination.getHost().getName(), this.destination.getPort(), targetPath, unarchive, archive)) {
      // Add list of groups to reindex
      try {
        Collection<Group> newGroups = DatabaseQuery.getGroupsByURIIdColNameNotEquals(db, uri.getId(), PUBLIC_GROUP);

        // Update the group folder destination
        if (guri != null && sharedTarget) {
          guri.setPath(targetPath+"/*");
          for (Group gp : guri.getGroupsCol()) {
            if (!newGroups.contains(gp))
              gp.removeGroupURIs(guri);
          }
        }

        // Set differences of the groups before and after: old {A, B} and new {B, C} give added
        // {C}, removed {A} and modified {B}.
        result.addedGroups.addAll(newGroups);
        result.addedGroups.removeAll(oldGroups);
        result.removedGroups.addAll(oldGroups);
        result.removedGroups.removeAll(newGroups);
        result.modifiedGroups.addAll(oldGroups);
        result.modifiedGroups.retainAll(newGroups);
      } catch (QueryFailedException e) {
        this.currentThread.updateStatus(Status.WARNING, "Failed to load index groups for URI "+uri.getId(), this.logMessages);
      }

      // Update the last modified date for xrefs
      Date change_date = new Date();
      uri.setLastModified(change_date);
      try {
        // Documents linked by xrefs get the same change date.
        URIRule.updateLastModifiedForXRefs(uri, change_date, db);
      } catch (QueryFailedException ex) {
        error("Failed to update last modified for XRefs URIID "+uri.getId()+": "+ex.getMessage());
        return;
      }

      // Buffered until the next moveAndCommit; if a commit fails, these entries never reach
      // urisToIndex.
      this.movedURIs.add(result);
      if (moveFile) {
        this.movedFiles.add(sourceFile);
      }
    }

    // Commit every 1000 URIs
    if (!wasCancelled() && !hasError() || revert) {
      if (this.currentProgress % 1000 == 0) {
        moveAndCommit(tr, revert);
      }
    }
  }

  /**
   * Applies one batch: renames the buffered files, then commits the database. A file failure or
   * cancel returns false without committing. A commit failure moves this batch's files back. On
   * success the buffered URIs join urisToIndex, except when reverting. An empty batch returns
   * true.
   */
  private boolean moveAndCommit(Transaction tr, boolean revert) {

    if (this.movedFiles.isEmpty() && this.movedURIs.isEmpty()) {
      return true;
    }

    // Commit files
    moveFilesForTransaction(revert);
    // The file buffer is cleared whatever the outcome, because a failure has already been rolled
    // back or reported.
    this.movedFiles.clear();
    if ((hasError() || wasCancelled()) && !revert) {
      // a cancel after the last file was moved rolls the files back here
      if (wasCancelled()) revertFilesMove();
      return false;
    }

    // Commit DB
    try {
      this.currentThread.updateStatus(Status.INPROGRESS, "Committing to database");
      // commitAndStart leaves a transaction open for the next batch.
      tr.commitAndStart();
    } catch (DatabaseException ex) {
      // Rollback files
      revertFilesMove();
      error("Failed to commit transaction: "+ex.getMessage());
      return false;
    }

    // Add the commited moves
    if (!revert)
      this.urisToIndex.addAll(this.movedURIs);
    this.movedURIs.clear();
    return true;
  }

  /**
   * Renames each buffered source to its target. The undo records start empty for every batch, so
   * revertFilesMove only undoes this batch. Files are renamed after their parent folder is
   * ensured. A folder is renamed for a case change; otherwise its target folder is created and the
   * emptied source removed. Errors skip the entry; any error at the end rolls the batch back.
   */
  private void moveFilesForTransaction(boolean revert) {

    // Where we store the move from path to path
    this.filesMoved = new HashMap<>();
    this.foldersCreated = new ArrayList<>();
    this.foldersDeleted = new ArrayList<>();

    for (File source : this.movedFiles) {

      if (wasCancelled() && !revert) {
        // rollback move
        revertFilesMove();
        return; // cancelled
      }

      File target = this.filesToMove.get(source.getPath());
      if (target == null) {
        this.currentThread.updateStatus(Status.WARNING, "Failed to find target file for "+source.getName(), this.logMessages);
        continue;
      }

      // A case-insensitive match of the two paths means the move only changes letter case.
      boolean changingCase = target.getAbsolutePath().equalsIgnoreCase(source.getAbsolutePath());

      // Move the file
      if (source.isFile()) {

        this.currentThread.updateStatus(Status.INPROGRESS, (revert ? "Reverting": this.archiving ? "Archiving": "Moving")+" File "+source.getName(), this.logMessages);

        // A case-only rename is allowed even though the target appears to exist, because on a
        // case-insensitive file system it is the source itself.
        if (target.exists() && !changingCase) {
          error("Target file already exists: "+filterPath(target, revert));
          continue;
        }

        File dad = target.getParentFile();
        // Missing parent folders are created and recorded for rollback.
        if (!ensureTargetFolderExists(dad)) {
          error("Failed to create folder "+filterPath(dad, revert));
          continue;
        }

        try {
          // The mapping is recorded only when the rename happened, and revertFilesMove skips any
          // entry whose source still exists.
          if (!source.renameTo(target)) {
            error("Failed to "+(this.archiving ? "archive" : "move")+" file "+filterPath(target, revert));
            continue;
          }
          this.filesMoved.put(target.getAbsolutePath(), source.getAbsolutePath());
        } catch (Exception e) {
          error("Failed to "+(this.archiving ? "archive" : "move")+" file "+filterPath(target, revert));
        }

      } else if (source.isDirectory()) {

        this.currentThread.updateStatus(Status.INPROGRESS, (this.archiving ? "Archiving" : "Moving")+" Folder "+source.getName(), this.logMessages);

        if (changingCase) {

          // Just rename the directory -- target should not exist
          if (!source.renameTo(target))
            deleteDirectory(source);

        } else {

          // The folder's own contents are moved as separate entries, so the source folder should
          // be empty here and can be deleted. The deletion is recorded so a rollback can create it
          // again.
          if (ensureTargetFolderExists(target)) {
            deleteDirectory(source);
          } else {
            error("Failed to create directory "+filterPath(target, revert));
          }

        }

      }

    }

    // Error
    if (hasError()) {
      // rollback move
      revertFilesMove();
    }
  }

  /**
   * Files.delete only removes an empty directory. It records the folder for rollback when it
   * succeeds, and sets an error with the cause when the folder is missing, not empty or fails
   * otherwise.
   */
  private void deleteDirectory(File source) {

    try {
      java.nio.file.Files.delete(source.toPath());
      this.foldersDeleted.add(source);

    } catch (NoSuchFileException ex) {
      error("Failed to delete source directory "+source.getName()+": no such file or directory");
    } catch (DirectoryNotEmptyException ex) {
      error("Failed to delete source directory "+source.getName()+": directory not empty");
    } catch (IOException ex) {
      error("Failed to delete source directory "+source.getName());
    }
  }

  /**
   * Walks up to the first existing ancestor and creates each missing level on the way back down,
   * recording parents before children. An existing path that is not a directory returns false.
   */
  private boolean ensureTargetFolderExists(File dad) {

    if (dad.exists())
      return dad.isDirectory();
    if (ensureTargetFolderExists(dad.getParentFile())) {
      if (dad.mkdir()) {
        this.foldersCreated.add(dad);
        return true;
      }
    }
    return false;
  }

  /**
   * Undoes one batch of file work: each recorded target is moved back when its source path is
   * free. Created folders are then deleted, and deleted folders created again. Both lists are
   * processed in repeated passes until a pass makes no progress, with a warning for any folders
   * left.
   */
  private void revertFilesMove() {

    this.currentThread.updateStatus(Status.INPROGRESS, "Reverting "+this.filesMoved.size()+" files and "+(this.foldersCreated.size()+this.foldersDeleted.size())+" folders");
    for (Map.Entry<String, String> file : this.filesMoved.entrySet()) {
      File target = new File(file.getKey());
      File source = new File(file.getValue());
      if (!source.exists()) {
        try {
          // FileUtils.moveFile can cross file systems, unlike renameTo.
          FileUtils.moveFile(target, source);
        } catch (IOException e) {
          this.currentThread.updateStatus(Status.WARNING, "Failed to revert file "+target+" to "+source+": "+e.getMessage());
        }
      }
    }

    // deleting created folders
    do {
      // Folders were recorded parent first, and a parent cannot be deleted while its child exists.
      // So "/d/a" and "/d/a/b" need two passes: b first, then a.
      List<File> removed = new ArrayList<>();
      for (File folder : this.foldersCreated) {
        if (folder.exists()) {
          if (folder.delete())
            removed.add(folder);
        } else {
          removed.add(folder);
        }
      }
      // Stopping when a pass removes nothing prevents an endless loop on a folder that cannot be
      // deleted.
      if (removed.isEmpty())
        break;
      this.foldersCreated.removeAll(removed);
    } while (!this.foldersCreated.isEmpty());

    // warning if necessary
    if (!this.foldersCreated.isEmpty()) {
      this.currentThread.updateStatus(Status.WARNING, "Failed to revert creation of "+this.foldersCreated.size()+" folder(s)");
    }

    // recreating deleted folders
    do {
      List<File> created = new ArrayList<>();
      for (File folder : this.foldersDeleted) {
        // mkdir needs the parent in place, so nested deleted folders are recreated over several
        // passes in the same way.
        if (folder.exists() || folder.mkdir()) {
          created.add(folder);
        }
      }
      if (created.isEmpty())
        break;
      this.foldersDeleted.removeAll(created);
    } while (!this.foldersDeleted.isEmpty());

    // warning if necessary
    if (!this.foldersDeleted.isEmpty()) {
      this.currentThread.updateStatus(Status.WARNING, "Failed to revert deletion of '"+this.foldersDeleted.size()+"' folder(s)");
    }
  }

  /**
   * Logs the error.
   * @param message of the error.
   */
  public void error(String message) {
    // The last message is kept so run can pass it to fail after cleanup or revert.
    this.lastError = message;
    this.currentThread.updateStatus(Status.ERROR, message, this.logMessages);
  }

  /**
   * Checks for overwrite, returns true if we can continue
   */
  private boolean handleOverwrite(File existing) {

    // Any existing file or directory at the target blocks the move.
    if (existing.exists()) {
      error("Destination file '"+filterPath(existing)+"' already exists");
      return false;
    }

    return true;
  }

  /**
   * Checks for overwrite, returns true if we can continue
   */
  private boolean handleOverwrite(@Nullable URI target) {

    // Any URI already stored at the target path blocks the move.
    if (target != null) {
      error("Destination URI "+target.getDecodedPath()+"(URIID "+target.getId()+") already exists");
      return false;
    }

    return true;
  }

  /**
   * Filters path to remove context and destination folder.
   */
  private String filterPath(File fullPath) {
    // Uses the destination folder as the base.
    return filterPath(fullPath, false);
  }

  /**
   * Filters path to remove context and destination folder.
   */
  private String filterPath(File fullPath, boolean revert) {
    // Before the destination is resolved, only the file name is shown.
    if (this.destination == null)
      return fullPath.getName();
    // Gives the path relative to the destination's folder on disk, or to the site prefix folder
    // when reverting, with forward slashes: "/web/ps/a/sub/x.psml" under "/web/ps/a" gives
    // "sub/x.psml". It falls back to Files.path and then to the absolute path.
    String destinationFolder = URIRule.getRealPath(Settings.getContextPath(), revert ? GlobalSettings.getSitePrefix() : this.destination.getPath());
    if (fullPath.getAbsolutePath().startsWith(destinationFolder+File.separatorChar)) {
      return fullPath.getAbsolutePath().substring(destinationFolder.length()+1).replace(File.separatorChar, '/');
    }
    try {
      return Files.path(new File(destinationFolder), fullPath);
    } catch (Exception ex) {
      // fall back to the absolute path
    }
    return fullPath.getAbsolutePath();
  }

  /**
   * Rewrites the URI's scheme, host, port and path and updates its group URIs. It adds a "move"
   * history entry with the previous path, then regroups the xlinks on its locators by the default
   * groups before and after the move. Returns false after reporting an error for an unknown host
   * or a database failure.
   */
  private boolean updateURIObject(Database db, URI uri, Member member, String scheme, String host, Integer port, String path, boolean unarchive, boolean archive) {
    try {

      // Get default group for the URI
      Group sourceGroup = URIRule.getDefaultGroupForURI(uri);
      Host hostObj = DatabaseQuery.getHostByName(db, host);
      if (hostObj == null) {
        error("Invalid host "+host);
        return false;
      }
      String previousPath = uri.getPath();
      uri.setScheme(scheme);
      uri.setHost(hostObj);
      uri.setPort(port);
      uri.setPath(path);
      URIRule.updateGroupURIs(db, uri);

      // Add history
      URIRule.addURIHistoryXLink(uri, member, null, null, "move", null, previousPath, null, db);

      // Get the new default group for the URI
      Group destinationGroup = URIRule.getDefaultGroupForURI(uri);

      if (destinationGroup != null) {

        // Get the edit groups for the URI at its destination
        Collection<Group> editGroups = GroupRule.getEditGroups(db, destinationGroup, uri);

        // Change all the xlinks where the group belongs
        Group admin = DatabaseQuery.getGroupByName(db, "admin");
        // LIKE patterns for the xlink roles to regroup. Archiving takes only "Workflow" and
        // "Documentation-Release"; other moves also take their archive- forms and any role
        // starting with "Documentation" or "XRef".
        Object pred = Predicates.predicateXLinkForLocatorContentRoleLike(db, archive ? new String[] {"Workflow",
                "Documentation-Release" } : new String[] {"Workflow",
                "archive-Workflow", "archive-Documentation-Release", "Documentation%", "XRef%" });
        for (Locator loc : uri.getLocatorsCol()) {

          // We only care about initial references
          if (archive && !"default".equals(loc.getFragment()))
            continue;

          // Get all xlinks
          Collection<LocatorForXLink> lfxs = loc.getXLinksForLocatorCol(pred);
          if (lfxs != null) {

            for (LocatorForXLink lfx : lfxs) {

              XLink xl = lfx.getXLink();

              // If the xlinks is not associated with this group ignore it
              if (!XLinkRule.belongsToGroup(xl, sourceGroup))
                continue;

              Collection<Group> newGroups;
              // Workflows and releases with a status take every group of the URI except public,
              // and are archived or unarchived together with their replies.
              if (xl.getStatus() != null && ("Workflow".equals(xl.getContentRole()) || "archive-Workflow".equals(xl.getContentRole()) || "Documentation-Release".equals(xl.getContentRole()) || "archive-Documentation-Release".equals(xl.getContentRole()))) {

                // Workflows and releases use all the groups of the URI
                newGroups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
                newGroups = GroupRule.removePublicGroup(newGroups);
                if (archive) {
                  XLinkRule.archiveXLink(xl);
                  for (XLink reply : xl.getRepliesCol())
                    XLinkRule.archiveXLink(reply);
                } else if (unarchive) {
                  // We cannot unarchive a workflow comment from an archived document
                  if (!XLinks.isDraft(xl) || !"archive-Workflow".equals(xl.getContentRole())) {
                    XLinkRule.unarchiveXLink(xl);
                    for (XLink reply : xl.getRepliesCol()) {
                      // same check for comments
                      if (XLinks.isDraft(reply) && "archive-Workflow".equals(reply.getContentRole()))
                        continue;
                      XLinkRule.unarchiveXLink(reply);
                    }
                  }
                }
              } else if (xl.getContentRole() != null && xl.getContentRole().startsWith("Documentation")) {
                // Documentation xlinks use the edit groups
                newGroups = editGroups;
              } else {
                // All remaining xlinks, such as xrefs, get their groups from
                // XLinkRule.getXRefGroups for the destination group.
                newGroups = XLinkRule.getXRefGroups(xl, destinationGroup, db);
              }

              // Ensure the admin group is part of the list
              if (!newGroups.contains(admin)) {
                // The admin group is always added to the new group set.
                newGroups.add(admin);
              }

              // Modify destination groups if necessary
              if (newGroups != null && GroupRule.areGroupsDifferent(newGroups, XLinkRule.getGroups(xl))) {
                XLinkRule.modifyGroups(db, xl, newGroups);
                for (XLink reply : xl.getRepliesCol()) {
                  XLinkRule.modifyGroups(db, reply, newGroups);
                }
              }
            }
          }
        }

        // Now update the URI's XLink, if there is an XLink
        if (!archive) {
          // Except when archiving, the URI's own xlink, its "uri-properties" replies and its
          // publication replies from the old default group take the destination's edit groups.
          XLink xl = uri.getXLink();
          if (xl != null) {
            XLinkRule.modifyGroups(db, xl, editGroups);
            Collection<XLink> replies = xl.getRepliesCol();
            for (XLink reply : replies) {
              if ("uri-properties".equals(reply.getContentRole())) {
                XLinkRule.modifyGroups(db, reply, editGroups);
              } else if ("publication".equals(reply.getContentRole()) && XLinkRule.belongsToGroup(reply, sourceGroup)) {
                // only modify primary publication
                XLinkRule.modifyGroups(db, reply, editGroups);
              }
            }
          }
        }

        // Modify comments
        if (!this.commentGroups.isEmpty()) {
          Group group = DatabaseQuery.getGroupById(db, getGroupID());
          // Comments and attachments are moved to the comment groups. The returned IDs are
          // collected so run can reindex them after the batch of URI changes.
          this.commentsToIndex.addAll(XLinkRule.modifyGroupsByURI(db, uri, group, this.commentGroups.toArray(new String[0]),
                  Predicates.predicateXLinkForLocatorContentRoleLike(db, new String[] { "Comment",
                          "File Attachment", "archive-Comment",
                          "archive-File Attachment" })));
        }
      }
      return true;
    } catch (DatabaseException ex) {
      error("Failed to "+(archive ? "archive ":"move ")+" URI "+uri.getId()+": "+ex.getMessage());
      return false;
    }
  }

  /**
   * Returns a new instance of this thread.
   *
   * @return new thread instance.
   */
  public static MoveURIThread newInstance(boolean archive, String username, Group group) {
    // Without a parent, the thread reports progress and outcome on itself.
    return new MoveURIThread(archive, username, group, null);
  }

  /**
   * Returns a new instance of this thread.
   *
   * @return new thread instance.
   */
  public static MoveURIThread newInstance(boolean archive, String username, Group group, ProcessThread parent) {
    return new MoveURIThread(archive, username, group, parent);
  }

  /**
   * One selected URI: the ID and optional new name are set when added, and the URI and source file
   * are filled by computeURI during cleanURIsToMove.
   */
  protected static final class URIToMove {
    private final Long uriid;
    private File sourceFile;
    private URI uri = null;
    private final String newName;

    URIToMove(Long u, @Nullable String n) {
      this.uriid = u;
      // An empty name counts as no name, so preMoveFile keeps the original file name.
      if (n != null && !n.isEmpty())
        this.newName = n;
      else
        this.newName = null;
    }

    void computeURI(Database db) throws QueryFailedException {
      this.uri = DatabaseQuery.getURIById(db, this.uriid);
      // The source file is the URI path mapped to disk under the context path.
      this.sourceFile = new File(URIRule.getRealPath(Settings.getContextPath(), this.uri.getPath()));
    }

    public URI getURI() {
      return this.uri;
    }

    File getSourceFile() {
      return this.sourceFile;
    }

    public Long uriid() {
      return this.uriid;
    }

    String newName() {
      return this.newName;
    }
  }

  /**
   * One moved URI as needed for indexing and reverting: the group sets are computed in
   * moveDatabaseObject from the groups before and after, and sourceFolder is the absolute parent
   * folder it was moved from.
   */
  protected static final class URIToIndex {
    private final Long uriid;
    private final GroupURI guri;
    private final List<Group> removedGroups = new ArrayList<>();
    private final List<Group> addedGroups = new ArrayList<>();
    private final List<Group> modifiedGroups = new ArrayList<>();
    private final boolean unarchived;
    private String sourceFolder;

    URIToIndex(Long uid, GroupURI gu, boolean unarchive, String source) {
      this.uriid = uid;
      this.guri = gu;
      this.unarchived = unarchive;
      this.sourceFolder = source;
    }

    List<Group> addedGroups() {
      return this.addedGroups;
    }

    List<Group> removedGroups() {
      return this.removedGroups;
    }

    List<Group> modifiedGroups() {
      return this.modifiedGroups;
    }
  }

  /**
   * The destination is either a URI or a group folder, never both, and each getter reads whichever
   * is set.
   */
  protected final static class Destination {
    private final URI uri;
    private final GroupURI guri;

    public Destination(URI u) {
      this.uri = u;
      this.guri = null;
    }

    public Destination(GroupURI gu) {
      this.uri = null;
      this.guri = gu;
    }

    public String getScheme() {
      return this.uri == null ? this.guri.getScheme() : this.uri.getScheme();
    }

    public Host getHost() {
      return this.uri == null ? this.guri.getHost() : this.uri.getHost();
    }

    public Integer getPort() {
      return this.uri == null ? this.guri.getPort() : this.uri.getPort();
    }

    public String getDecodedPath() {
      return this.uri == null ? GroupURIs.truncatePath(URLCoder.decode(this.guri.getPath())) : this.uri.getDecodedPath();
    }

    public String getPath() {
      return this.uri == null ? GroupURIs.truncatePath(this.guri.getPath()) : this.uri.getPath();
    }
  }
}
