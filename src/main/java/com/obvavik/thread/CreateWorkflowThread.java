/*
 * Runs in the background to add one workflow XLink to each document, either every document under a
 * folder or a batch of URI IDs added before the thread runs. process first loads the author,
 * assignee, group and target documents. It then creates each workflow and its notification,
 * committing every thousand documents, and finally records every created workflow in a
 * ChangesBatch so it gets indexed. total and current track both phases for writeThreadElements,
 * which reports the progress.
 */
package com.obvavik.thread;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A process thread to create a workflow on the documents of a folder or of a batch of URIs.
 *
 */
public final class CreateWorkflowThread extends ProcessThread {

  /**
   * Workflow object.
   */
  public static class Workflow {

    private final @Nullable Long authorid;
    private final String status;
    private final Date createdate;
    private final @Nullable Date duedate;
    private final @Nullable String priority;
    private final String @Nullable [] labels;
    private final @Nullable Long assignMemid;
    private final @Nullable Long groupid;
    private final @Nullable String content;
    private final String contentType;
    /**
     * Not final because process may switch it to SILENT when there are too many documents.
     */
    private Notify notify; // Will need to reset it to silent if there's more than xx for group.

    /**
     * Only the IDs of the member and group are kept, so process reloads them with its own database
     * connection.
     */
    public Workflow(@Nullable Member author, Date created, String status,
                    @Nullable Date due, @Nullable String priority, @Nullable Long assignee, @Nullable Group grp,
                    @Nullable String content, String ctype, String @Nullable [] labels, Notify not) {
      this.assignMemid = assignee;
      this.authorid = author == null ? null : author.getId();
      this.createdate = created;
      this.notify = not;
      this.content = content;
      this.contentType = ctype;
      this.duedate = due;
      this.groupid = grp == null ? null : grp.getId();
      this.priority = priority;
      this.labels = labels;
      this.status = status;
    }

  }

  /**
   * Fallback for the maxWorkflowNotifications global setting, above which notifications are
   * silenced.
   */
  private static final int MAX_WORKFLOW_NOTIFICATION_PSML = 20;

  private final Workflow workflow;
  /**
   * Set to twice the document count because each document is counted once when its workflow is
   * created and once when it is queued for indexing.
   */
  private int total = 0;
  private int current = 0;

  /**
   * The folder URI ID to process - if null, then process the added URI IDs.
   */
  private final @Nullable Long uriid;

  /**
   * Used only when uriid is null. Duplicate IDs are not filtered, so an ID added twice gets two
   * workflows.
   */
  private final List<Long> uriids = new ArrayList<>();

  /**
   * Creates a new thread to create a workflow for a folder or URI IDs
   *
   * @param username the user creating this thread
   * @param group    the group to which this thread applies
   * @param uri      the folder to process or null for a batch
   * @param wf       the workflow to create
   */
  public CreateWorkflowThread(String username, Group group, @Nullable URI uri, Workflow wf) {
    super(username, "Creating workflow for " + (uri == null ? "batch" : "folder " + uri.getDisplayTitle()),
        group);
    this.uriid = uri == null ? null : uri.getId();
    this.workflow = wf;
  }

  /**
   * Add URI to the batch URI ID list
   *
   * @param id the URI ID.
   */
  public void addURI(Long id) {
    this.uriids.add(id);
  }

  /**
   * This is the main process
   */
  @Override
  public void process() {
    Database db;
    try {
      // If opening fails, the method returns before the try, so the finally block with its summary
      // message does not run; complete is called here instead.
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      fail("Failed to open database: " + ex.getMessage());
      complete("");
      return;
    }
    updateStatus(ProcessStage.Status.INPROGRESS, "Computing documents to process");
    Transaction tr = new Transaction(db);

    boolean withWarnings = false;
    int nbcreated = 0;
    try {
      tr.begin();
      DatabaseQuery.getGroupById(db, getGroupID());

      Member author = this.workflow.authorid == null? null : DatabaseQuery.getMemberById(db, this.workflow.authorid);
      // Returning from inside the try still runs the finally block, which closes the database and
      // completes with "No workflows were created".
      if (author == null) {
        fail("Workflow has no valid author.");
        return;
      }

      // An assignee ID of null or 0 means no assigned member, but the raw ID is still passed on to
      // createWorkflowXLink.
      Member assigned = this.workflow.assignMemid == null || Long.valueOf(0).equals(this.workflow.assignMemid)? null : DatabaseQuery.getMemberById(db, this.workflow.assignMemid);

      Group wgroup = this.workflow.groupid == null? null : DatabaseQuery.getGroupById(db, this.workflow.groupid);
      if (wgroup == null) {
        fail("Workflow has no valid group.");
        return;
      }

      Collection<URI> uris;
      String batchName;

      if (this.uriid != null) {
        URI folder = DatabaseQuery.getURIById(db, this.uriid);
        // The folder ID must point to an existing URI of type "folder", otherwise the thread
        // fails.
        if (folder == null || !"folder".equals(folder.getType())) {
          fail("URI " + this.uriid + " is not a valid folder URI.");
          return;
        }

        // Appending "/" to the folder path limits the search to paths below that folder.
        uris = DatabaseQuery.getURIsBySchemeHostPortSubpath(db, folder.getScheme(), folder.getHost().getName(), folder.getPort(), folder.getPath() + "/", false);
        batchName = "Bulk workflow on folder " + folder.getDecodedPath();
      } else {
        if (this.uriids.isEmpty()) {
          fail("No objects to create version!");
          return;
        } else {
          uris = new ArrayList<>();
          for (Long id : this.uriids) {
            URI uri = DatabaseQuery.getURIById(db, id);
            if (uri == null) {
              updateStatus(ProcessStage.Status.WARNING, "Ignoring URI " + id + " as it no longer exists");
              continue;
            }
            // In a batch, IDs that no longer exist and folders are skipped, each with a warning.
            if (!"folder".equals(uri.getType()))
              uris.add(uri);
            else
              updateStatus(ProcessStage.Status.WARNING, "Ignoring URI " + id + " as it is a folder");
          }
          // The name counts the requested IDs, including any that were skipped.
          batchName = "Bulk workflow on batch with " + this.uriids.size() + " documents";
        }
      }

      updateStatus(ProcessStage.Status.INPROGRESS, "Found " + uris.size() + " documents.");

      int maxpsml = GlobalSettings.getInt("maxWorkflowNotifications", MAX_WORKFLOW_NOTIFICATION_PSML);
      // For example, with a limit of 20 and 21 documents, notify becomes SILENT and a warning is
      // logged. If notify is already SILENT, no warning is raised.
      if (uris.size() > maxpsml && this.workflow.notify != Notify.SILENT) {
        this.workflow.notify = Notify.SILENT;
        updateStatus(ProcessStage.Status.WARNING, "The notify parameter will be ignored as there were more than "+maxpsml+" workflows to create.");
        withWarnings = true;
      }

      total = uris.size() * 2;
      current = 0;

      List<Long[]> created = new ArrayList<>();

      for (URI psml : uris) {
        updateStatus(ProcessStage.Status.INPROGRESS, "Creating workflow for URI " + psml.getDecodedPath());
        XLink xl = null;
        try {
          // If the email step throws EmailException, xl is already set, so the workflow still
          // counts as created.
          xl = XLinkRule.createWorkflowXLink(db, psml, author, this.workflow.createdate, this.workflow.status, this.workflow.priority, this.workflow.assignMemid, assigned, this.workflow.duedate, this.workflow.labels, this.workflow.content, this.workflow.contentType, false, wgroup, true);
          XLinkRule.sendWorkflowNotification(db, tr, psml, xl, this.workflow.notify, null);
        } catch (EmailException ex) {
          updateStatus(ProcessStage.Status.WARNING, "The workflow step has been added, however it could not be emailed to other group members.");
          withWarnings = true;
        } catch (FoundationException ex) {
          updateStatus(ProcessStage.Status.ERROR, RuleUtils.defaultValue(ex.getMessage(), "Failed to create workflow"));
          withWarnings = true;
        }

        // A null xl means creation itself threw, so a second generic error is logged for that
        // document.
        if (xl != null)
          created.add(new Long[]{psml.getId(), xl.getId()});
        else {
          withWarnings = true;
          updateStatus(ProcessStage.Status.ERROR, "Failed to create workflow");
        }

        // Cancelling inside the loop aborts the open transaction, so nbcreated stays 0 and the
        // summary says no workflows were created.
        if (wasCancelled()) {
          tr.abort();
          return;
        }

        // The post-increment tests the value before adding one, so commits happen after the 1st,
        // 1001st, 2001st document and so on.
        if (this.current++ % 1000 == 0) {
          tr.commitAndStart();
        }
      }

      nbcreated = created.size();

      if (wasCancelled()) {
        tr.abort();
        return;
      }
      // Commits the remaining workflows before the indexing phase reads them back by ID.
      tr.commitAndStart();
      updateStatus(ProcessStage.Status.INPROGRESS, "Adding documents to index queue.");

      ChangesManager changes = ChangesManager.getInstance();
      ChangesBatch batch = new ChangesBatch(batchName);
      changes.startBatch(db, batch);
      // Each pair holds the URI ID and then the XLink ID. Both are reloaded, and each workflow
      // adds one to current.
      for (Long[] workflow : created) {
        URI psml = DatabaseQuery.getURIById(db, workflow[0]);
        XLink xl = DatabaseQuery.getXLinkById(db, workflow[1]);

        Collection<Group> uriGroups = DatabaseQuery.getGroupsByURIIdCol(db, psml.getId());
        changes.modifyURI(db, batch, psml, uriGroups);
        changes.createWorkflow(db, batch, xl, uriGroups);
        this.current++;
      }
      changes.completeBatch(db, batch);
      tr.commit();
      // Failed documents never reach the second phase, so current is forced to total to show
      // completion.
      this.current = this.total;
    } catch (StartTransactionException e) {
      fail("Failed to start transaction");
      tr.abort();
    } catch (DatabaseException e) {
      fail("Failed to communicate with database: " + e.getMessage());
      tr.abort();
    } finally {
      db.close();
      db = null;
      String msg;
      // The summary wording depends on nbcreated: none, exactly one, or a count with a note about
      // indexing.
      if (nbcreated == 0)
        msg = "No workflows were created";
      else if (nbcreated == 1)
        msg = "1 workflow was successfully created";
      else
        msg = nbcreated + " workflows were successfully created - they will be available after indexing is complete";

      // With warnings the thread is marked failed first and then completed with the summary.
      if (withWarnings)
        fail(msg + " and there were some warnings and/or errors, see process logs for more details.");
      complete(msg + ".");
    }
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", this.total);
    out.field("current", this.current);
    out.endObject();
  }
}
