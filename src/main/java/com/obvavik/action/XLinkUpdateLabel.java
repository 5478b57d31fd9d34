/*
 * Adds or removes a comma-separated set of labels on a batch of XLinks in a background process.
 * initThread resolves the group, validates the "labels" parameter, builds a LabelUpdater and
 * starts its change batch on the caller's connection. addObject then queues each XLink's id on
 * that updater. The updater's process opens its own connection and reloads each XLink. It changes
 * the labels, stamps the modified date and author, marks the XLink's groups as having modified
 * comments, and commits and records each change before moving on.
 */
package com.obvavik.action;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.permission.EditXLinkCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.comment.Comments;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.publish.Publisher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * One class serves both label actions; the boolean given by the caller decides add or remove.
 * group and updater stay null until initThread fills them.
 */
public final class XLinkUpdateLabel implements Action<XLink> {

  private @Nullable Group group = null;
  private @Nullable LabelUpdater updater = null;
  private final boolean addLabels;

  XLinkUpdateLabel(boolean add) {
    this.addLabels = add;
  }

  @Override
  public PermissionCheck permissionCheck(XLink xl) {
    // Edit permission is checked against the XLink together with the URI that URIRule resolves
    // from it.
    return new EditXLinkCheck(URIRule.getURIByXLink(xl), xl);
  }

  @Override
  public ProcessThread initThread(ActionProcessor<XLink> parent, Database db, Transaction tr) throws ActionException {
    String groupNameOrID = parent.getGroupName();
    try {
      this.group = GroupRule.getGroup(db, groupNameOrID);
    } catch (QueryFailedException e) {
      // A query failure becomes an ActionException with the query message; a group that is not
      // found is rejected separately below.
      throw new ActionException("Failed to load group " +groupNameOrID + ": " + e.getMessage());
    }
    if (this.group == null) throw new ActionException("Invalid group " + groupNameOrID);

    String labelsList = parent.getParameter("labels");
    if (labelsList == null) throw new ActionException("labels parameter missing", true);
    // A missing value and a value that Comments.checkLabels rejects raise the same kind of
    // exception, with the flag set to true in both.
    if (!Comments.checkLabels(null, labelsList)) throw new ActionException("labels parameter invalid", true);

    String[] labels = Strings.split(labelsList, ',');
    this.updater = new LabelUpdater(parent.getMemberUsername(), this.group, labels, this.addLabels);
    // The batch is started on the caller's connection before any XLink is queued; process
    // completes it later on its own connection.
    ChangesManager.getInstance().startBatch(db, this.updater.batch);
    return this.updater;
  }

  @Override
  public void addObject(XLink xlink, Database db) {
    // Depends on initThread having created the updater.
    this.updater.addXLink(xlink);
  }

  @Override
  public @Nullable Publisher initPublisher(ActionProcessor<XLink> parent, Database db, Transaction tr) {
    return null;
  }

  @Override
  public boolean isProcess() {
    return true;
  }

  /**
   * Updates the labels on selected XLinks.
   *
   * <p>Complicated code to handle the case there are tens of thousands of XLinks,
   * it minimises usage of memory and commits each individual update.
   */
  static class LabelUpdater extends ProcessThread {

    private final boolean add;
    private final String[] labels;
    private final ChangesBatch batch;
    private final String username;

    /**
     * Only ids are held; process reloads each XLink one at a time, in the order they were added.
     */
    private final List<Long> xlinkids = new ArrayList<>();
    /**
     * Counts ids that loaded without a database error, including ones not found;
     * writeThreadElements reports it while the process runs.
     */
    private int currentProgress = 0;

    /**
     * Constructor.
     *
     * @param username  the username
     * @param group     the group
     * @param labels    the list of labels
     * @param add       true to add the labels, false to remove them
     */
    LabelUpdater(String username, Group group, String[] labels, boolean add) {
      super(username, add ? "Adding labels to comments/tasks" : "Removing labels from comments/tasks", group);
      this.add = add;
      this.labels = labels;
      this.username = username;
      // The change batch takes this thread's name, so the batch name states whether labels are
      // being added or removed.
      this.batch = new ChangesBatch(getName());
    }

    /**
     * Adds a XLink to update.
     *
     * @param xl the XLink
     */
    private void addXLink(XLink xl) {
      this.xlinkids.add(xl.getId());
    }

    @Override
    public void process() {
      // For example, one label gives "1 label" and three give "3 labels".
      String labelsString = this.labels.length == 1 ? "1 label" : this.labels.length + " labels";

      Database db;
      Transaction tr;
      try {
        // If the database cannot be opened, the run ends with FAILED before any XLink is read.
        db = Database.open();
        tr = new Transaction(db);
      } catch (OpenDatabaseException ex) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to open database");
        return;
      }
      // The finally block closes the connection on every return path once it is open, including
      // failure and cancel.
      try {

        Member author;
        try {
          // This one member is set as the modifier of every updated XLink.
          author = DatabaseQuery.getMemberByUsername(db, this.username);
        } catch (QueryFailedException ex) {
          updateStatus(ProcessStage.Status.FAILED, "Failed to load author");
          return;
        }

        updateStatus(ProcessStage.Status.INPROGRESS, add ? "Adding " + labelsString + " to "  + this.xlinkids.size() + " comments/tasks" :
                                                           "Removing " + labelsString + " from " + this.xlinkids.size() + " comments/tasks");

        for (Long xlid : this.xlinkids) {
          try {
            XLink xl = DatabaseQuery.getXLinkById(db, xlid);
            // Counted before the null check, so an XLink that is not found still moves progress
            // forward.
            this.currentProgress++;
            if (xl == null) {
              updateStatus(ProcessStage.Status.ERROR, "Failed to update XLink " + xlid + ": not found");
              continue;
            }

            if (add) Labels.addLabels(xl, this.labels);
            else Labels.removeLabels(xl, this.labels);
            // One timestamp is shared by the XLink and by each of its groups' comment-modified
            // marks.
            Date modified = new Date();
            xl.setModifiedDate(modified);
            xl.setModifiedBy(author);

            Collection<Group> groups = XLinkRule.getGroups(xl);
            for (Group grp : groups) {
              GroupStateManager.singleton().setCommentsModified(grp, modified);
            }
            updateStatus(ProcessStage.Status.INPROGRESS, (add ? "Added " + labelsString + " to " : "Removed " + labelsString + " from ") + " comment/task " + xlid);
            // Cancellation is checked after the labels change in memory and before the commit. A
            // cancelled item is rolled back, the batch is closed with only the earlier commits,
            // and complete() is never called.
            if (!wasCancelled()) {
              // The commit happens before modifyComment, so each recorded change follows a
              // committed write.
              tr.commitAndStart();
              ChangesManager.getInstance().modifyComment(db, this.batch, xl, groups);
            } else {
              ChangesManager.getInstance().completeBatch(db, this.batch);
              tr.abort();
              return;
            }
          } catch (DatabaseException ex) {
            // A database error skips only this XLink, and the loop moves on to the next id.
            updateStatus(ProcessStage.Status.ERROR, "Failed to update XLink " + xlid + ": " + ex.getMessage());
          }
        }
        // Forces progress to the total, because a load that throws skips the increment.
        this.currentProgress = this.xlinkids.size();
        ChangesManager.getInstance().completeBatch(db, this.batch);
        // The count in the success message is every queued id, including ones that reported
        // errors.
        complete("Successfully " + (add ? "added " + labelsString + " to " : "removed " + labelsString + " from " ) +
            xlinkids.size() + " comments/tasks");
      } finally {
        db.close();
      }
    }

    @Override
    public void writeThreadElements(OutputPrinter out) {
      // For example, 10 queued ids with 4 processed are reported as total 10 and current 4.
      out.startObject("progress");
      out.field("total", this.xlinkids.size());
      out.field("current", this.currentProgress);
      out.endObject();
    }
  }

}
