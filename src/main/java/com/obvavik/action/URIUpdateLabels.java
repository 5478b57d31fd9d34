/*
 * Adds or removes a fixed set of labels on many URIs in a background process. initThread resolves
 * the group, validates and splits the labels parameter, builds a LabelUpdater and starts its
 * changes batch. addObject only records URI ids. The updater's process later reloads each URI in
 * its own database session, edits its labels, commits one URI at a time and reports each one to
 * the changes batch, which it completes at the end or on cancellation. The add flag fixed at
 * construction chooses between adding and removing.
 */
package com.obvavik.action;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;
import com.obvavik.publish.Publisher;
import com.obvavik.uri.URIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Updates some labels in a collection of URIs
 *
 */
public final class URIUpdateLabels implements Action<URI> {

  private @Nullable Group group = null;

  /**
   * The thread for updating some labels
   */
  private @Nullable LabelUpdater updater = null;

  /**
   * True if to add and false if to delete
   */
  private final boolean addLabels;

  /**
   * @param add If true then will add labels, else removes
   */
  protected URIUpdateLabels(boolean add) {
    this.addLabels = add;
  }

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // External URIs need the broader check covering all URLs; any other URI needs an edit check on
    // itself.
    if (URIs.isExternal(uri))
      return new EditAllURLsCheck();
    else
      return new EditURICheck(uri);
  }

  @Override
  public ProcessThread initThread(ActionProcessor<URI> parent, Database db, Transaction tr) throws ActionException {
    // Check group
    String groupNameOrID = parent.getGroupName();
    try {
      this.group = GroupRule.getGroup(db, groupNameOrID);
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group "+groupNameOrID+": "+e.getMessage());
    }
    if (this.group == null)
      throw new ActionException("Invalid group "+groupNameOrID);

    // The labels parameter must be present and pass URIUtils.checkLabels before it is split on
    // commas, so "a,b" yields two labels.
    String labelsList = parent.getParameter("labels");
    if (labelsList == null)
      throw new ActionException("labels parameter is missing", true);
    if (!URIUtils.checkLabels(null, labelsList))
      throw new ActionException("labels parameter invalid", true);
    String[] labels = Strings.split(labelsList, ',');

    // Initialise updater
    this.updater = new LabelUpdater(parent.getMemberUsername(), this.group, labels, this.addLabels);
    // The batch is started here, with the request's database, before the thread runs; process
    // later reports each modified URI to it and completes it.
    ChangesManager.getInstance().startBatch(db, this.updater.batch);
    return this.updater;
  }

  @Override
  public void addObject(URI uri, Database db) {
    // Only the id is kept; the URI is fetched again inside process.
    this.updater.addURI(uri);
  }

  @Override
  public Publisher initPublisher(ActionProcessor<URI> parent, Database db, Transaction tr) {
    return null;
  }

  @Override
  public boolean isProcess() {
    return true;
  }

  /**
   * A process thread to add or remove labels from a collection of URIs
   */
  static class LabelUpdater extends ProcessThread {

    /**
     * True to ADD labels and False to DELETE them
     */
    private final boolean add;

    /**
     * The labels to be added or deleted
     */
    private final String[] labels;

    /**
     * The batch for the changes
     */
    private final ChangesBatch batch;

    /**
     * The username
     */
    private final String username;

    /**
     * The IDs of the URIs to update
     */
    private final List<Long> uriids = new ArrayList<>();

    /**
     * Number of URIs updated by the task.
     */
    private int currentProgress = 0;

    /**
     * @param username The username of the user initiating the action
     * @param group The group
     * @param labels The labels to be added or removed
     * @param add True to add and False to remove
     */
    LabelUpdater(String username, Group group, String[] labels, boolean add) {
      super(username, add ? "Adding labels to documents" : "Removing labels from documents", group);
      this.add = add;
      this.labels = labels;
      this.username = username;
      this.batch = new ChangesBatch(this.getName());
    }

    private void addURI(URI uri) {
      this.uriids.add(uri.getId());
    }

    public void process() {
      // Builds the wording for the status messages: one label gives "1 label" and three give "3
      // labels".
      String labelsString = this.labels.length == 1? "1 label" : this.labels.length+" labels";
      Database db; Transaction tr;
      try {
        // process opens its own database and transaction instead of reusing the ones passed to
        // initThread. Once the open succeeds, the finally block below closes the database on every
        // path.
        db = Database.open();
        tr = new Transaction(db);
      } catch (OpenDatabaseException ex) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to open database");
        return;
      }
      try {
        Member author;
        try {
          // The author is looked up by the stored username and recorded in each URI's history.
          author = DatabaseQuery.getMemberByUsername(db, this.username);
        } catch (QueryFailedException ex) {
          updateStatus(ProcessStage.Status.FAILED, "Failed to load author");
          return;
        }
        updateStatus(ProcessStage.Status.INPROGRESS, (this.add? "Adding "+labelsString+" to " : "Removing "+labelsString+" from ")+this.uriids.size()+" documents");
        for (Long uriid : this.uriids) {
          try {
            URI uri = DatabaseQuery.getURIById(db, uriid);
            // Progress counts every id attempted, including ids that are not found or fail.
            currentProgress++;
            // A missing URI is reported as an error and skipped rather than ending the run.
            if (uri == null) {
              updateStatus(ProcessStage.Status.ERROR, "Failed to update URI " + uriid + ": not found");
              continue;
            }
            if (this.add) {
              Labels.addLabels(uri, this.labels);
            } else {
              Labels.removeLabels(uri, this.labels);
            }
            URIRule.addURIHistoryXLink(uri, author, db);
            uri.setLastModified(new Date());
            // Cancellation is checked once per URI, after its edits. When the run is cancelled,
            // the batch is completed and the transaction aborted, which discards this URI's edits
            // while the edits committed for earlier URIs remain.
            if (!wasCancelled()) {
              updateStatus(ProcessStage.Status.INPROGRESS, (this.add? "Added "+labelsString+" to " : "Removed "+labelsString+" from ")+" document "+uri.getDecodedPath());
              // Committing each URI and then starting a fresh transaction means a later error or
              // cancellation leaves earlier URIs updated. The publication update and the changes
              // report run after the commit.
              tr.commitAndStart();
              Publications.updateURI(uri);
              ChangesManager.getInstance().modifyURI(db, this.batch, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
            } else {
              ChangesManager.getInstance().completeBatch(db, this.batch);
              tr.abort();
              return;
            }
          } catch (DatabaseException ex) {
            // A database error on one URI is reported, and the loop moves on to the next id.
            updateStatus(ProcessStage.Status.ERROR, "Failed to update URI "+uriid+": "+ex.getMessage());
          }
        }
        // Sets progress to the total so that the final output shows the run as complete.
        this.currentProgress = this.uriids.size();
        ChangesManager.getInstance().completeBatch(db, this.batch);
        complete("Successfully "+(this.add? "added "+labelsString+" to " : "removed "+labelsString+" from ")+this.uriids.size()+" documents");
      } finally {
        db.close();
      }
    }

    public void writeThreadElements(OutputPrinter out) {
      // Reports progress as the number of ids queued and the count attempted so far, for example
      // total 10 and current 4 after four ids.
      out.startObject("progress");
      out.field("total", this.uriids.size());
      out.field("current", this.currentProgress);
      out.endObject();
    }
  }
}
