/*
 * Creates edits for a batch of uploaded documents inside one database session. Callers register
 * each document with addURI and then call run. For each registered id, run works out whether the
 * document already existed and who first wrote it, and hands it to a FragmentMediator when it
 * qualifies. It then promotes a newer URL structure link, records an upload history link, and
 * commits in batches. Ids of changed documents and of transcluding documents are gathered in two
 * sets that callers read after run. print reports the number processed against the number
 * registered, and cancel stops the loop at its next check.
 */
package com.obvavik.load;

import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage.Status;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.load.edits.FragmentMediator;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the edits for the documents loaded into a group.
 */
public final class MediateFragments implements LoadingThreadAction {

  /**
   * To log general errors and warnings.
   */
  private static final Logger GENERAL_LOGGER = LoggerFactory.getLogger(MediateFragments.class);

  /**
   * Registered URI ids mapped to true when the document existed before this load (the inverse of
   * justCreated); the map size is the total shown by print.
   */
  private final Map<Long, Boolean> uriids = new HashMap<>();
  /**
   * Ids that are still counted and can still get an upload history link, but are never passed to
   * the mediator.
   */
  private final List<Long> skipUriids = new ArrayList<>();
  private final Map<Long, File> uris = new HashMap<>();      // Backup file for URIs
  private final Map<Long, File> metadatas = new HashMap<>(); // Metadata files for URIs

  private final boolean createXRefs;
  private final boolean editMetadata;

  private final String @Nullable [] uriHistoryEventLabels;

  /**
   * Pending reverts keyed by URI id; ids are removed from it once their batch has been committed.
   */
  private final Map<Long, IncomingFile> toRevert;

  private final @Nullable URL uploadUrl;

  private final ProcessThread parent;

  /**
   * Counts every URI taken through the loop, including those that were not mediated; ids that do
   * not resolve to a URI are not counted.
   */
  private int urisProcessed = 0;
  /**
   * Read between the steps of run so that a cancel from another thread ends the loop at the next
   * check.
   */
  private boolean cancelled = false;

  private final Set<Long> targetTranscludingUris = new HashSet<>();
  private final Set<Long> publicationUpdateUris = new HashSet<>();

  public MediateFragments(ProcessThread parent, boolean createXRefs, boolean editMetadata,
      String @Nullable [] eventLabels, Map<Long, IncomingFile> reverts, @Nullable URL uploadUrl) {
    this.parent = parent;
    this.createXRefs = createXRefs;
    this.editMetadata = editMetadata;
    this.uriHistoryEventLabels = eventLabels;
    this.toRevert = reverts;
    this.uploadUrl = uploadUrl;
  }

  /**
   * A null id is ignored. Registering the same id again replaces its flag, but keeps the earlier
   * backup or metadata file when the new one is null.
   */
  public void addURI(@Nullable Long uriid, boolean justCreated, @Nullable File backup, @Nullable File metadata, boolean skip) {
    if (uriid == null) return;
    this.uriids.put(uriid, !justCreated);
    if (backup != null) {
      this.uris.put(uriid, backup);
    }
    if (metadata != null) {
      this.metadatas.put(uriid, metadata);
    }
    if (skip) {
      this.skipUriids.add(uriid);
    }
  }

  public Set<Long> getTargetTranscludingUris() {
    return this.targetTranscludingUris;
  }

  public Set<Long> getPublicationUpdateUris() {
    return this.publicationUpdateUris;
  }

  @Override
  public String name() {
    return "CreateEdits";
  }

  @Override
  public void cancel() {
    this.cancelled = true;
  }

  @Override
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    out.field("current", this.urisProcessed);
    out.field("total", this.uriids.size());
    out.field("name", name(), OutputPrinter.FieldOption.XML_TEXT);
    out.endObject();
  }

  public void run() {
    // With nothing registered, the status is reported and run stops before the database is opened;
    // a cancel that arrived before run also returns here.
    if (this.uriids.isEmpty()) {
      this.parent.updateStatus(Status.INPROGRESS, "No documents to create edits for");
      return;
    } else if (this.cancelled) return;
    // Open database
    Database db = null;
    try {
      db = Database.open();
    } catch (OpenDatabaseException e) {
      this.parent.fail("Failed to open the database:" + e.getMessage());
      return;
    }
    // Begin transaction
    Transaction tr = new Transaction(db);
    URI uri = null;
    try {
      tr.begin();
      // Get the upload group
      Group uploadGroup = DatabaseQuery.getGroupById(db, this.parent.getGroupID());
      // Get the current member
      Member author = DatabaseQuery.getMemberByUsername(db, this.parent.getUsername());
      UserDetails userdetails = new UserDetailsManager().get(db, author.getId(), false);
      // True when the author holds the edit-all-URLs permission; only then are external URIs
      // mediated.
      boolean uriOwner = PermissionManager.check(author.getId(), userdetails, db, new Permissions(), new EditAllURLsCheck());
      int counter = 0;
      List<Long> edited = new ArrayList<>();
      for (Long uriid : this.uriids.keySet()) {
        if (this.cancelled) break;
        try {
          uri = DatabaseQuery.getURIById(db, uriid);
          // An unknown id is reported and skipped, and is not counted as processed.
          if (uri == null) {
            this.parent.updateStatus(Status.WARNING, "Failed to create Edits: Invalid URI ID "+uriid);
            continue;
          }
          File metadata = this.metadatas.get(uri.getId());
          boolean existing = this.uriids.get(uriid).booleanValue();
          Member origAuthor = null;
          // A document flagged as existing but with no modification XLinks is treated as new and
          // credited to the current author. Otherwise the first link's member is the original
          // author, or null when that link has no member.
          if (existing) {
            List<XLink> xls = DatabaseQuery.getXLinksByURIModification(db, uri.getId(), true);
            if (xls.isEmpty()) {
              origAuthor = author;
              existing = false;
            } else if (xls.get(0).getMember() != null) {
              origAuthor = xls.get(0).getMember();
            }
          } else {
            origAuthor = author;
          }
          // Mediate only when the id is not in the skip list, the document is PSML or has
          // metadata, and it is internal or the author may edit all URLs. For example, an external
          // PSML URI whose author lacks that permission is skipped here but is still counted
          // below.
          if (!this.skipUriids.contains(uri.getId()) && (URIRule.isPSML(uri) || metadata != null) && (!uri.getExternal() || uriOwner)) {
            Group group = GroupRule.getEditGroup(db, uploadGroup, uri);
            // Mediate the document
            FragmentMediator mediator = new FragmentMediator(group, uri, existing, origAuthor, this.uris.get(uriid), metadata, author, this.uploadUrl, db);
            mediator.setCreateXRefs(this.createXRefs);
            mediator.setEditMetadata(this.editMetadata);
            // Checking again here means mediation is not started once cancel has been called.
            if (this.cancelled) break;
            boolean modified = mediator.mediateDocument();
            // Now look for a revised url structure XLink
            XLink structure = DatabaseQuery.getXLinkURIStructureNew(db, uri, group);
            // A new structure link replaces the current one when there is no current one or the
            // current one has a lower id. The old link is marked Documentation-Old, the new link's
            // status is cleared, and the document counts as modified even if mediation changed
            // nothing.
            if (structure != null) {
              XLink old = DatabaseQuery.getXLinkURIStructure(db, uri, group, null);
              if (old == null || old.getId() < structure.getId()) {
                if (old != null) {
                  old.setStatus("Documentation-Old");
                }
                structure.setStatus(null);
                modified = true;
              }
            }
            if (modified) {
              uri.setLastModified(new Date());
              // Changed PSML documents, and the targets they embed, are queued for publication
              // updates.
              if (URIRule.isPSML(uri)) {
                this.publicationUpdateUris.add(uri.getId());
                this.publicationUpdateUris.addAll(mediator.getEmbedTargetUris());
              }
            }
            if (this.cancelled) break;
            List<String> errors = mediator.getErrors();
            if (errors != null && !errors.isEmpty()) {
              this.parent.updateStatus(Status.WARNING, "Failed to create Edits for URI " + uri.getDecodedPath() + " (" + uriid + ")");
              for (String err : errors) {
                this.parent.updateStatus(Status.WARNING, err);
              }
            }
            List<String> warnings = mediator.getWarnings();
            if (!warnings.isEmpty()) {
              this.parent.updateStatus(Status.WARNING, "Found " + warnings.size() + " warning" + (warnings.size() == 1 ? "" : "s") + " when creating Edits for URI " + uri.getDecodedPath() + " (" + uriid + ")");
              for (String w : warnings) {
                this.parent.updateStatus(Status.WARNING, w);
              }
            }
            // Collected whether or not the document was modified.
            this.targetTranscludingUris.addAll(mediator.getTargetTranscludingUris());
            if (modified) {
              this.parent.updateStatus(Status.INPROGRESS, "Created Edits for URI " + uri.getDecodedPath() + " (" + uriid + ")");
            }
          }
          this.urisProcessed++;
          // Only internal URIs get an upload history link; the file bytes are read from disk and
          // attached only for new PSML documents.
          if (!uri.isExternal()) {
            File file = new File(URIRule.getRealPath(uri.getPath()));

            byte[] content = null;
            if (!existing && URIRule.isPSML(uri)) {
              content = Files.readAllBytes(file.toPath());
            }
            URIRule.addURIHistoryXLink(uri, author, uri.getDateCreated(), null, "upload", this.uriHistoryEventLabels, null, null, content, db);
          }
          // This uri was done
          edited.add(uri.getId());
          // The counter is compared before it is incremented, so the first commit comes after 1001
          // documents and each later one after a further 1001. Each commit then drops the
          // committed ids from toRevert.
          if (counter++ == 1000) {
            tr.commitAndStart();
            for (Long uid : edited) {
              this.toRevert.remove(uid);
            }
            edited.clear();
            counter = 0;
          }
        } catch (Throwable ex) {
          String msg = uri == null ? String.valueOf(uriid) : uri.getDecodedPath() + " (" + uriid + ")";
          this.parent.updateStatus(Status.WARNING, "Failed to create Edits for URI " + msg + ": " + ex.getMessage());
          GENERAL_LOGGER.error("Failed to create edits for URI {}", uriid, ex);
        }
      }
      // On cancel, abort discards the work done since the last batch commit; batches already
      // committed stay.
      if (this.cancelled) {
        tr.abort();
        return;
      }
      tr.commit();
    } catch (DatabaseException ex) {
      this.parent.updateStatus(Status.WARNING, "Database error: " + ex.getMessage());
      GENERAL_LOGGER.error("Database error", ex);
    } finally {
      // db is never null here, because a failed open returns before this try block.
      db.close();
      db = null;
    }
  }

}
