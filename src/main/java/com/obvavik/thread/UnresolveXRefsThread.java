package com.obvavik.thread;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.xref.XRef;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Unresolves all forward XRefs from the specified URIs
 */
public final class UnresolveXRefsThread extends ProcessThread {

	/**
	 * Holds IDs of URIs and folders. computeURIs replaces each folder with the URIs beneath it.
	 */
	private final List<Long> urisToProcess = new ArrayList<>();

	private int currentProgress = 0;
	private int totalUris = 0;
	private String lastError = null;

	private UnresolveXRefsThread(String membername, Group group) {
		super(membername, "Unresolve XRefs thread for group " + group.getName(), group);
	}

	public void addURI(Long uriid) {
		this.urisToProcess.add(uriid);
	}

	@Override
	public void writeThreadElements(OutputPrinter out) {
		out.startObject("progress");
		out.field("total", this.totalUris);
		out.field("current", this.currentProgress);
		out.endObject();
	}

	/**
	 * Run the unresolve process in its own transaction
	 */
	@Override
	public void process() {
		// Open database
		Database db;
		Transaction tr;
		try {
			db = Database.open();
			tr = new Transaction(db);
		} catch (OpenDatabaseException ex) {
			updateStatus(ProcessStage.Status.FAILED, "Failed to open database");
			return;
		}
		try {
			// Start
			tr.begin();
			// All xref changes either commit together or roll back together when run() reports
			// failure.
			if (run(db, tr)) {
				tr.commit();
			} else {
				tr.abort();
			}
		} catch (StartTransactionException | CommitTransactionException ex) {
			// An exception thrown by run() leaves the transaction neither committed nor aborted
			// here. Only the database is closed.
			updateStatus(ProcessStage.Status.FAILED, "Failed to handle transaction");
		} finally {
			db.close();
		}
	}

	/**
	 * Returns false after already recording failure through fail/complete or a FAILED status, so
	 * the caller should only abort.
	 */
	public boolean run(Database database, Transaction transaction) {
		if (this.urisToProcess.isEmpty()) {
			fail("No URI to process!");
			complete("Failed");
			return false;
		}
		try {
			Group group = DatabaseQuery.getGroupById(database, getGroupID());
			// Go through the list of URIs and recursively remove all forward links
			// Do it at the end, in one go - search engine updating can be timely
			computeURIs(database);
			if (hasError() || wasCancelled()) {
				if (this.lastError != null) {
          fail(this.lastError);
        }
				complete("Failed");
				return false;
			}
			// Check what we need to index
			this.totalUris = this.urisToProcess.size();
			updateStatus(ProcessStage.Status.INPROGRESS, "Found " + this.totalUris + " URIs to unresolve");
			List<URI> toIndex = new ArrayList<>();
			this.totalUris = this.urisToProcess.size();
			for (Long uriid : this.urisToProcess) {
				toIndex.addAll(removeXrefs(uriid, group, database));
			}
			// Index these URIs
			transaction.commitAndStart();
			// Creates the changes for the indexing to pick them up
			ChangesManager changes = ChangesManager.getInstance();
			String batchName = "Unresolving xrefs for "+this.totalUris+" document"+(this.totalUris==1?"":"s");
			ChangesBatch batch = new ChangesBatch(batchName);
			changes.startBatch(database, batch);
			for (URI uri : toIndex) {
				// The URI is modified under every group that contains it, not only this thread's
				// group.
				changes.modifyURI(database, batch, uri, DatabaseQuery.getGroupsByURIIdCol(database, uri.getId()));
			}
			// Commit all the changes
			changes.completeBatch(database, batch);
			complete("Successfully unresolved "+this.totalUris+" document"+(this.totalUris==1?"":"s")+(hasWarning()?" with some warnings, see logs":""));
			return true;
		} catch (DatabaseException ex) {
			updateStatus(ProcessStage.Status.FAILED, "Failed to run database query: " + ex.getMessage());
			return false;
		}
	}

	private void computeURIs(Database db) throws QueryFailedException {
		updateStatus(ProcessStage.Status.INPROGRESS, "Computing URIs to unresolve");
		// Iterates over a copy, because expanding a folder adds to and removes from the live list.
		// URIs added by the expansion are not expanded again.
		List<Long> original = new ArrayList<>(this.urisToProcess);
		for (Long uriid : original) {
			URI uri = DatabaseQuery.getURIById(db, uriid);
			// If URI is a folder then we add all the URIs from it to the URIs to index
			if (uri != null && URIRule.isFolder(uri)) {
				// The trailing "/" limits the match to the folder's contents, so a sibling path
				// such as "docs2" does not match "docs".
				Collection<URI> subURIs = DatabaseQuery.getURIsBySchemeHostPortSubpath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getPath()+"/", false);
				this.urisToProcess.addAll(subURIs.stream().map(URI::getId).toList());
				this.urisToProcess.remove(uriid);
			}
			if (wasCancelled() || hasError()) {
        break;
      }
		}
	}


	/**
	 * Removes all the cross-references from URI, and return List of URIs
	 * that need indexing for URIs that have changed
	 *
	 * @return The URIs
	 */
	private List<URI> removeXrefs(Long uriid, Group group, Database db) {
		List<URI> toIndex = new ArrayList<>();
		try {
			URI uri = DatabaseQuery.getURIById(db, uriid);
			if (uri != null) {
				Date changed = new Date();
				// Get all forward xrefs for the URI
				List<XLink> xrefs = DatabaseQuery.getXRefsForwardURIGroupFragment(db, uri, GroupRule.getEditGroup(db, group, uri), null);
				// Mark all the xrefs as old
				for (XLink xl : xrefs) {
					// Marked as old and not deleted. Both the target and the source are stamped
					// with the same date so they are reindexed.
					xl.setStatus("Documentation-Old");
					xl.setStatusChangedDate(changed);
					URI target = new XRef(xl).getTargetURI();
					if (target != null) {
						target.setLastModified(changed);
						toIndex.add(target);
					}
				}
				uri.setLastModified(changed);
				toIndex.add(uri);
				// Counts only URIs that were found, so progress can end below the total.
				this.currentProgress++;
			}
		} catch (DatabaseException ex) {
			updateStatus(ProcessStage.Status.WARNING, "Failed to load forward xrefs URI " + uriid);
		}
		return toIndex;
	}

	@Override
	public void error(String message) {
		// Kept so run() can pass the last error to fail() when it stops after computeURIs.
		this.lastError = message;
		super.updateStatus(ProcessStage.Status.ERROR, message);
	}

	/**
	 * Create an unresolve XRefs process thread
	 * @param username The username of the user who launched the process
	 * @param group The group where the process needs to be done
	 * @return The new instance
	 */
	public static UnresolveXRefsThread newInstance(String username, Group group) {
		return new UnresolveXRefsThread(username, group);
	}

}
