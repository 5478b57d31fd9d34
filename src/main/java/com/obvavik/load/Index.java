package com.obvavik.load;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.comment.Comments;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

public final class Index implements LoadingThreadAction {

  private final Map<Long, Boolean> uriids = new HashMap<>();
  private final Map<Long, Boolean> xrefUriids = new HashMap<>();
  private final Map<Long, Long> workflowids = new HashMap<>();
  private Set<Long> commentUris = new HashSet<>();
  private List<Register.PublicationUpdate> publicationUpdates = new ArrayList<>();
  private int alreadyProcessed = 0;
  private boolean cancelled = false;

  private final ProcessThread parent;

  public Index(ProcessThread dad) {
    this.parent = dad;
  }

  public void addWorkflow(@Nullable Long uriid, @Nullable Long workflowid) {
    if (uriid != null && workflowid != null) this.workflowids.put(uriid, workflowid);
  }

  public void addURI(@Nullable Long uriid, boolean created) {
    if (uriid != null) this.uriids.put(uriid, created);
  }

  public void addXrefURI(@Nullable Long uriid, boolean created) {
    // A URI already registered directly is not queued again as an xref, so each URI is indexed
    // only once and counted once in the total.
    if (uriid != null && !this.uriids.containsKey(uriid)) this.xrefUriids.put(uriid, created);
  }

  public void setPublicationUpdates(List<Register.PublicationUpdate> updates) {
    this.publicationUpdates = updates;
  }

  public void setCommentUris(Set<Long> uriids) {
    this.commentUris = uriids;
  }

  @Override
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    out.field("current", this.alreadyProcessed);
    // The total covers direct URIs, xref URIs and publication updates, matching each place that
    // increments alreadyProcessed.
    out.field("total", this.uriids.size() + this.xrefUriids.size() + this.publicationUpdates.size());
    out.field("name", name(), OutputPrinter.FieldOption.XML_TEXT);
    out.endObject();
  }

  @Override
  public String name() {
    return "Index";
  }

  @Override
  public void cancel() {
    this.cancelled = true;
  }

  public void run() {
    ChangesManager changes = ChangesManager.getInstance();

    // Publication updates are not counted in the batch name, only URIs.
    String batchName = "Indexing "  + (this.uriids.size() + this.xrefUriids.size()) + " URIs modified by upload";
    ChangesBatch batch = new ChangesBatch(batchName);

    try (Database db = Database.open()) {
      // Check if the loading process was cancelled
      if (this.cancelled) return;

      // Start the batch
      changes.startBatch(db, batch);

      // Wrap all the database operations in a transaction, and abort if something goes wrong
      Transaction tr = new Transaction(db);
      try {
        tr.begin();

        // Monitor the registered URIs
        for (Map.Entry<Long, Boolean> uriToIndex : this.uriids.entrySet()) {

          // Check if the loading process was cancelled
          if (this.cancelled) break;

          // Failures for a single URI are reported as warnings inside indexURIObjects and do not
          // abort the transaction.
          this.indexURIObjects(uriToIndex.getKey(), uriToIndex.getValue(), db, changes, batch);
        }

        // Also monitor the URIs referenced by Xrefs
        for (Map.Entry<Long, Boolean> uriToIndex : this.xrefUriids.entrySet()) {

          // Check if the loading process was cancelled
          if (this.cancelled) break;

          this.indexURIObjects(uriToIndex.getKey(), uriToIndex.getValue(), db, changes, batch);
        }

        // Monitor the publication changes
        for (Register.PublicationUpdate update : this.publicationUpdates) {

          // Check if the loading process was cancelled
          if (this.cancelled) break;

          Publication pub = update.publication;
          try {

            // Registered new publication
            if (update.type == Register.UpdateType.CREATED) {

              changes.createPublication(db, batch, pub, Collections.emptyList());

            // Publication deleted
            } else if (update.type == Register.UpdateType.DELETED) {

              changes.deletePublication(db, batch, pub, Collections.emptyList());

            // Publication changed
            } else if (update.type == Register.UpdateType.MODIFIED) {

              URI uri = DatabaseQuery.getURIById(db, pub.getRootURIId());

              // A missing root URI only warns; the publication is still counted as processed
              // below.
              if (uri == null) {
                this.parent.updateStatus(ProcessStage.Status.WARNING, "Failed to index publication: Invalid URI ID " + pub.getRootURIId());
              } else {
                changes.modifyPublication(db, batch, pub, Collections.emptyList(), Collections.singleton(uri), Collections.emptyList(), Collections.emptyList());
              }

            // Publication changed id
            } else if (update.type == Register.UpdateType.MODIFIED_ID) {
              // Getting the xlink corresponding to the publication
              XLink pub_xlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
              // Get the publication URIs
              Collection<URI> publicationURIs = DatabaseQuery.getURIsForPublication(db, pub_xlink);
              // Create publication with URIs so the record is valid
              changes.createPublication(db, batch, pub, publicationURIs);
            }

            // Increment the counter
            this.alreadyProcessed++;
            this.parent.updateStatus(ProcessStage.Status.INPROGRESS, "Indexed publication " + pub.getId());

          } catch (DatabaseException ex) {
            // A failed publication is not counted, so current can end below total.
            this.parent.updateStatus(ProcessStage.Status.WARNING, "Failed to index publication " + pub.getId() + ": " + ex.getMessage());
          }
        }

        // Completing the batch
        changes.completeBatch(db, batch);

        // Check if the loading process was cancelled
        if (this.cancelled) {
          tr.abort();
          return;
        }

        // Commit changes
        tr.commit();

      } catch (DatabaseException ex) {
        // Any database error outside the per-item handlers fails the whole process and rolls back
        // every change made so far.
        this.parent.fail("Failed to index : "+ex.getMessage());
        tr.abort();
      }

    } catch (OpenDatabaseException e) {
      this.parent.fail("Failed to open the database:"+e.getMessage());
    }
  }

  /**
   * Indexing changes in the URI, its group memberships and related objects, e.g. workflow
   *
   * @param uriid the uriid of the URI to index
   * @param created whether the URI was created rather than modified
   * @param db DB connection
   * @param changes Changes manager to monitor with the URI operation
   * @param batch the ChangesBatch to contain the changes
   */
  private void indexURIObjects(Long uriid, Boolean created, Database db, ChangesManager changes, ChangesBatch batch) {
    try {

      // Getting the URI associated to the ID
      URI uri = DatabaseQuery.getURIById(db, uriid);
      if (uri == null) {
        this.parent.updateStatus(ProcessStage.Status.WARNING, "Failed to index URI: Invalid URI ID "+uriid);
        // An unknown id is counted as processed, so progress can still reach the total.
        this.alreadyProcessed++;
        return;
      }

      boolean external = URIs.isExternal(uri);
      // External URIs belong to no group, so no group lookup is done for them.
      Collection<Group> grps = external? Collections.emptyList() : DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());

      // Registered new URI
      if (created) {
        changes.createURI(db, batch, uri, grps);

      // URI changed
      } else {
        changes.modifyURI(db, batch, uri, grps);
      }

      // Workflow attached to the URI
      Long workflowid = this.workflowids.get(uri.getId());
      if (workflowid != null) {
        XLink xl = DatabaseQuery.getXLinkById(db, workflowid);
        if (xl != null) {
          // An external URI has no groups, so its workflow is attached to the group running the
          // process instead.
          if (external) grps = Collections.singleton(DatabaseQuery.getGroupById(db, this.parent.getGroupID()));
          changes.createWorkflow(db, batch, xl, grps);
        }
      }

      // Index comments/tasks
      if (this.commentUris.contains(uriid)) {
        Comments.indexCommentsTasksWorkflows(db, uri, changes, batch);
      }

      // Increment the counter
      this.alreadyProcessed++;
      this.parent.updateStatus(ProcessStage.Status.INPROGRESS, "Indexed URI "+uriid);

    } catch (DatabaseException ex) {
      this.parent.updateStatus(ProcessStage.Status.WARNING, "Failed to index URI "+uriid+": "+ex.getMessage());
    }
  }

}
