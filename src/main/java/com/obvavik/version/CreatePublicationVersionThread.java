package com.obvavik.version;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.xref.XRef;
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
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * This thread handles version creation for all documents of a publication,
 * found by following the references from the root document.
 *
 * <p>It create a list of documents to add versions on, and adds versions iteratively.
 * <p>It adds the documents to the index queue then.
 * <p>The progress can be obtained at any time on {@link #writeThreadElements(OutputPrinter)}
 *
 */
public final class CreatePublicationVersionThread extends ProcessThread {

  /**
   * Maximum number of versions where a notification is sent
   */
  private static final int MAX_VERSION_NOTIFICATION_PSML = 20;

  /** Version details */
  private final Version version;

  /** Total versions to create ; will be set while processing */
  private int total = 0;

  /** Current number of versions created (plus warnings ; may include errors) */
  private int current = 0;

  /** Publication */
  private final Publication publication;

  /**
   * A new thread capable of creating versions for multiple URIs.
   *
   * @param pub       The Publication
   * @param v         The version details
   */
  public CreatePublicationVersionThread(String username, Group group, Publication pub, Version v) {
    super(username, "Creating version for publication "+pub.getId(), group);
    this.publication = pub;
    this.version = v;
  }

  @Override
  public void process() {

    // Open database
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      fail("Failed to open database: "+ex.getMessage());
      complete("");
      return;
    }

    this.updateStatus(ProcessStage.Status.INPROGRESS, "Computing documents to process");

    Transaction tr = new Transaction(db);
    boolean withWarnings = false;
    int nbcreated = 0;
    try {
      tr.begin();

      DatabaseQuery.getGroupById(db, getGroupID());

      // Re-load everything
      Member author = this.version.authorid == null? null : DatabaseQuery.getMemberById(db, this.version.authorid);
      if (author == null) {
        fail("Version has no valid author.");
        // Returning from inside the try still runs the finally block, so the thread is completed
        // with the message "No versions were created".
        return;
      }
      Group wgroup = this.version.groupid == null ? null : DatabaseQuery.getGroupById(db, this.version.groupid);
      if (wgroup == null) {
        fail("Version has no valid group.");
        return;
      }
      URI rootURI = DatabaseQuery.getURIById(db, this.publication.getRootURIId());
      if (rootURI == null) {
        fail("Publication root URI "+ this.publication.getRootURIId() + " is not a valid URI.");
        return;
      }

      Group pubGroup = PublicationManager.getDocumentGroup(db, rootURI, DatabaseQuery.getGroupById(db, this.publication.getDefaultGroupId()));

      // Find documents
      Collection<URI> uris = new ArrayList<>();
      uris.add(rootURI);
      // The root document is added before the scan, so it always gets a version even when it has
      // no references.
      uris = findDescendants(db, rootURI, pubGroup, null, new ArrayList<>(), uris);
      // Loop or loading error already reported
      if (uris == null)
        return;
      this.updateStatus(ProcessStage.Status.INPROGRESS, "Found "+uris.size()+" documents.");

      XLink pubXLink = DatabaseQuery.getXLinkById(db, this.publication.getXLinkId());

      // Notify version if not too many
      int maxURIs = GlobalSettings.getInt("maxVersionNotifications", MAX_VERSION_NOTIFICATION_PSML);
      // When the number of documents exceeds the configured limit (20 by default), notification is
      // forced to silent. For example, 25 documents with a notify setting other than SILENT
      // produce a warning and no emails.
      if (uris.size() > maxURIs && this.version.notify != Notify.SILENT) {
        // Set to silent
        this.version.notify = Notify.SILENT;
        // Warning
        this.updateStatus(ProcessStage.Status.WARNING, "The notify parameter will be ignored as there were more than "+maxURIs+" versions to create.");
        withWarnings = true;
      }

      // Computing list of uris to process
      this.total = uris.size() * 2; // we will need to send for indexing
      this.current = 0;

      // Use map to reduce list of resources
      Map<Long, Long> created = new HashMap<>();
      Map<Long, Long> committed = new HashMap<>();

      // Process URIs
      for (URI psml : uris) {
        this.updateStatus(ProcessStage.Status.INPROGRESS, "Creating version for URI "+psml.getDecodedPath());
        XLink xl = null;
        try {
          xl = XLinkRule.createVersionXLink(db,
              psml,
              this.version.version,
              pubXLink,
              author,
              this.version.createdate,
              this.version.labels,
              this.version.content,
              wgroup,
              this.version.notify,
              null);
        } catch (EmailException ex) {
          xl = XLinkRule.getVersionXLink(db, psml, this.version.version, pubXLink);
          this.updateStatus(ProcessStage.Status.WARNING, "The version has been added, however it could not be emailed to other group members. Error: "+ex.getMessage());
          withWarnings = true;
        } catch (FoundationException ex) {
          this.updateStatus(ProcessStage.Status.ERROR, RuleUtils.defaultValue(ex.getMessage(), "Failed to create version"));
          withWarnings = true;
        }
        // When the version could not be created, xl stays null, so the same document also gets a
        // second "Failed to create version" error.
        if (xl != null)
          created.put(psml.getId(), xl.getId());
        else {
          withWarnings = true;
          this.updateStatus(ProcessStage.Status.ERROR, "Failed to create version");
        }

        // Stop?
        if (this.wasCancelled()) {
          break;
        }
        // The first iteration commits immediately, and after that a commit happens every 1000
        // documents, to keep each transaction bounded.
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
      tr.commitAndStart();

      // Add to index queue
      this.updateStatus(ProcessStage.Status.INPROGRESS, "Adding documents to index queue.");

      ChangesManager changes = ChangesManager.getInstance();
      ChangesBatch batch = new ChangesBatch("Bulk version on publication "+this.publication.getId());
      changes.startBatch(db, batch);

      for (Map.Entry<Long, Long> xlinkByUriid : created.entrySet()) {

        Long uriid = xlinkByUriid.getKey();
        URI psml = DatabaseQuery.getURIById(db, uriid);
        XLink xl = DatabaseQuery.getXLinkById(db, xlinkByUriid.getValue());
        Collection<Group> gps = DatabaseQuery.getGroupsByURIIdCol(db, uriid);

        changes.createVersion(db, batch, psml, xl, gps);

        this.current++;
      }
      changes.completeBatch(db, batch);

      tr.commit();
      this.current = this.total;

    } catch (StartTransactionException e) {
      fail("Failed to start transaction");
      tr.abort();

    } catch (DatabaseException e) {
      fail("Failed to communicate with database: "+e.getMessage());
      tr.abort();

    } finally {
      db.close();
      String msg;
      if (nbcreated == 0)
        msg = "No versions were created";
      else if (nbcreated == 1)
        msg = "1 version was successfully created";
      else
        msg = nbcreated+" versions were successfully created - they will be available after indexing is completed";
      // The failure message is recorded before complete is called, so any warning or error marks
      // the whole run as failed.
      if (withWarnings)
        fail(msg+" and there were some warnings and/or errors, see process logs for more details.");
      complete(msg+".");
    }
  }

  /**
   * Find all descendant of this URI, recursively.
   *
   * @param db               Open database
   * @param uri              The document to scan for children documents
   * @param pubGroup         The publication group for this URI
   * @param contextFragment  The current key (in an XRef)
   * @param ancestors        List of URIs already processed (if one is processed, it is a loop)
   * @param descendants      Current list of descendants to populate (output)
   * @return The list of descendants for this URIid, or null if a loop is detected or the documents could not be loaded.
   */
  private @Nullable Collection<URI> findDescendants(Database db,
      URI uri,
      Group pubGroup,
      String contextFragment,
      Collection<DatabaseQuery.URIFragmentPair> ancestors,
      Collection<URI> descendants) {

    // Add as ancestor
    ancestors.add(new DatabaseQuery.URIFragmentPair(uri.getId(), contextFragment));

    try {
      // Load XRefs for this URI (and fragment if specified)
      Collection<XLink> xrefs = DatabaseQuery.getXRefsForwardURIGroupFragment(db, uri, GroupRule.getEditGroup(db, pubGroup, uri), contextFragment);
      for (XLink xl : xrefs) {
        XRef xref = new XRef(xl);
        // Get target URI
        URI target = xref.getTargetURI();
        if (target == null)
          continue;

        // Add URI in descendants
        if (!"none".equals(xref.getType()) && !descendants.contains(target)) {
          descendants.add(target);
        }

        // Check loop for embed/transclude
        if ("embed".equals(xref.getType()) || "transclude".equals(xref.getType())) {

          String frag = xref.getTargetFragment();
          // The fragment named default is stored as null, so it matches the context fragment of
          // the root, which was recorded as null.
          if ("default".equals(frag))
            frag = null;
          DatabaseQuery.URIFragmentPair targetPair = new DatabaseQuery.URIFragmentPair(target.getId(), frag);

          if (ancestors.contains(targetPair)) {
            fail("XRef loop detected with URI "+target.getId()+" and fragment "+(frag == null ? "default" : frag));
            return null;
          }

          // We have a new one, continue recursively
          if (findDescendants(db, target, pubGroup, frag, new ArrayList<>(ancestors), descendants) == null)
            return null;
        }
      }
      return descendants;

    } catch (DatabaseException ex) {
      fail("Failed to load publication documents: "+ex.getMessage());
      return null;
    }
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", this.total);
    out.field("current", this.current);
    out.endObject();
  }

  /**
   * Version data
   */
  public final static class Version {

    /** version number */
    private final String version;

    /** Author id */
    private final Long authorid;

    /** date */
    private Date createdate;

    /** labels */
    private String @Nullable [] labels;

    /** Whether created by a reviewer */
    @SuppressWarnings("unused")
    private final boolean isReviewer;

    /** Group in which the author is operating */
    private final Long groupid;

    /** Content of the version */
    private final String content;

    /** Notification setting */
    private Notify notify;

    public Version(String text, Member author, Date createDate, boolean isReviewer, Group group, String content, String @Nullable [] labels, Notify notify) {
      this.authorid = author.getId();
      this.createdate = createDate;
      this.notify = notify;
      this.isReviewer = isReviewer;
      this.content = content;
      // Only ids are kept, so the thread can reload the author and group in its own database
      // session.
      this.groupid = group.getId();
      this.labels = labels;
      this.version = text;
    }
  }
}
