package com.obvavik.load.edits;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.Immutable;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicate;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.url.DefaultURLCreator;
import com.obvavik.xref.XRefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.jspecify.annotations.Nullable;
import org.obvavik.berlioz.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Mediates edits and XRefs between fragment based documents which have been edited directly
 * and what is in the database already.
 * This class compares XRefs and edits to determine what can be added and what conflicts
 * need resolving manually.
 */
public final class FragmentMediator {

  /**
   * Used when loading metadata.
   */
  private static final String METADATA_FRAGMENT = "default";

  /**
   * Title of the edits xlink when mediating.
   */
  private static final String DOCUMENT_ORIGINAL_TITLE = "Document Original";

  /**
   * Role of the edits xlink when fragment requires human intervention.
   */
  private static final String DOCUMENTATION_ROLE = "Documentation";

  /**
   * Role of the edits xlink when fragment has been deleted.
   */
  private static final String DOCUMENTATION_HIDDEN_ROLE = "Documentation-Hidden";

  /**
   * Role of the edits xlink when fragment no longer requires human intervention.
   */
  private static final String DOCUMENTATION_ORIGINAL_ROLE = "Documentation-Original";

  /**
   * The status of the original edits when they no longer need human intervention.
   */
  private static final String DOCUMENT_OLD_STATUS = "Documentation-Old";

  /**
   * Our logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(FragmentMediator.class);

  /**
   * The group the document being loaded is edited in.
   */
  private final Group group;

  /**
   * The URI being loaded.
   */
  private final URI uri;

  /**
   * The backup of the document being loaded.
   */
  private final @Nullable File backup;

  /**
   * The metadata of the document being loaded.
   */
  private final @Nullable File metadata;

  /**
   * The upload url in case the content has to generate the url.
   */
  private final URL uploadUrl;

  /**
   * The member doing the editing.
   */
  private final Member author;

  /**
   * The member set as the creator of the original edits (may be null).
   */
  private final @Nullable Member originalAuthor;

  /**
   * The database to perform queries and updates against.
   */
  private final Database database;

  /**
   * The fragments of the new content.
   */
  private @Nullable PSMLFragmentMediatorHandler newFragments;

  /**
   * The fragments of the existing content.
   */
  private @Nullable PSMLFragmentMediatorHandler oldFragments;

  /**
   * Whether we can create new XRefs.
   */
  private boolean createXRefs = true;

  /**
   * Whether we can edit metadata.
   */
  private boolean editMetadata = true;

  /**
   * Whether the URI already existed before this upload.
   */
  private final boolean existingURI;

  /**
   * Whether any of the edit content was modified.
   */
  private boolean modified = false;

  /**
   * When the URI was created.
   */
  private final Date uriCreationDate;

  /**
   * When the new edits are created.
   */
  private final Date editsCreationDate;

  /**
   * The list of errors found during mediation.
   */
  private final List<String> errors = new ArrayList<>();

  /**
   * The list of warnings found during mediation.
   */
  private final List<String> warnings = new ArrayList<>();

  /**
   * The set of URIs which need re-validating as some content has changed.
   */
  private final Set<Long> targetTranscludingUris = new HashSet<>();

  /**
   * The set of URIs which need re-validating as some embedded content has changed.
   */
  private final Set<Long> embedTargetUris = new HashSet<>();

  /**
   * @param grp         The group the document is being edited in.
   * @param theuri      The uri to edit.
   * @param existing    Whether the uri currently exists (and hence edits should be created/updated)
   *                    or whether this is a new uri (for which xrefs need creating)
   * @param originalAuthor The user to be set as the creator of the original edits (may be null).
   * @param backupFile  This is the previous version of the document.
   * @param metadataFile This is the metadata to upload.
   * @param author      The user who uploaded the change.
   * @param uploadUrl   The upload URL in case the content needs to reference something.
   * @param db          The database to use.
   */
  public FragmentMediator(Group grp,
      URI theuri,
      boolean existing,
      @Nullable Member originalAuthor,
      @Nullable File backupFile,
      @Nullable File metadataFile,
      Member author,
      URL uploadUrl,
      Database db) throws QueryFailedException {

    // either PSML or metadata
    if (!URIRule.isPSML(theuri) && metadataFile == null)
      throw new IllegalArgumentException("Can only mediate PSML and metadata documents!");

    // group we are using to mediate
    this.group = GroupRule.getEditGroup(db, grp, theuri);
    this.author = author;
    this.originalAuthor = originalAuthor;
    this.database = db;
    this.uri = theuri;
    // The creation date is copied so that later changes to the URI's own date object cannot move
    // the edit dates. A URI without a creation date uses the current time.
    this.uriCreationDate = this.uri.getDateCreated() == null ? new Date() : new Date(this.uri.getDateCreated().getTime());
    // For a brand-new URI with no backup, the new edits are dated at the URI creation time, so
    // they line up with the "Document Original" edits. Otherwise they are dated now.
    this.editsCreationDate = backupFile == null && !existing ? new Date(this.uriCreationDate.getTime()) : new Date();
    this.backup = backupFile;
    this.existingURI = existing;
    this.metadata = metadataFile;
    this.uploadUrl = uploadUrl;
  }

  public void setCreateXRefs(boolean create) {
    this.createXRefs = create;
  }

  public void setEditMetadata(boolean edit) {
    this.editMetadata = edit;
  }

  /**
   * @return The list of errors found while making the edits.
   */
  public List<String> getErrors() {
    return this.errors;
  }

  /**
   * @return The list of warnings which didn't prevent the edits from being made but
   * need to be reported.
   */
  public List<String> getWarnings() {
    return this.warnings;
  }

  /**
   * @return The set of URIs which need re-validating as some content has changed.
   */
  public Set<Long> getTargetTranscludingUris() {
    return this.targetTranscludingUris;
  }
  
  /**
   * @return The set of URIs which need re-validating as some embedded content has changed.
   */
  public Set<Long> getEmbedTargetUris() {
    return this.embedTargetUris;
  }

  /**
   * @return Whether the document has been modified (ie content or edits created).
   */
  public boolean mediateDocument() {
    // Old content must be loaded before new content, because loadNewContent passes the old
    // structure to the new handler. The order after that matters too: handleXRefs sets the
    // modified-xref flags that createEdits reads, and the backup is only moved back after the
    // edits are built.
    if (this.existingURI)
      this.loadExistingContents();

    this.loadNewContent();
    if (this.newFragments != null) {
      if (this.createXRefs)
        this.handleXRefs();

      this.createEdits();
    }

    // move backup into place
    if (this.backup != null && URIRule.isPSML(this.uri)) {
      // The uploaded file at the real path is replaced by the backup, restoring the previous
      // version on disk. Only the edits record the upload.
      File newOne = new File(URIRule.getRealPath(uri.getPath()));
      FileUtils.deleteQuietly(newOne);
      try {
        FileUtils.moveFile(this.backup, newOne);
      } catch (IOException ex) {
        this.errors.add("Failed to move backup to original location: " + ex.getMessage());
      }
    }

    // clean up
    this.newFragments = null;
    this.oldFragments = null;

    if (!this.errors.isEmpty() && LOGGER.isDebugEnabled()) {
      LOGGER.debug("Errors found while creating edits:");
      for (String err : this.errors) {
        LOGGER.debug(err);
      }
    }

    return this.modified;
  }

  /**
   * Loads the uploaded file so that we can compare it later.
   */
  private void loadNewContent() {
    try {
      DefaultURLCreator creator = null;
      // load up the uploaded file so we can compare with what is in database
      if (this.createXRefs) {
        // A URL creator is only needed when xrefs are being created. A user with edit-all-URLs
        // permission is treated as a URI owner by the creator. The timeout is 15000 ms.
        UserDetails userdetails = new UserDetailsManager().get(database, this.author.getId(), false);
        boolean uriOwner = PermissionManager.check(this.author.getId(), userdetails, this.database, new Permissions(), new EditAllURLsCheck());
        creator = new DefaultURLCreator(this.author, uriOwner);
        creator.setTimeout(15000);
      }

      this.newFragments = new PSMLFragmentMediatorHandler(this.uri, this.database, creator, this.uploadUrl);
      if (URIRule.isPSML(this.uri)) {
        File originalFile = new File(URIRule.getRealPath(this.uri.getPath()));
        this.newFragments.setBuildStructure();
        if (this.oldFragments != null)
          this.newFragments.setOldStructure(this.oldFragments.getStructureXML());

        List<String> frags = URIRule.loadFragments(this.uri, this.group, false, this.database);
        // register the fragment IDs already known for this document
        if (frags != null) {
          for (String frag : frags) {
            this.newFragments.addExistingFragmentID(frag);
          }
        }
        this.newFragments.parse(new FileInputStream(originalFile));

      } else {
        // A non-PSML URI reaches here only when a metadata file was given, as the constructor
        // enforces. In that case the metadata file is parsed instead of the document.
        this.newFragments.parse(new FileInputStream(this.metadata));
      }
      this.errors.addAll(this.newFragments.getErrors());
      this.warnings.addAll(this.newFragments.getWarnings());

      for (Pair<String, String> renamed : this.newFragments.getRenamedFragmentIDs()) {
        this.warnings.add("Fragment ID " + renamed.first() + " was renamed to " + renamed.second());
      }

    } catch (SAXException | IOException ex) {
      LOGGER.error("Failed to read the new PSML contents", ex);
      this.errors.add("Failed to read the new PSML contents: " + ex.getMessage());
      // contents read in part are not compared with the old ones
      this.newFragments = null;
    }
  }

  /**
   * Loads in the previous version of the uri so it can be compared with the new version
   */
  private void loadExistingContents() {
    // load up the current contents
    this.oldFragments = new PSMLFragmentMediatorHandler(this.uri, this.database, null, this.uploadUrl);
    if (URIRule.isPSML(this.uri)) {
      this.oldFragments.setBuildStructure();
    }
    try {
      // create resolver to read the original contents (from the backup if there is one)
      DocumentContentResolver resolver = new DocumentContentResolver(this.uri.getId(), this.group.getName());
      // When a backup exists, the previous version is read from the backup, since the real path
      // already holds the upload.
      if (this.backup != null) {
        resolver.setFetcher(new BackupFileURIFetcher(this.backup));
      }
      resolver.setPSMLFormat(true);
      this.oldFragments.parse(resolver.getContent(this.database));
    } catch (SAXException | URIException | IOException ex) {
      LOGGER.error("Failed to read the previous XML contents", ex);
      this.errors.add("Failed to read the previous XML contents: " + ex.getMessage());
    }
    // If parsing failed, oldFragments may be partial or empty. It is still kept, so createEdits
    // will compare against whatever it holds.
    this.errors.addAll(this.oldFragments.getErrors());
  }

  /**
   * Creates the actual edits for us by comparing fragments.
   */
  private void createEdits() {
    // create/update any edits for the fragments in the new content
    for (String newFrag : this.newFragments.getFragments()) {
      // skip the metadata if it can't be edited
      if (this.existingURI && !this.editMetadata && newFrag.equals(METADATA_FRAGMENT)) {
        continue;
      }
      Fragment newOne = this.newFragments.getFragment(newFrag);
      Fragment oldOne = this.oldFragments == null ? null : this.oldFragments.getFragment(newFrag);
      String fragmentID = oldOne == null ? newOne.getFragment() : oldOne.getFragment();

      // whether there is previous content for this document
      boolean existingContent = this.backup != null || this.existingURI;

      try {
        // A fragment deleted in the upload but still live in the database is skipped here. The
        // deletion is handled by the removal loop further down.
        if (newOne.isDeleted() && oldOne != null && !oldOne.isDeleted()) {
          continue; // skip this fragment
        }
        final boolean canOverwrite = this.newFragments.allowsOverwrite(newOne);
        final boolean canCreateNewFragments = this.newFragments.canCreateNewFragments();
        // we only check allowsoverwrite for existing content
        if (existingContent && !canOverwrite && !canCreateNewFragments) {
          continue; // skip this fragment
        }

        // first off if we are changing an existing document we need to create edits
        if (existingContent && (canOverwrite || oldOne == null) && !this.matchContents(newOne, oldOne)) {
          // now to update/create edits we need to see what edits fragment already has
          XLink xl = DatabaseQuery.getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(this.database,
                  this.uri, this.group, fragmentID, true, true, true, null, null, null);
          if (xl == null) {
            // we don't have previous edit so we create Documentation-Old version of previous document original.
            if (oldOne != null) {
              String[] labels = Strings.isEmpty(oldOne.getLabels()) ? null : oldOne.getLabels().split(",");
              String role = oldOne.isDeleted() ? DOCUMENTATION_HIDDEN_ROLE : DOCUMENTATION_ORIGINAL_ROLE;
              String content = oldOne.isDeleted() ? "Content Deleted" : oldOne.getContents().toString();
              String contentType = oldOne.isDeleted() ? "text/plain" : oldOne.getContentType();
              xl = XLinkRule.createEditXLink(this.uri, fragmentID, DOCUMENT_ORIGINAL_TITLE, role, DOCUMENT_OLD_STATUS, true,
                 this.group, null, labels, content, contentType, this.originalAuthor,
                 null, null, null, this.uriCreationDate, this.database);
              this.addEditNotes(oldOne, xl, this.uriCreationDate);
            }
          } else {
            // archive the previous edit as Documentation-Old
            xl.setStatus(DOCUMENT_OLD_STATUS);
            // Only an archived original edit is re-dated to the URI creation date. Other archived
            // edits keep their own date.
            if (DOCUMENT_ORIGINAL_TITLE.equals(xl.getContentTitle())) {
              xl.setDate(this.uriCreationDate);
            }
          }
          // now create the edit for the new content
          String[] labels = Strings.isEmpty(newOne.getLabels()) ? null : newOne.getLabels().split(",");
          String role = newOne.isDeleted() ? DOCUMENTATION_HIDDEN_ROLE : DOCUMENTATION_ROLE;

          String content = newOne.isDeleted() ? "Content Deleted" : newOne.getContents().toString();
          String contentType = newOne.isDeleted() ? "text/plain" : newOne.getContentType();

          xl = XLinkRule.createEditXLink(this.uri, fragmentID, "Document Upload Change", role, null, false,
                  this.group, null, labels, content, contentType, this.editsCreationDate,
                  this.author, this.database);
          this.addEditNotes(newOne, xl, this.editsCreationDate);

          this.modified = true;

          // as contents of this fragment has changed we flag the transcluding URIs for re-validation
          Locator loc = LocatorRule.getLocatorByURIFragment(this.database, this.uri, fragmentID);
          List<URI> turis = DatabaseQuery.getURIsByLocatorTranscludedAllGroups(this.database, loc);
          for (URI turi : turis) {
            this.targetTranscludingUris.add(turi.getId());
          }

        } else if (!existingContent && ((this.createXRefs && newOne.hasModifiedXRefs()) || !URIRule.isPSML(this.uri))) {

          // no previous content so we create the "Document Original" edit
          String[] labels = Strings.isEmpty(newOne.getLabels()) ? null : newOne.getLabels().split(",");
          XLink xl = XLinkRule.createEditXLink(this.uri, fragmentID, DOCUMENT_ORIGINAL_TITLE, DOCUMENTATION_ORIGINAL_ROLE, null, true,
              this.group, null, labels, newOne.getContents().toString(), newOne.getContentType(), this.originalAuthor,
              null, null, null, this.uriCreationDate, this.database);
          this.addEditNotes(newOne, xl, this.uriCreationDate);

          this.modified = true;
        } else if (!existingContent && METADATA_FRAGMENT.equals(newFrag)) {
          String[] labels = Strings.isEmpty(newOne.getLabels()) ? null : newOne.getLabels().split(",");
          // we create the "Document Original" from the contents of the metadata
          XLink xl = XLinkRule.createEditXLink(this.uri, fragmentID, DOCUMENT_ORIGINAL_TITLE, DOCUMENTATION_ORIGINAL_ROLE, null, true,
            this.group, null, labels, newOne.getContents().toString(), newOne.getContentType(), this.originalAuthor,
            null, null, null, this.uriCreationDate, this.database);
          this.addEditNotes(newOne, xl, this.uriCreationDate);
          this.modified = true;
        }
      } catch (DatabaseException ex) {
        LOGGER.error("Failed to create edit for fragment {}", fragmentID, ex);
        this.errors.add("Failed to create edit for fragment " + fragmentID);
      }
    }

    // create/update any edits for fragments which are removed
    if (this.oldFragments != null) {
      for (String oldFrag : this.oldFragments.getFragments()) {
        // skip the metadata if it can't be edited
        if (this.existingURI && !this.editMetadata && oldFrag.equals(METADATA_FRAGMENT)) {
          continue;
        }
        Fragment oldFragObj = this.oldFragments.getFragment(oldFrag);
        Fragment newFragObj = this.newFragments.getFragment(oldFrag);

        boolean canDelete = this.newFragments.allowsOverwrite(newFragObj == null ? oldFragObj : newFragObj);
        // deletion of a fragment is only when it is deleted and wasn't previously
        if (!canDelete || (newFragObj != null && !newFragObj.isDeleted()) || oldFragObj.isDeleted()) {
          continue; // skip this fragment
        }
        try {
          // update Documentation-Old, and create new Documentation-Hidden edit
          // now to update/create edits we need to see what edits fragment already has
          XLink dOld = DatabaseQuery.getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(this.database,
                  this.uri, this.group, oldFragObj.getFragment(), true, true, true, null, null, null);
          if (dOld == null) {
            // we don't have previous edit so we create Documentation-Old version of previous document original.
            dOld = XLinkRule.createEditXLink(this.uri, oldFragObj.getFragment(), DOCUMENT_ORIGINAL_TITLE, DOCUMENTATION_ORIGINAL_ROLE, DOCUMENT_OLD_STATUS, true, this.group, null, null, oldFragObj.getContents().toString(), oldFragObj.getContentType(), this.originalAuthor, null, null, null, this.uriCreationDate, this.database);
          } else {
            // archive the previous edit as Documentation-Old
            dOld.setStatus(DOCUMENT_OLD_STATUS);
            if (DOCUMENT_ORIGINAL_TITLE.equals(dOld.getContentTitle())) {
              dOld.setDate(this.uriCreationDate);
            }
          }
          // The metadata fragment is never hidden. Instead it gets an edit with empty properties.
          if (METADATA_FRAGMENT.equals(oldFrag)) {
            // this is the metadata of the document
            XLinkRule.createEditXLink(this.uri, METADATA_FRAGMENT, "Document Upload Change", DOCUMENTATION_ROLE, null, false,
                this.group, null, null, "<properties />", oldFragObj.getContentType(), this.editsCreationDate, this.author, this.database);
          } else {
            // we now create a Document-Hidden edit for audit trail.
            XLinkRule.createEditXLink(this.uri, oldFragObj.getFragment(), "Document Upload Change", DOCUMENTATION_HIDDEN_ROLE, null, false,
                this.group, null, null, "Content Deleted", "text/plain", this.editsCreationDate, this.author, this.database);
            // now archive any xrefs pointing to this fragment
            XLinkRule.archiveReverseXRefsForFragment(this.database, this.uri, oldFrag, this.group, this.editsCreationDate);
            // as contents of this fragment has changed we flag the transcluding URIs for re-validation
            Locator loc = LocatorRule.getLocatorByURIFragment(this.database, this.uri, oldFrag);
            List<URI> turis = DatabaseQuery.getURIsByLocatorTranscludedAllGroups(this.database, loc);
            for (URI turi : turis) {
              this.targetTranscludingUris.add(turi.getId());
            }
          }
          this.modified = true;
        } catch (DatabaseException ex) {
          LOGGER.error("Failed to delete fragment {}", oldFragObj.getFragment(), ex);
          this.errors.add("Failed to delete fragment " + oldFragObj.getFragment());
        }
      }
    }
  }

  /**
   * Completes the edits by adding in comments.
   *
   * @param fragment  The fragment being processed.
   * @param xl        The edit to add comments to
   * @param date      The date to use for the comments.
   */
  private void addEditNotes(Fragment fragment, XLink xl, Date date) throws DatabaseException {
    // Notes are read by increasing index until the first null, so a gap in the notes list ends the
    // loop early.
    if (fragment == null)
      return;

    int i = 0;
    while (true) {
      Fragment.Note note = fragment.getNote(i++);
      if (note == null)
        return;

      XLink notes = XLink.create(this.database);
      notes.setContentRole("Documentation-Note");
      notes.setContentTitle(note.title() == null ? "Edit note" : note.title());
      notes.setAccepted(Boolean.TRUE);
      notes.setModeratorOnly(Boolean.FALSE);
      notes.setMember(this.author);
      notes.setDate(date);
      XLinkRule.addGroups(this.database, notes, Collections.singleton(this.group));

      if (!Strings.isEmpty(note.labels()))
        Labels.setLabels(notes, note.labels().split(","));

      // define our contents
      Content cont = Content.create(this.database);
      cont.setType("text/plain");
      if (note.content() != null) {
        cont.setData(note.content());
      }
      notes.addContents(cont);
      // insert returns the stored xlink, which must be used for addReplies instead of the unsaved
      // object.
      notes = notes.insert(this.database);
      xl.addReplies(notes);
    }
  }

  /**
   * Compares two fragments to see if they have the same contents (and labels and notes).
   *
   * @param newOne   The description of the new fragment content.
   * @param oldOne   The description of the old fragment content.
   * @return True if they have the same content or False otherwise
   *         (they don't match)
   */
  private boolean matchContents(Fragment newOne, Fragment oldOne) {
    // compare the trimmed comparison contents of the fragments
    String o = oldOne == null || oldOne.isDeleted() || oldOne.getComparisonContents() == null ? null : oldOne.getComparisonContents().toString().trim();
    String n = newOne == null || newOne.isDeleted() || newOne.getComparisonContents() == null ? null : newOne.getComparisonContents().toString().trim();
    if (n == null && o == null) {
      // ok maybe attribute labels changed?
    } else if (n == null || o == null) {
      return false;
    } else if (n.length() != o.length() || !o.equals(n))
      return false;

    // check labels
    String ol = oldOne == null ? null : oldOne.getLabels();
    String nl = newOne == null ? null : newOne.getLabels();
    // A null label set only matches null. An empty string does not equal null here.
    if (ol == null) {
      if (nl != null)
        return false;
    } else if (!ol.equals(nl)) {
      return false;
    }

    // now check notes are the same
    if (oldOne != null && newOne != null) {
      // Notes are compared by membership in both directions, index by index until both run out.
      // Order is ignored, but the note counts must cover the same notes.
      int i = 0;
      while (true) {
        Fragment.Note oldNote = oldOne.getNote(i);
        Fragment.Note newNote = newOne.getNote(i);

        if (oldNote == null && newNote == null) {
          break;
        } else if (newNote != null && !oldOne.hasNote(newNote)) {
          return false;
        } else if (oldNote != null && !newOne.hasNote(oldNote)) {
          return false;
        }
        i++;
      }
    }
    return true;
  }

  /**
   * Figures out what xrefs are being added / removed based on the
   * important attributes of the xref and then creates the edits for it.
   */
  private void handleXRefs() {

    // first we index any fragment locators so that we can quickly find xlinks for the source fragments
    Collection<Locator> locs = this.uri.getLocatorsCol();

    // Fragment IDs are the keys. If a locator has a duplicate fragment ID, the last one wins.
    Map<String, Locator> locatorsMap = new HashMap<>();
    for (Locator loc : locs) {
      locatorsMap.put(loc.getFragment(), loc);
    }

    for (String fragment : this.newFragments.getFragments()) {

      if (this.existingURI && !this.editMetadata && fragment.equals(METADATA_FRAGMENT)) {
        continue;
      }

      Fragment fragObject = this.newFragments.getFragment(fragment);
      // we only do this for PSML fragments
      if ("application/vnd.obvavik.psml+xml".equals(fragObject.getContentType())) {

        boolean newFragment = this.oldFragments == null || this.oldFragments.getFragment(fragment) == null;
        // New fragments may always have their xrefs replaced. Existing fragments may only if the
        // handler allows overwriting.
        boolean canDelete = newFragment || this.newFragments.allowsOverwrite(fragObject);

        // xrefs match if:
        // target uris match
        // target fragments match
        // levels match
        // configs match
        // display match
        // labels match
        // types match
        // xref title match
        // xref double title match
        // xref reverse link setting match
        // xref reverse type match
        if (!canDelete && !this.newFragments.canCreateNewFragments())
          continue;

        // remove the pre-existing xrefs from the database which match up those being added to the fragment
        this.removeExistingXRefs(fragObject, locatorsMap.get(fragment), canDelete);

        // now create the xrefs which don't exist in db
        this.createRemainingXRefs(fragObject, newFragment);
      }

    }

    // now go through old ones that don't exist in new file.
    if (this.oldFragments != null) {
      for (String fragment : this.oldFragments.getFragments()) {
        if ((this.existingURI && !this.editMetadata && fragment.equals(METADATA_FRAGMENT))) {
          continue;
        }
        // we only need to check fragments which have disappeared
        if (this.newFragments.getFragment(fragment) != null)
          continue;

        Fragment oldFrag = this.oldFragments.getFragment(fragment);

        boolean canDelete = this.newFragments.allowsOverwrite(oldFrag);
        if (!canDelete)
          continue;

        this.removeExistingXRefs(oldFrag, locatorsMap.get(fragment), true);
      }
    }
  }

  /**
   * Removes the existing xrefs when required (for replacing, not for just creation)
   *
   * @param fragment    The fragment to remove xrefs from.
   * @param loc         The locator associated with the fragment above.
   * @param deleteOldOnes If true then we will delete existing xrefs which no longer exist
   * on the new file otherwise we will only remove other xrefs which are being replaced.
   */
  private void removeExistingXRefs(Fragment fragment, Locator loc, boolean deleteOldOnes) {
    if (fragment == null || loc == null)
      return;

    // When metadata editing is off for an existing URI, xrefs of the metadata fragment are left
    // alone. Otherwise the conditional evaluates to false and does not block.
    if (!createXRefs || (this.existingURI && !this.editMetadata ? fragment.getFragment().equals(METADATA_FRAGMENT) : false))
      return;

    // This selects xlinks where this locator has the "xref-source" role, in the edit group, with
    // an "XRef%" content role, excluding those already in the old status.
    Predicate pred = Predicates.predicateXLinkForLocatorRoleContains(this.database, new String[]{"xref-source"});
    pred.addPredicate(Predicates.predicateXLinkForLocatorByGroupStatusContentRoleLike(this.database, this.group.getId(), DOCUMENT_OLD_STATUS, false, new String[]{"XRef%"}));
    Iterator<LocatorForXLink> xlfs = loc.getXLinksForLocator(pred);
    List<XLink> todelete = new ArrayList<>();
    Date changedDate = new Date();
    while (xlfs.hasNext()) {
      LocatorForXLink lfx = xlfs.next();
      FoundXRef found = this.findXRefForXLink(fragment, lfx);
      // A matched xref already exists in the database, so it is removed from the fragment. This
      // stops createRemainingXRefs from creating a duplicate, so this method must run first.
      if (found.xref() != null) {
        fragment.removeXRef(found.xref());
      } else if (deleteOldOnes) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("XRef exists in database but not content: xlink is {}", lfx.getXLink().getId());
        }
        // if we didn't find it then we should remove this xref from the database
        todelete.add(lfx.getXLink());
        // we now have to set the last modified on the target if this is a manual link
        if ("xref-source-manual-link".equals(lfx.getRole()) && found.targetURI() != null) {
          // targetURI can be null when findXRefForXLink found no target locator, so it is checked
          // before use.
          URI turi = found.targetURI();
          turi.setLastModified(changedDate);
          this.targetTranscludingUris.add(turi.getId());
          if ("embed".equals(lfx.getLabel()) && URIRule.isPSML(turi)) {
            this.embedTargetUris.add(turi.getId());
          }
        }
      }
    }
    // Archiving happens after the iteration finishes, so the xlinks are not changed while the
    // locator query is still being iterated. All of them share one status-changed date.
    for (XLink oldOne : todelete) {
      oldOne.setStatus(DOCUMENT_OLD_STATUS);
      oldOne.setStatusChangedDate(changedDate);
      if (LOGGER.isDebugEnabled())
        LOGGER.debug("Removed XRef: XLinkId={}", oldOne.getId());
    }
  }

  /**
   * Creates new xrefs in the database for the xrefs of the fragment which are not in the database yet.
   *
   * @param fragment        The fragment to create xrefs for.
   * @param isNewFragment Whether the fragment did not exist in the previous content
   */
  private void createRemainingXRefs(Fragment fragment, boolean isNewFragment) {
    if (this.existingURI && !this.editMetadata && fragment.getFragment().equals(METADATA_FRAGMENT))
      return;

    for (XRef tempXRef : fragment.getXRefs()) {
      try {
        // An xref without a target URI id cannot be stored, so it is silently skipped. A missing
        // URI with a known id is reported as an error instead.
        if (tempXRef.getUriid() == null)
          continue; // broken

        URI target_uri = DatabaseQuery.getURIById(this.database, tempXRef.getUriid());
        if (target_uri == null) {
          this.errors.add("Failed to create a Cross-Reference as there is no URI with ID " + tempXRef.getUriid());
          continue; // skip it
        }

        String contentrole = XRefs.toContentRole(tempXRef.getDisplay());
        XLink xl = XLinkRule.createXRefXLink(this.group, contentrole, tempXRef.getTitle(), this.author,
            tempXRef.getLabels(), tempXRef.getType(),
            tempXRef.getReverseLink(),
            tempXRef.getReverseTitle(),
            tempXRef.getReverseType(),
            this.uri,
            tempXRef.getSourceFragment(),
            target_uri,
            tempXRef.getTargetFragment(), this.editsCreationDate, this.database);
        // add it as it has been saved
        tempXRef.setXLink(xl);
        // flag the fragment as having modified xrefs for a new URI or a new fragment
        if (!this.existingURI || isNewFragment) {
          fragment.setHasModifiedXRefs(true);
        }
        this.modified = true;
        // add in manual properties
        if (tempXRef.getLevel() != null) {
          ObjectProperties.setXLinkProperty(xl, "level", List.of(tempXRef.getLevel()));
        }
        if (tempXRef.getConfig() != null) {
          ObjectProperties.setXLinkProperty(xl, "config", List.of(tempXRef.getConfig()));
        }

        // we now have to set the last modified on the target if this is a reverse link
        if (tempXRef.getReverseLink()) {
          target_uri.setLastModified(this.editsCreationDate);
          this.targetTranscludingUris.add(target_uri.getId());
          if ("embed".equals(tempXRef.getType()) && URIRule.isPSML(target_uri)) {
            this.embedTargetUris.add(target_uri.getId());
          }
        }
        if (LOGGER.isDebugEnabled())
          LOGGER.debug("New XRef has been added: XLinkId={}\n{}", xl.getId(), tempXRef);

      } catch (DatabaseException e) {
        LOGGER.error("Failed to create XRef: {}", e.getMessage());
        this.errors.add(e.getMessage());
      }

    }
  }

  /**
   * Checks whether a given xlink matches one of the new xrefs in the fragment.
   *
   * @param fragment      The fragment we are working with.
   * @param lfxFrom     The source locator for xlink of the xref.
   * @return the XRef which matches the xlink (or null) together with the target URI of the xlink
   */
  private FoundXRef findXRefForXLink(Fragment fragment, LocatorForXLink lfxFrom) {
    // first we have to decode the xlink into temp xref attributes for matching
    XLink from = lfxFrom.getXLink();

    boolean from_reverselink = false;
    String from_dbl_title = null;
    String from_reverse_type = null;
    URI from_uri = null;
    String from_title = null;
    String from_loc_frag = null;

    // loop through locators looking for ones that are not xref-source to find our target
    Iterator<LocatorForXLink> temp_lfxs = from.getLocatorsForXLink();
    while (temp_lfxs.hasNext()) {
      LocatorForXLink temp_lfx = temp_lfxs.next();
      // The target is the first locator that is not the source locator itself and whose role does
      // not start with "xref-source". The reverse-link flag and titles are only read once such a
      // locator is seen. If none exists, the stored xref cannot match an xref that has a target
      // URI.
      if (!temp_lfx.equals(lfxFrom) && (temp_lfx.getRole() == null || !temp_lfx.getRole().startsWith("xref-source"))) {
        from_reverselink = "xref-source-link".equals(lfxFrom.getRole()) || "xref-source-manual-link".equals(lfxFrom.getRole());
        from_dbl_title = lfxFrom.getTitle();
        from_reverse_type = temp_lfx.getLabel();
        from_title = temp_lfx.getTitle();

        Locator temp_lfx_locator = temp_lfx.getLocator();
        if (temp_lfx_locator != null) {
          from_uri = temp_lfx_locator.getURI();
          from_loc_frag = temp_lfx_locator.getFragment();
          // Stop at the first candidate that has a locator. A candidate without a locator only
          // logs a warning, and the search continues, possibly overwriting the titles read from
          // it.
          break;
        } else {
          LOGGER.warn("Couldn't find locator.");
        }
      }
    }

    for (XRef newXRef : fragment.getXRefs()) {
      // compare the attributes of the xref and see if they match up
      if (!(newXRef.getTargetFragment() != null && from_loc_frag != null ? newXRef.getTargetFragment().equals(from_loc_frag) : newXRef.getTargetFragment() == null && from_loc_frag == null)) {
        continue;
      }
      // so frag id's match. Now try and do the opposite, match our xref up to this xlink.
      String from_role = from.getContentRole();
      String from_display = null;
      if (from_role.contains("XRef-")) {
        // A content role of "XRef-" followed by a display name yields that name. For example
        // "XRef-inline" gives "inline". The offset of 5 is the length of "XRef-".
        from_display = from_role.substring(5);
      }
      if (!((newXRef.getDisplay() != null && from_display != null) ? newXRef.getDisplay().equals(from_display) : (newXRef.getDisplay() == null && from_display == null))) {
        continue;
      }
      if (!((newXRef.getUriid() != null && from_uri != null && from_uri.getId() != null) ? newXRef.getUriid().equals(from_uri.getId()) : (newXRef.getUriid() == null && (from_uri == null || from_uri.getId() == null)))) {
        continue;
      }
      if (!((newXRef.getTitle() != null && from_title != null) ? newXRef.getTitle().equals(from_title) : (newXRef.getTitle() == null && from_title == null))) {
        continue;
      }
      if (!((newXRef.getType() != null && lfxFrom.getLabel() != null) ? newXRef.getType().equals(lfxFrom.getLabel()) : (newXRef.getType() == null && lfxFrom.getLabel() == null))) {
        continue;
      }
      // The reverse-link flag must agree both ways. The reverse title and reverse type are only
      // compared when the stored xlink is a reverse link.
      if (from_reverselink && !newXRef.getReverseLink() || !from_reverselink && newXRef.getReverseLink()) {
        continue;
      }
      if (from_reverselink &&
          !((newXRef.getReverseTitle() != null && from_dbl_title != null) ? newXRef.getReverseTitle().equals(from_dbl_title) : (newXRef.getReverseTitle() == null && from_dbl_title == null))) {
        continue;
      }
      if (from_reverselink &&
          !((newXRef.getReverseType() != null && from_reverse_type != null) ? newXRef.getReverseType().equals(from_reverse_type) : (newXRef.getReverseType() == null && from_reverse_type == null))) {
        continue;
      }
      if (Labels.labelsAreDifferent(Labels.getLabels(from), newXRef.getLabels())) {
        continue;
      }
      // these attributes are stored as xlink properties
      String from_level = XRef.getLevelFromXlink(from);
      if (!((newXRef.getLevel() != null && from_level != null) ? from_level.equals(newXRef.getLevel()) : (newXRef.getLevel() == null && from_level == null))) {
        continue;
      }
      String from_config = XRef.getConfigFromXlink(from);
      if (!(( newXRef.getConfig() != null && from_config != null) ? from_config.equals(newXRef.getConfig()) : (newXRef.getConfig() == null && from_config == null))) {
        continue;
      }
      // everything matches.
      return new FoundXRef(newXRef, from_uri);
    }
    // A null XRef here means the xlink has no counterpart in the new content. The caller may then
    // archive it, using the target URI returned alongside.
    return new FoundXRef(null, from_uri);
  }

  @Immutable
  private static final class FoundXRef {

    private final @Nullable XRef xref;
    private final URI targetUri;

    /**
     * Holds the result of matching a stored xlink against the new xrefs: the matched XRef, or null
     * if none matched. It also holds the xlink's target URI, which can itself be null if no
     * non-source locator with a locator was found.
     */
    FoundXRef(@Nullable XRef xref, URI targetUri) {
      this.xref = xref;
      this.targetUri = targetUri;
    }

    URI targetURI() {
      return this.targetUri;
    }

    public @Nullable XRef xref() {
      return this.xref;
    }
  }
}
