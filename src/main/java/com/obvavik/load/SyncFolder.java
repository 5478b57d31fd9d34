package com.obvavik.load;

import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.uri.MoveURIThread;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Represents a Sync Folder process thread.
 *
 */
public final class SyncFolder implements LoadingThreadAction {

	/**
	 * Reference to the parent
	 */
	private final LoadingThread parent;

	/**
	 * The archiving thread that allows moving documents.
	 */
	private @Nullable MoveURIThread archiveThread = null;

	/**
	 * Only checked once, right after the transaction begins; a later cancel does not stop the
	 * archive move.
	 */
	private boolean cancelled = false;

	/**
	 * URL to synchronise from
	 */
	private final URL url;

	/**
	 * Instantiates a new sync folder object.
	 *
	 * @param dad  Reference to the parent.
	 * @param dest URL to synchronize from.
	 */
	SyncFolder(LoadingThread dad, URL dest) {
		this.parent = dad;
		this.url = dest;
	}

	/**
	 * Returns the name of this object, requirement of thread
	 *
	 * @return the name of the thread, "Sync"
	 */
	@Override
	public String name() {
		return "Sync";
	}

	/**
	 * Output this thread as an XML element. Possible status values are the same as
	 * defined {@link com.obvavik.base.thread.ProcessStage.Status}
	 *
	 * @param xml The XML Writer
	 */
	@Override
	public void toXML(XMLWriter xml) {
		this.print(new XMLOutputPrinter(xml));
	}

	@Override
	public void print(OutputPrinter out) {
     out.startObject("action");
     // Progress is shown only once the move thread exists; before that, only the name is printed.
     if (archiveThread != null) {
       out.field("current",archiveThread.currentProgress);
       out.field("total",archiveThread.totalUris);
     }
     
     out.field("name",name(), OutputPrinter.FieldOption.XML_TEXT);
     out.endObject();

	}

	@Override
	public void cancel() {
		this.cancelled = true;
	}

	/**
	 * Checks for files in synced directory that are not in file list.
	 *
	 * @param files list of incoming files.
	 */
	public void run(Collection<IncomingFile> files) {

		Database db;
		try {
			db = Database.open();
		} catch (OpenDatabaseException e) {
			this.parent.fail("Failed to open the database:" + e.getMessage());
			return;
		}

		// Transaction
		Transaction tr = new Transaction(db);
		try {
			// begin transaction
			tr.begin();
			
			// cancelled
			if (this.cancelled) {
				// abort transaction
				tr.abort();
				// The aborted transaction is closed by the finally block below.
				return;
			}
			
			// Load group
			Group group = DatabaseQuery.getGroupById(db, this.parent.getGroupID());
			Member member = DatabaseQuery.getMemberByUsername(db, this.parent.getUsername());

			// Find Root folder in the ObvaVik database
			GroupURI guri;
			try {
				guri = GroupURIRule.getDefaultGroupURI(group);
				if (guri == null) {
					this.parent.fail("There is no default Group URI.");
					return;
				}
			} catch (GetCollectionException ex1) {
				this.parent.fail("Failed to load default Group URI.");
				return;
			}
			
			// Get list of URIs in scope that need archiving
			String path = this.url.getPath();
			
			// Make sure path starts with slash
			if (path.isEmpty() || path.charAt(0) != '/') {
				// Normalises to a leading slash, e.g. "docs/a" becomes "/docs/a" and an empty path
				// becomes "/".
				path = '/' + path;
			}
			
			// The subpath is URL-encoded before the lookup, so it is compared in encoded form.
			Collection<URI> uris = DatabaseQuery.getURIsBySchemeHostPortSubpath(
				db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), RuleUtils.urlEncodeFilepath(path), false);

			// copy of pre-existing URI list
			Collection<Long> archiveUriIds = new ArrayList<>();
			for (URI uri : uris) {
				archiveUriIds.add(uri.getId());
			}
			
			// remove files that are already in the loading zone - not to archive them
			for (IncomingFile file : files) {
				// Every URI under the path that is not among the incoming files gets archived. The
				// ones still being loaded are kept.
				archiveUriIds.remove(file.getUriID());
			}
			
			// no files to archive
			if (archiveUriIds.isEmpty()) {
				this.parent.updateStatus(ProcessStage.Status.INPROGRESS, "Syncing: No documents to archive.");
				// Nothing has been written yet, so returning here leaves no partial archive
				// folder.
				return;
			}

			// create archive path
			String archivePath = URIRule.createArchiveFolderPath(db, member, group, guri);

			// make sure name is unique
			String name;
			try {
				name = URIRule.findArchiveName(db, guri, "sync", true, archivePath);
			} catch (QueryFailedException ex2) {
				this.parent.fail("Failed to compute sync archive name.");
				return;
			}

			// append name to path
			archivePath = archivePath + '/' + name;
			URIRule.createFolderPath(db, member, group, guri, archivePath);

			this.parent.updateStatus(ProcessStage.Status.INPROGRESS,
				"Syncing: Archiving " + archiveUriIds.size() + " documents to: " + archivePath);

			// Commit and start a new transaction
			tr.commitAndStart();

			// start moving documents
			this.archiveThread = MoveURIThread.newInstance(true, member.getUsername(), group, this.parent);

			// Create group filter
			this.archiveThread.setCommentGroups(Collections.singletonList(group.getName()));
			this.archiveThread.setDestinationDetails(guri.getScheme(), guri.getHost().getName(), guri.getPort(), archivePath);

			this.archiveThread.setRemoveXRefs(true);

			// set list of uris to archive (move)
			for (Long uriId : archiveUriIds) {
				// Each ID is added once, in the order collected from the database.
				this.archiveThread.addURIToMove(uriId, null);
			}

			// move the documents
			this.archiveThread.run(db, tr);

			// commit transaction
			tr.commit();

		} catch (DatabaseException ex) {
			this.parent.fail("Failed to archive documents for sync: " + ex.getMessage());
			tr.abort();
		} finally {
			// Runs on every path, including the early returns, so the connection is always closed.
			db.close();
			db = null;
		}

	}

}
