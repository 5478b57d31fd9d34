package com.obvavik.search;

import com.obvavik.base.thread.ProcessStage;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.search.flint.GroupIndex;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSRequester;
import com.obvavik.search.utils.IndexingThreadBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.indexing.IndexBatch;

/**
 * Indexes again the documents and folders, or the comments and tasks, of a group: the jobs are
 * queued in one batch, and the thread follows the batch until it is done.
 */
public final class GroupIndexingThread extends IndexingThreadBase {

  /** How long to wait between two looks at the batch, in milliseconds. */
  private static final long POLL = 500;

  /** The ID and name of the group, read at once: the starter's database may be closed by the time it runs. */
  private final Long groupId;

  private final String groupName;

  private boolean clear = false;

  private GroupIndexingThread(@Nullable String username, String name, Group group) {
    super(username, name, group);
    this.groupId = group.getId();
    this.groupName = group.getName();
  }

  /**
   * @param username the member who started it, null for the system
   * @param name     what the thread does
   * @param group    the group to index
   * @return a new thread, to start with the process manager
   */
  public static GroupIndexingThread newInstance(@Nullable String username, String name, Group group) {
    return new GroupIndexingThread(username, name, group);
  }

  /**
   * @param clear <code>true</code> to remove the content of the chosen types from the index first
   */
  public void setClear(boolean clear) {
    this.clear = clear;
  }

  @Override
  public void process() {
    Set<INDEXTYPE> types = getTypesToIndex();
    // With no type chosen, the database is never opened.
    if (types.isEmpty()) {
      complete("Nothing to index");
      return;
    }
    IndexMaster master = IndexMaster.getInstance();
    PSRequester requester = new PSRequester(getName());
    IndexBatch batch = new IndexBatch(this.groupId + "/" + this.groupName + "/" + getName());
    GroupIndex index;
    List<Long> uris = new ArrayList<>();
    List<Long> comments = new ArrayList<>();
    updateStatus(ProcessStage.Status.INPROGRESS, "Listing the content of group " + this.groupName);
    // The database is closed before queueing, so the jobs get only the index and the IDs.
    try (Database db = Database.open()) {
      // the group was read by the starter's database, which may be closed by now
      Group g = DatabaseQuery.getGroupById(db, this.groupId);
      // The group may have been deleted since the thread was created.
      if (g == null) {
        fail("Group " + this.groupName + " no longer exists");
        return;
      }
      index = master.getIndex(db, g);
      if (types.contains(INDEXTYPE.DOCUMENT)) uris.addAll(IndexMaster.listURIs(db, g));
      if (types.contains(INDEXTYPE.COMMENT)) comments.addAll(IndexMaster.listComments(db, g));
    } catch (DatabaseException ex) {
      fail("Unable to list the content of group " + this.groupName + ": " + ex.getMessage());
      return;
    }
    if (this.clear) {
      // Clearing counts as one job of the batch, so the batch finishes only once clearing is done
      // too.
      batch.increaseTotal(1);
      // All types clear "all", otherwise documents clear "uri", and comments alone clear "xlink".
      master.clearIndex(index, types.size() == INDEXTYPE.values().length ? "all"
          : types.contains(INDEXTYPE.DOCUMENT) ? "uri" : "xlink", batch, requester);
    }
    batch.increaseTotal(uris.size() + comments.size());
    // The whole total is added before the batch is marked computed and before any job is queued.
    batch.setComputed();
    queue(master, index, uris, batch, requester, true);
    queue(master, index, comments, batch, requester, false);
    updateStatus(ProcessStage.Status.INPROGRESS, "Indexing " + uris.size() + " documents and " + comments.size() + " comments");
    // Follow the batch so that the process shows when the index is complete.
    while (!batch.isFinished() && !wasCancelled() && master.isRunning()) {
      try {
        Thread.sleep(POLL);
      } catch (InterruptedException ex) {
        // Keeps the interrupt so the caller still sees it.
        Thread.currentThread().interrupt();
        break;
      }
    }
    // A cancelled, unfinished batch is neither failed nor completed here.
    if (!batch.isFinished() && !wasCancelled()) {
      fail("Indexing stopped before group " + this.groupName + " was indexed");
    } else if (batch.isFinished()) {
      complete("Indexed " + uris.size() + " documents and " + comments.size() + " comments of group " + this.groupName);
    }
  }

  private static void queue(IndexMaster master, GroupIndex index, Collection<Long> ids, IndexBatch batch,
      PSRequester requester, boolean uris) {
    for (Long id : ids) {
      if (uris) master.indexURI(index, id, batch, requester);
      else master.indexComment(index, id, batch, requester);
    }
  }

}
