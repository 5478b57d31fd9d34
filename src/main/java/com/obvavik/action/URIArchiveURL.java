/*
 * Marks external URL URIs of a group as archived in a background thread and records each change in
 * a ChangesManager batch. initThread loads the group, creates an ExternalURIArchiver and starts
 * its batch, and addObject only queues ids of external URIs. When the thread runs, process opens
 * its own database and transaction, archives each URI in turn with a commit per URI, and then
 * completes the batch. writeThreadElements reports progress from the counter that process updates.
 */
package com.obvavik.action;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.psml.PSML;
import com.obvavik.publish.Publisher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Archive one or more URIs corresponding to URLs and cleans up pointers to those URLs
 */
public final class URIArchiveURL implements Action<URI> {

  private @Nullable Group group = null;
  private @Nullable ExternalURIArchiver thread = null;

  protected URIArchiveURL() {}

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    return new EditAllURLsCheck();
  }

  @Override
  public ProcessThread initThread(ActionProcessor<URI> parent, Database db, Transaction tr)
      throws ActionException {

    String groupNameOrID = parent.getGroupName();
    try {
      this.group = GroupRule.getGroup(db, groupNameOrID);
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group "+groupNameOrID+": "+e.getMessage());
    }

    if (this.group == null)
      throw new ActionException("Invalid group " + groupNameOrID);

    // now set up the archiver thread that will do the work here
    this.thread = new ExternalURIArchiver(parent.getMemberUsername(), this.group);
    // The batch is started here, before any URI is queued, and completed at the end of process.
    ChangesManager.getInstance().startBatch(db, this.thread.batch);
    return this.thread;
  }

  /**
   * Adds an external URI in order to be archived.
   *
   * {@inheritDoc}
   *
   * @see Action#addObject(Object, Database)
   */
  @Override
  public void addObject(URI uri, Database db) throws ActionException {
    if (!URIs.isExternal(uri))
      throw new ActionException("Use archive action for non-URLs.", true);

    this.thread.addURI(uri);
  }

  @Override
  public @Nullable Publisher initPublisher(ActionProcessor<URI> parent, Database db, Transaction tr) {
    return null;
  }

  @Override
  public boolean isProcess() {
    return true;
  }

  static class ExternalURIArchiver extends ProcessThread {

    private final ChangesBatch batch;
    private final String username;
    private final List<Long> uriids = new ArrayList<>();

    /**
     * Number of ids handled so far, including ones not found; read by writeThreadElements.
     */
    private int currentProgress = 0;

    /**
     * Create a new thread for archiving URLs
     * @param username The username of the member running it
     * @param group The group to create it in
     */
    ExternalURIArchiver(String username, Group group) {
      super(username, "Archiving URLs", group);
      this.username = username;
      // The batch is labelled with this thread's name.
      this.batch = new ChangesBatch(getName());
    }

    private void addURI(URI uri) {
      this.uriids.add(uri.getId());
    }

    @Override
    public void process() {
      Database db;
      Transaction tr;
      try {
        db = Database.open();
        tr = new Transaction(db);
      } catch (OpenDatabaseException ex) {
        // An open failure returns before the try block, so there is no database to close; later
        // early returns still close it in the finally block.
        updateStatus(ProcessStage.Status.FAILED, "Failed to open database");
        return;
      }
      try {

        Member author;

        try {
          author = DatabaseQuery.getMemberByUsername(db, this.username);
        } catch (QueryFailedException ex) {
          updateStatus(ProcessStage.Status.FAILED, "Failed to load author");
          return;
        }

        updateStatus(ProcessStage.Status.INPROGRESS, "Archiving "+this.uriids.size()+" URLs");

        for (Long uriid : this.uriids) {
          try {
            URI uri = DatabaseQuery.getURIById(db, uriid);
            // Counted before the null check, so missing URIs still advance progress.
            currentProgress++;
            if (uri == null) {
              updateStatus(ProcessStage.Status.ERROR, "Failed to archive URI " + uriid + ": not found");
              continue;
            }
            // The archive date and the last-modified date share one Date instance.
            uri.setArchived(Boolean.TRUE);
            Date date = new Date();
            uri.setDateArchived(date);
            uri.setLastModified(date);
            // add a history xlink
            URIRule.addURIHistoryXLink(uri, author, db);

            // update last modified for the x-refs
            URIRule.updateLastModifiedForXRefs(uri, new Date(), db);

            updateStatus(ProcessStage.Status.INPROGRESS, "Archived URL "+uriid);
            // Commits this URI's changes before recording them in the batch and reindexing its
            // x-refs.
            tr.commitAndStart();

            // record changes for this URI being archived
            ChangesManager.getInstance().archiveURI(db, this.batch, uri, Collections.emptyList());

            // Update x-ref indexes for the source and target uri
            PSML.indexXRefSourceTargetURIsWithBatch(db, uri, this.batch);

          } catch (DatabaseException ex) {
            // A failure on one URI is reported as ERROR and the loop moves on to the next id.
            updateStatus(ProcessStage.Status.ERROR, "Failed to archive URI "+uriid+": "+ex.getMessage());
          }
        }

        // Sets progress to the total so the final report shows completion.
        this.currentProgress = this.uriids.size();

        // The batch is completed even when some URIs failed.
        ChangesManager.getInstance().completeBatch(db, this.batch);

        complete("Successfully archived "+this.uriids.size() + " URLs");
      } finally {
        db.close();
      }
    }

    @Override
    public void writeThreadElements(OutputPrinter out) {
      out.startObject("progress");
      out.field("total", this.uriids.size());
      out.field("current", this.currentProgress);
      out.endObject();
    }
  }

}
