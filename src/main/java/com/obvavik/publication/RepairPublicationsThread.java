/*
 * Runs as a process thread that repairs publications for one group, or for the whole server when
 * the group ID is -1. It first removes locator references to archived publication XLinks and
 * commits that work. Then, for each publication, it removes its locator associations and cached
 * TOC. If the root URI path contains "/archive/", it archives the XLink; otherwise it rebuilds the
 * publication tree, caches a fresh numbered TOC and commits. The total and current counters feed
 * the progress written by writeThreadElements. For a group repair, it finally starts indexing
 * threads for the non-admin, non-public groups of the rebuilt publications' root URIs.
 */
package com.obvavik.publication;

import com.obvavik.base.cache.LockRegistry;
import com.obvavik.base.publication.NumberedTOC;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.search.GroupIndexingThread;
import com.obvavik.search.utils.IndexingThreadBase;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationConfig;
import org.obvavik.psml.toc.PublicationTree;

/**
 * Repair any corrupted publications in a group not run by a user.
 * <p>
 * <em>Note:</em> publications from the archive are removed, others are rebuilt.
 */
public final class RepairPublicationsThread extends ProcessThread {

  /** Total number of publications to repair */
  private long total = 0L;

  /** Current number of publications repaired */
  private int current = 0;

  private RepairPublicationsThread(String username, @Nullable Group group) {
    // Without a group the process label says "server" instead of naming a group.
    super(username, "Repairing publications for " + (group == null ? "server" : "group " + group.getName()), group);
  }

  @Override
  public void process() {
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      fail("Failed to open database: " + ex.getMessage());
      // complete is called here because this return comes before the try block, so the finally
      // block that normally calls it never runs.
      complete("");
      return;
    }

    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      updateStatus(ProcessStage.Status.INPROGRESS, "Computing publications number");
      // Archived references are cleaned in their own transaction, which commitAndStart commits
      // before the per-publication work begins.
      List<XLink> archived_pubs = DatabaseQuery.getPublicationXLinksArchivedReferenced(db);
      for (XLink pub_xlink : archived_pubs) {
        updateStatus(ProcessStage.Status.INPROGRESS, "Removing references to archived publication XLinkID " + pub_xlink.getId());
        Collection<Locator> locators = DatabaseQuery.getLocatorsForPublication(db, pub_xlink);
        for (Locator locator : locators) {
          locator.removePublications(pub_xlink);
        }
        // A cancellation here rolls back every reference removal in this first transaction; the
        // return still runs the finally block, which closes the database and calls complete.
        if (wasCancelled()) {
          tr.abort();
          return;
        }
      }
      tr.commitAndStart();

      // Load all publications (a group ID of -1 means the whole server)
      Long groupid = getGroupID();
      Group group = null;
      List<Publication> publications;
      // A value of -1 selects every publication on the server; otherwise group is loaded and kept,
      // because it later decides whether indexing runs.
      if (groupid.longValue() == -1L) {
        publications = DatabaseQuery.getAllPublications(db);
      } else {
        group = DatabaseQuery.getGroupById(db, groupid);
        publications = DatabaseQuery.getPublicationsByGroups(db, List.of(group.getName()), true, 1, -1);
      }
      // total is fixed before the loop, so with 40 publications the first status reads "(1 of
      // 40)", since current counts only finished publications.
      this.total = publications.size();
      updateStatus(ProcessStage.Status.INPROGRESS, "Found " + this.total + " publications to repair");

      // Remove associations between content and publications
      PublicationManager manager = PublicationManager.singleton();
      Set<Group> pubGroups = new HashSet<>();
      for (Publication pub : publications) {
        updateStatus(ProcessStage.Status.INPROGRESS, "Repairing publication " + pub.getId() + " (" + (this.current + 1) + " of " + this.total + ")");

        // Be nice to other threads
        try (LockRegistry.AutoCloseableLock ignore = manager.lockPublicationCache(pub)) {

          // Remove associations
          XLink xlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
          URI rootUri = DatabaseQuery.getURIById(db, pub.getRootURIId());
          Collection<Locator> locators = DatabaseQuery.getLocatorsForPublication(db, xlink);
          for (Locator locator : locators) {
            locator.removePublications(xlink);
          }
          // Now clear cache
          manager.clearCachedTOC(pub);

          // Archive publications are not rebuilt; continue still releases the lock but skips
          // commitAndStart, so their changes are committed with the next rebuilt publication or
          // the final commit.
          if (rootUri.getPath().contains("/archive/")) {
            XLinkRule.archiveXLink(xlink);
            this.current++;
            continue;
          }

          // Get groups
          pubGroups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, rootUri.getId()));

          // Load publication config
          Group pgroup = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
          PublicationConfig pubconfig = manager.getPublicationConfig(pgroup, pub.getType());

          // Process & cache result
          PublicationTree pubtree = manager.createPublicationTree(db, pub, pgroup, pubconfig, new HashMap<>());
          // A cancellation aborts only the current transaction; publications already committed by
          // commitAndStart stay repaired, and the finally block reports how many were done.
          if (wasCancelled()) {
            tr.abort();
            return;
          }
          NumberedTOC toc = new NumberedTOC(pubtree, new FragmentNumbering(), pub.getDefaultGroupId(), pub.getType(), true, new Date(), false);
          manager.putCachedTOC(pub, toc);

          // Be nice to other threads
          tr.commitAndStart();
        }
        this.current++;
      }

      // If in a group, index content
      if (group != null) {
        // Admin and public groups are skipped; each remaining group gets one indexing thread for
        // documents and comments, however many publications it holds.
        for (Group grp : pubGroups) {
          if (GroupRule.isAdminGroup(grp.getName()) || GroupRule.isPublicGroup(grp.getName()) )
            continue;
          updateStatus(ProcessStage.Status.INPROGRESS, "Starting re-indexing group "+grp.getName()+" (in another process thread)");
          GroupIndexingThread thread = GroupIndexingThread.newInstance(getUsername(), "Indexing group after repair publications "+grp.getName(), grp);
          thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.DOCUMENT);
          thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.COMMENT);
          // The indexing threads run independently; this thread does not wait for them before
          // committing and completing.
          ProcessManager.getInstance().start(thread);
        }
      }
      // Commits any archive changes made since the last commitAndStart.
      tr.commit();
    } catch (StartTransactionException ex) {
      fail("Failed to start transaction");
      tr.abort();
    } catch (DatabaseException ex) {
      fail("Failed to communicate with database: " + ex.getMessage());
      tr.abort();
    } finally {
      // Runs after success, failure or cancellation, so the completion message always gives the
      // number of publications processed before the thread stopped.
      db.close();
      db = null;
      complete(this.current + " publications repaired.");
    }
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    // Reports the counters as they stand at the time of the call; total stays 0 until the
    // publications have been loaded.
    out.field("total", this.total);
    out.field("current", this.current);
    out.endObject();
  }

  /**
   * Only creates the thread; the caller must start it through ProcessManager, as the repair
   * generator does.
   */
  public static RepairPublicationsThread newInstance(String username, @Nullable Group group) {
    return new RepairPublicationsThread(username, group);
  }
}
