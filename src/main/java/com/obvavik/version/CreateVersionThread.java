package com.obvavik.version;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.rule.GroupRule;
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
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Thread to create a new version of a set of documents.
 *
 * <p>This can then be used to create a version of a folder or some documents in batch.
 *
 */
public final class CreateVersionThread extends ProcessThread {

  /**
   * Default cap on the number of versions that may send notifications; above it notify is forced
   * to silent.
   */
  private static final int MAX_VERSION_NOTIFICATION_PSML = 20;

  /**
   * Attributes shared by the individual versions.
   */
  private final Version version;

  /**
   * For the progress information.
   */
  private int total = 0;
  /**
   * Progress counts two steps per document, one for creating the version and one for queuing the
   * change.
   */
  private int current = 0;

  /**
   * The folder URI where versions will be created.
   */
  private final @Nullable Long uriid;
  /**
   * URIs added one by one for a batch; only used when no folder URI was given.
   */
  private final List<Long> uriids = new ArrayList<>();

  /**
   * Create a new thread to add versions to a database.
   *
   * @param username   The user who created this process.
   * @param group      The group for creating the process.
   * @param uri        The folder that contains the URIs to add a version.
   * @param v          The version to be given
   */
  public CreateVersionThread(String username, Group group, @Nullable URI uri, Version v) {
    // A null URI means a batch of documents supplied through addURI instead of a folder.
    super(username, "Creating version for " + (uri == null ? "batch" : "folder " + uri.getDisplayTitle()), group);
    this.uriid = uri == null ? null : uri.getId();
    this.version = v;
  }

  public void addURI(Long id) {
    this.uriids.add(id);
  }

  @Override
  public void process() {
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      fail("Failed to open database: " + ex.getMessage());
      complete("");
      return;
    }

    this.updateStatus(ProcessStage.Status.INPROGRESS, "Computing documents to process");
    Transaction tr = new Transaction(db);
    boolean withWarnings = false;
    int nbcreated = 0;

    try {
      tr.begin();
      Group group = DatabaseQuery.getGroupById(db, this.getGroupID());

      Member author = this.version.authorid == null ? null : DatabaseQuery.getMemberById(db, this.version.authorid);
      // Author and group are reloaded by id because the thread runs outside the request; if either
      // no longer exists, nothing is created.
      if (author == null) {
        this.fail("Version has no valid author.");
        return;
      }
      Group wgroup = this.version.groupid == null ? null : DatabaseQuery.getGroupById(db, this.version.groupid);
      if (wgroup == null) {
        this.fail("Version has no valid group.");
        return;
      }

      Collection<URI> uris;
      String batchName;
      if (this.uriid != null) {
        URI folder = DatabaseQuery.getURIById(db, this.uriid);
        if (folder == null || !"folder".equals(folder.getType())) {
          this.fail("URI " + this.uriid + " is not a valid folder URI.");
          return;
        }
        // Only URIs under the folder path plus "/" are taken, so the folder itself is excluded.
        uris = DatabaseQuery.getURIsBySchemeHostPortSubpath(db, folder.getScheme(), folder.getHost().getName(), folder.getPort(), folder.getPath() + "/", false);
        batchName = "Bulk version on folder " + folder.getDecodedPath();

      } else if (!this.uriids.isEmpty()) {
        uris = new ArrayList<>();
        for (Long id : this.uriids) {
          URI uri = DatabaseQuery.getURIById(db, id);
          if (uri == null) {
            this.updateStatus(ProcessStage.Status.WARNING, "Ignoring URI " + id + " as it no longer exists");
            continue;
          }
          // Folders in a batch are skipped with a warning, so only documents get versions.
          if (!"folder".equals(uri.getType())) {
            uris.add(uri);
          } else {
            this.updateStatus(ProcessStage.Status.WARNING, "Ignoring URI " + id + " as it is a folder");
          }
        }
        // Counts the ids given, including any folders that were skipped.
        batchName = "Bulk version on batch with "+uriids.size()+" documents";

      } else {
        this.fail("No objects to create version!");
        return;
      }

      this.updateStatus(ProcessStage.Status.INPROGRESS, "Found " + uris.size() + " documents.");

      XLink pubXLink = null;
      // The publication is looked up on the host of the first document, so every document is
      // assumed to share that host.
      if (this.version.publicationid != null && !uris.isEmpty()) {
        Publication publication = DatabaseQuery.getPublicationByPublicationIDHost(db, this.version.publicationid, uris.iterator().next().getHost());
        pubXLink = publication == null ? null : DatabaseQuery.getXLinkById(db, publication.getXLinkId());
      }

      // Setup notifications
      // This can get very large for very large batches
      // This is why we check that the number does not exceed the maxVersionNotifications parameter
      int maxPSML = GlobalSettings.getInt("maxVersionNotifications", MAX_VERSION_NOTIFICATION_PSML);
      // With more than maxPSML documents, for example 21 against the default 20, notifications are
      // turned off for the whole run.
      if (uris.size() > maxPSML && this.version.notify != Notify.SILENT) {
        this.version.notify = Notify.SILENT;
        this.updateStatus(ProcessStage.Status.WARNING, "The notify parameter will be ignored as there were more than " + maxPSML + " versions to create.");
        withWarnings = true;
      }

      // For 10 documents total is 20: 10 creation steps then 10 queuing steps.
      this.total = uris.size() * 2; // includes both version creation and indexing
      this.current = 0;

      Map<Long, Long> created = new HashMap<Long, Long>();
      Map<Long, Long> committed = new HashMap<>();
      for (final URI psml : uris) {
        this.updateStatus(ProcessStage.Status.INPROGRESS, "Creating version for URI " + psml.getDecodedPath());
        XLink xl = null;
        try {
          xl = XLinkRule.createVersionXLink(db, psml, this.version.version, pubXLink, author, this.version.createdate, this.version.labels, this.version.content, wgroup, this.version.notify, null);
        } catch (EmailException ex) {
          xl = XLinkRule.getVersionXLink(db, psml, this.version.version, pubXLink);
          this.updateStatus(ProcessStage.Status.WARNING, "The version has been added, however it could not be emailed to other group members. Error: " + ex.getMessage());
          withWarnings = true;
        } catch (FoundationException ex) {
          this.updateStatus(ProcessStage.Status.ERROR, RuleUtils.defaultValue(ex.getMessage(), "Failed to create version"));
          withWarnings = true;
        }
        // Only versions actually created are queued for indexing and counted in the final message.
        if (xl != null)
          created.put(psml.getId(), xl.getId());
        else {
          withWarnings = true;
          this.updateStatus(ProcessStage.Status.ERROR, "Failed to create version");
        }

        // check cancellation
        // ------------------------------------------------------------------------------------
        if (this.wasCancelled()) {
          break;
        }

        // commit only every 1000 iterations
        // ------------------------------------------------------------------------------------
        if (this.current++ % 1000 == 0) {
          tr.commitAndStart();
          committed.putAll(created);
        }
      }
      nbcreated = created.size();

      if (this.wasCancelled()) {
        // Only the work since the last intermediate commit is rolled back; the versions committed
        // before are still reported and queued for indexing
        tr.abort();
        created = committed;
        nbcreated = created.size();
        tr.begin();
      }
      // Commits the remaining versions before the changes manager reads them back by id.
      tr.commitAndStart();

      // now we have to index these versions
      // ------------------------------------------------------------------------------------
      this.updateStatus(ProcessStage.Status.INPROGRESS, "Adding documents to index queue.");
      ChangesManager changes = ChangesManager.getInstance();
      ChangesBatch batch = new ChangesBatch(batchName);
      changes.startBatch(db, batch);
      for (Map.Entry<Long, Long> xlinkByUriid : created.entrySet()) {
        URI psml = DatabaseQuery.getURIById(db, xlinkByUriid.getKey());
        XLink xl = DatabaseQuery.getXLinkById(db, xlinkByUriid.getValue());
        Collection<Group> gps = GroupRule.getEditGroups(db, group, psml);
        changes.createVersion(db, batch, psml, xl, gps);
        // The second step for each document, bringing current up to total.
        this.current++; // we consider we add 2 steps per document
      }
      changes.completeBatch(db, batch);
      tr.commit();
      this.current = this.total; // we consider we are done now!
    } catch (StartTransactionException e) {
      this.fail("Failed to start transaction");
      tr.abort();
    } catch (DatabaseException e) {
      this.fail("Failed to communicate with database: " + e.getMessage());
      tr.abort();
    } finally {
      // Runs on every exit, including early returns after fail, so the process is always
      // completed.
      db.close();
      db = null;

      String msg;
      if (nbcreated == 0) msg = "No versions were created";
      else if (nbcreated == 1) msg = "1 version was successfully created";
      else msg = nbcreated + " versions were successfully created - they will be available after indexing is completed";
      // Any warning or error marks the process as failed while still reporting how many versions
      // were created.
      if (withWarnings) {
        this.fail(msg + " and there were some warnings and/or errors, see process logs for more details.");
      }
      this.complete(msg + ".");
    }
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", this.total);
    out.field("current", this.current);
    out.endObject();
  }

  public static final class Version {

    /**
     * The version label.
     */
    private final String version;

    /**
     * The id of the version author, if not null.
     */
    private final @Nullable Long authorid;

    /**
     * The date the version is created at.
     */
    private Date createdate;

    /**
     * The labels for the version.
     */
    private String[] labels;

    /**
     * True if the user that creates the version is a reviewer, or false if a contributor.
     */
    private final boolean isReviewer;

    private final @Nullable Long groupid;

    /**
     * The content for the version XLink.
     */
    private final String content;

    /**
     * The notification option for the version.
     */
    private Notify notify;

    /**
     * The id of the publication if this is used.
     */
    private final @Nullable String publicationid;

    public Version(String v, Member a, Date cd, boolean isr, Group grp, String c, String[] l, Notify n, String p) {
      // Only ids of the member and group are kept; the thread reloads them from its own database
      // connection.
      this.authorid = a.getId();
      this.createdate = cd;
      this.notify = n;
      this.isReviewer = isr;
      this.content = c;
      this.groupid = grp.getId();
      this.labels = l;
      this.version = v;
      this.publicationid = p;
    }
  }

}
