package com.obvavik.version;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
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
import com.obvavik.db.model.XLinkForAttachedXLink;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This thread handles version archives for publications.
 *
 * <p>It asks each document in the publication to archive versions that fits the given criteria at the time.
 * <p>The progress can be obtained at any time on {@link #writeThreadElements(OutputPrinter) }
 *
 */
public final class ArchivePublicationVersionThread extends ProcessThread {

  /**
   * Id of the version to archive
   */
  private final Long versionid;

  /**
   * Total versions to process ; will be set while processing
   */
  private int total = 0;

  /**
   * Current number of versions processed (plus warnings)
   */
  private int current = 0;

  /**
   * Publication
   */
  private final Publication publication;

  /**
   * A new thread archiving a version on all documents of a publication.
   *
   * @param username  The username of the member archiving
   * @param group     The Group
   * @param pub       The Publication
   * @param versionId The id of the version
   */
  public ArchivePublicationVersionThread(String username, Group group, Publication pub, Long versionId) {
    super(username, "Archiving version for publication "+pub.getId(), group);
    this.publication = pub;
    this.versionid = versionId;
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

    this.updateStatus(ProcessStage.Status.INPROGRESS, "Computing versions to process");

    Transaction tr = new Transaction(db);
    int nbcreated = 0;
    try {
      tr.begin();

      // Re-load everything
      Member member = DatabaseQuery.getMemberByUsername(db, getUsername());
      if (member == null)
        throw new DatabaseException("Member not found for username "+getUsername());

      XLink version = DatabaseQuery.getXLinkById(db, this.versionid);
      if (version == null)
        throw new DatabaseException("Version not found for versionid "+this.versionid);

      Collection<XLinkForAttachedXLink> xfaxs = DatabaseQuery.getXLinksForAttachedByAttachedToTitleCreated(db, this.publication.getXLinkId(), version.getContentTitle(), version.getDate());
      this.updateStatus(ProcessStage.Status.INPROGRESS, "Found "+xfaxs.size()+" versions.");
      // Total is twice the number of versions because each one is counted once when archived and
      // once more when it is queued for indexing, so 40 versions give a total of 80.
      this.total = xfaxs.size() * 2; // we will need to send for indexing

      Date date = new Date();

      this.current = 0;

      Map<Long, Long> created = new HashMap<>();
      Map<Long, Long> committed = new HashMap<>();

      // Process versions
      for (XLinkForAttachedXLink xfax : xfaxs) {

        XLink xl = xfax.getXLink();
        URI uri = URIRule.getURIByXLink(xl);
        if (uri == null) {
          // A version whose URI cannot be found is skipped, but it still advances current so the
          // progress stays consistent with the total.
          this.updateStatus(ProcessStage.Status.WARNING, "URI not found for version for ID "+xl.getId());
        } else {
          this.updateStatus(ProcessStage.Status.INPROGRESS, "Archived version for ID "+xl.getId());
          XLinkRule.archiveXLink(xl);
          xl.setModifiedBy(member);
          xl.setModifiedDate(date);

          uri.setLastModified(new Date());
          // Keyed by URI id, so if a document holds several matching versions only the last one
          // archived is queued for indexing and counted in nbcreated.
          created.put(uri.getId(), xl.getId());
        }

        // Stop?
        if (this.wasCancelled()) {
          // Versions already committed in earlier batches stay archived, so they are still
          // reported and queued for indexing below.
          break;
        }

        // The counter is post-incremented, so the first iteration commits straight away because 0
        // % 1000 is 0, and after that a commit happens every 1000 versions (1000, 2000, ...) to
        // keep each transaction bounded.
        if (this.current++ % 1000 == 0) {
          tr.commitAndStart();
          committed.putAll(created);
        }
      }

      nbcreated = created.size();

      if (this.wasCancelled()) {
        // Only the work since the last intermediate commit is rolled back
        tr.abort();
        created = committed;
        nbcreated = created.size();
        tr.begin();
      }
      // Archived versions are committed before indexing starts, so a failure while queueing for
      // the index does not undo the archiving.
      tr.commitAndStart();

      // Add to index queue
      this.updateStatus(ProcessStage.Status.INPROGRESS, "Adding documents to index queue.");

      ChangesManager changes = ChangesManager.getInstance();
      ChangesBatch batch = new ChangesBatch("Archive version on publication "+this.publication.getId());
      changes.startBatch(db, batch);

      for (Map.Entry<Long, Long> xlinkByUriid : created.entrySet()) {

        Long uriid = xlinkByUriid.getKey();
        URI psml = DatabaseQuery.getURIById(db, uriid);
        XLink xl = DatabaseQuery.getXLinkById(db, xlinkByUriid.getValue());
        Collection<Group> gps = DatabaseQuery.getGroupsByURIIdCol(db, uriid);

        changes.archiveVersion(db, batch, psml, xl, gps);

        this.current++;
      }
      changes.completeBatch(db, batch);

      tr.commit();
      // Progress is forced to the total so that skipped versions do not leave the progress short
      // of completion.
      this.current = this.total;

    } catch (StartTransactionException e) {
      fail("Failed to start transaction");
      tr.abort();

    } catch (DatabaseException e) {
      fail("Failed to communicate with database: "+e.getMessage());
      tr.abort();

    } finally {
      // This runs on every exit, including a cancellation, so a cancelled run still reports how
      // many versions it archived (those committed before the cancellation).
      db.close();
      String msg;
      if (nbcreated == 0)
        msg = "No versions were archived";
      else if (nbcreated == 1)
        msg = "1 version was successfully archived";
      else
        msg = nbcreated + " versions were successfully archived";
      // The failure message is recorded before complete is called, so a run that produced warnings
      // ends as failed rather than as a clean success.
      if (hasWarning())
        fail(msg + " and there were some warnings, see process logs for more details.");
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
