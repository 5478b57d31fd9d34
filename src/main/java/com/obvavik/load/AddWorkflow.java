/*
 * Adds a workflow link to each document behind a batch of incoming files, all inside one database
 * transaction, and sends a workflow notification for each one. Callers set the optional fields
 * through the setters and then call addWorkflow. Before addWorkflow writes anything, it resolves
 * every file to its URI and loads the user, the group and any assignee. It then creates a link for
 * each URI, registers the link with the indexer and notifies. The cancelled flag set by cancel is
 * checked only before the per-document loop starts.
 */
package com.obvavik.load;

import com.obvavik.base.FoundationException;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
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
import org.obvavik.xmlwriter.XMLWriter;

public final class AddWorkflow implements LoadingThreadAction {

  /** Default maximum number of PSML documents for which workflow notifications are sent */
  private static final int MAX_WORKFLOW_NOTIFICATION_PSML = 20;

  private final LoadingThread parent;
  /**
   * Read only before the per-document loop, so a cancel during the loop does not stop it.
   */
  private boolean cancelled = false;
  private @Nullable String description = null;
  private String contentType = "text/plain";
  private @Nullable String status = null;
  private @Nullable String priority = null;
  private @Nullable Date duedate = null;
  private @Nullable Long assignToID = null;
  private String @Nullable [] labels = null;
  /**
   * UNKNOWN is turned into SILENT by addWorkflow. A large batch can also force SILENT there.
   */
  private @Nullable Notify notification = Notify.SILENT;
  /**
   * Set only after every URI has been processed without a FoundationException.
   */
  private boolean done = false;

  public AddWorkflow(LoadingThread thread) {
    this.parent = thread;
  }

  @Override
  public void cancel() {
    this.cancelled = true;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setNotification(Notify notification) {
    this.notification = notification;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public void setPriority(String priority) {
    this.priority = priority;
  }

  public void setDueDate(Date duedate) {
    this.duedate = duedate;
  }

  public void setAssignTo(Long assignto) {
    this.assignToID = assignto;
  }

  public void setLabels(String[] labels) {
    this.labels = labels;
  }

  @Override
  public String name() {
    return "Workflow";
  }

  @Override
  @Deprecated
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
      // Progress is all-or-nothing: it stays at 0 of 1 however many files there are, until the
      // loop ends.
      out.field("current", this.done ? 1L : 0L);
      out.field("total", 1L);
      out.field("name", name(), OutputPrinter.FieldOption.XML_TEXT);
    out.endObject();
  }

  public void addWorkflow(Collection<IncomingFile> files, Index indexer) {
    // Checked before the database is opened, so a missing or empty status fails without a
    // transaction.
    if (this.status == null || this.status.isEmpty()) {
      this.parent.fail("Status is required to create workflow.");
      return;
    }

    try (Database db = Database.open()) {
      // Check the action hasn't been cancelled
      if (this.cancelled) return;

      // Create a transaction
      Transaction tr = new Transaction(db);
      try {
        tr.begin();

        // Get the assignee
        Member assignto = null;

        // With the default of 20, a batch of 25 documents with any notification other than SILENT
        // is forced silent with a warning. A batch of exactly 20 still notifies.
        int maxPSML = GlobalSettings.getInt("maxWorkflowNotifications", MAX_WORKFLOW_NOTIFICATION_PSML);

        List<URI> psmlURIs = new ArrayList<>();
        Member member;
        Group grp;

        try {
          // All URIs are resolved before any link is created, so a failed lookup aborts before
          // anything is written.
          for (IncomingFile f : files) {
            URI u = DatabaseQuery.getURIById(db, f.getUriID());
            psmlURIs.add(u);
          }

          if (Notify.UNKNOWN.equals(this.notification))
            this.notification = Notify.SILENT;
          else if (psmlURIs.size() > maxPSML && !Notify.SILENT.equals(this.notification)) {
            this.notification = Notify.SILENT;
            this.parent.updateStatus(
                ProcessStage.Status.WARNING,
                "Workflow is added silently as there are more than " + maxPSML + " documents.");
          }

          // Load the objects
          member = DatabaseQuery.getMemberByUsername(db, this.parent.getUsername());
          grp = DatabaseQuery.getGroupById(db, this.parent.getGroupID());

          // An assignee ID of 0 is treated like no assignee and no member is loaded, but the raw
          // ID is still passed on to createWorkflowXLink.
          if (this.assignToID != null && !Long.valueOf(0).equals(this.assignToID))
            assignto = DatabaseQuery.getMemberById(db, this.assignToID);

        } catch (QueryFailedException e) {
          tr.abort();
          this.parent.fail("Failed to load database object: " + e.getMessage());
          return;
        }

        if (this.cancelled) {
          tr.abort();
          return;
        }

        // Process each file
        Date created = new Date();
        for (URI uri : psmlURIs) {
          try {
            XLink xl = XLinkRule.createWorkflowXLink(db,
                uri,
                member,
                created,
                this.status,
                this.priority,
                this.assignToID,
                assignto,
                this.duedate,
                this.labels,
                this.description,
                this.contentType,
                false, grp, false);
            // The indexer is updated only when a link was actually returned.
            if (xl != null) {
              indexer.addWorkflow(uri.getId(), xl.getId());
            }
            XLinkRule.sendWorkflowNotification(db,tr,uri,xl,this.notification,null);
          } catch (EmailException ex) {
            // A mail failure only records a warning, and the loop moves on to the next document.
            this.parent.updateStatus(ProcessStage.Status.WARNING, ex.getMessage());
          } catch (FoundationException ex) {
            this.parent.updateStatus(ProcessStage.Status.WARNING, ex.getMessage());
            // Any other foundation error aborts the whole transaction, discarding the links
            // already made for earlier documents. It returns without calling fail.
            tr.abort();
            return;
          }
          this.parent.updateStatus(ProcessStage.Status.INPROGRESS, "Workflow added ("+this.notification+") to PSML document "+uri.getId());
        }
        this.done = true;
        // The single commit after the loop makes the batch all-or-nothing at the database level.
        tr.commit();

      } catch (DatabaseException ex) {
        tr.abort();
        this.parent.fail("Failed to send notification: " + ex.getMessage());
      }
    } catch (OpenDatabaseException e) {
      this.parent.fail("Failed to open the database:" + e.getMessage());
    }
  }

}
