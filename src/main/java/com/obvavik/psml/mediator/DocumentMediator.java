package com.obvavik.psml.mediator;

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
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.load.edits.Fragment;
import com.obvavik.psml.Structure;
import com.obvavik.url.DefaultURLCreator;
import com.obvavik.xref.XRefs;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.obvavik.berlioz.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Takes a new version of a document and determines the differences between the new and old versions and what contents
 * need to be archived in the database to keep things clean.
 */
public final class DocumentMediator {

  private static final String METADATA_FRAGMENT = "default";
  private static final String DOCUMENT_ORIGINAL_TITLE = "Document Original";
  private static final String DOCUMENTATION_ROLE = "Documentation";
  private static final String DOCUMENTATION_HIDDEN_ROLE = "Documentation-Hidden";
  private static final String DOCUMENTATION_ORIGINAL_ROLE = "Documentation-Original";
  private static final String DOCUMENT_OLD_STATUS = "Documentation-Old";

  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentMediator.class);

  // ---------------------------------------------------------------------------------------------------------

  private final Group group;
  private final URI uri;
  private final Member author;
  private final @Nullable Member originalAuthor;
  private final Database database;

  private DocumentContentLoader newFragments;
  private DocumentContentLoader oldFragments;

  /* Default values set */
  private boolean createXRefs = true;    // Whether to create and delete XRefs while processing this document
  private boolean editMetadata = true;   // Whether to edit the metadata of the URI or not
  private boolean modified = false;      // Whether this document was modified when this was carried out

  private final Date _uriCreationDate;
  private final Date _editsCreationDate;

  /* Errors encountered during the processing of the document */
  private final List<String> errors = new ArrayList<>();

  /* Warnings encountered during the processing of the document */
  private final List<String> warnings = new ArrayList<>();

  /* IDs of URIs whose content is transcluded by this URI or value of OLx */
  private final Set<Long> targetTranscludingUris = new HashSet<>();

  /* IDs of URIs that are target of an embed */
  private final Set<Long> embedTargetUris = new HashSet<>();

  public DocumentMediator(Group grp, URI theuri, Member theauthor, Database db) throws QueryFailedException {
    this.group = GroupRule.getEditGroup(db, grp, theuri);
    this.author = theauthor;
    this.originalAuthor = URIRule.getOriginalAuthor(theuri, db);
    this.database = db;
    this.uri = theuri;

    // The creation date is copied into a new Date so that later changes to the URI's date object
    // do not change the date given to original edits.
    this._uriCreationDate = uri.getDateCreated() == null ? new Date() : new Date (uri.getDateCreated().getTime());
    this._editsCreationDate = new Date();   // This is a date assigned to all the edits & cross-refs created in this run to
    // avoid problems with several different dates in the same document
  }

  /**
   * Should XRefs be created
   */
  public void setCreateXRefs(boolean create) {
    this.createXRefs = create;
  }

  /**
   * Should metadata be edited?
   */
  public void setEditMetadata(boolean edit) {
    this.editMetadata = edit;
  }

  /**
   * Gets a List of any Errors that happen while creating the document
   */
  public List<String> getErrors() {
    return this.errors;
  }

  /**
   * Gets a List of any Warnings that happen while creating the document
   */
  public List<String> getWarnings() {
    return this.warnings;
  }

  /**
   * Gets a Set of the IDs of any URIs whose contents are transcluded either by this URI or it's OLx nodes, so that
   * those URIs can be processed later.
   */
  public Set<Long> getTargetTranscludingUris() {
    return this.targetTranscludingUris;
  }

  /**
   * Gets a Set of the IDs of any URIs that are targets of an Embed, so that these can be processed later.
   */
  public Set<Long> getEmbedTargetUris() {
    return this.embedTargetUris;
  }

  /**
   * Tells the mediator to process the document.
   *
   * @param newContent The new version of the document (non-null).
   * @param oldContent The old version of the document (can be null), only if the old version isn't in the db.
   * @return <code>true</code> If anything is actually changed.
   */
  public boolean mediateDocument(InputStream newContent, InputStream oldContent) {

    // Load the old content
    if (oldContent != null)
      this.loadOldContents(oldContent);

    // Load the new content
    this.loadNewContent(newContent);

    // Stop if the new content could not be read
    if (this.newFragments == null) {
      this.oldFragments = null;
      return this.modified;
    }

    // Create XRefs?
    if (this.createXRefs) {
      // Make whatever changes are required to the cross-refs
      this.handleXRefs();
    }

    // Create edits and make any required changes to them
    this.createEdits();

    // If the document is PSML see if we need to add a structure XLink
    if (URIRule.isPSML(this.uri)) {
      String newStructure = this.newFragments.getStructureXML();
      // When no old content was passed in, the old structure is null, so any non-empty new
      // structure differs and the structure XLink is always created.
      String oldStructure = this.oldFragments == null ? null : this.oldFragments.getStructureXML();
      if (!newStructure.isEmpty() && !newStructure.equals(oldStructure)) {
        try {
          Structure.createStructureXLink(newStructure, this.uri, this.group, this.author, new Date(), "Document revert", this.database);
        } catch (DatabaseException ex) {
          LOGGER.error("Failed to create document structure", ex);
          this.errors.add("Failed to create document structure");
        }
      }
    }

    // Clear up
    this.newFragments = null;
    this.oldFragments = null;

    // List any errors encountered
    if (!this.errors.isEmpty() && LOGGER.isDebugEnabled()) {
      LOGGER.debug("Errors found while creating edits:");
      for (String err : this.errors) {
        LOGGER.debug(err);
      }
    }

    // Were any changes made?
    return this.modified;
  }

  /**
   * Reads in a new version of a file, and verifies that it parses correctly, and handles any file comparison that is needed.
   *
   * @param newContent       The contents of the new version.
   */
  private void loadNewContent(InputStream newContent) {
    try {
      DefaultURLCreator creator = null;
      if (this.createXRefs) {
        UserDetails userdetails = new UserDetailsManager().get(this.database, this.author.getId(), false);
        boolean uriOwner = PermissionManager.check(this.author.getId(), userdetails, this.database,
            new Permissions(), new EditAllURLsCheck());
        creator = new DefaultURLCreator(this.author, uriOwner);
        // TODO: Get and set  max time for this?
        creator.setTimeout(15000);  // 15 seconds
      }
      this.newFragments = new DocumentContentLoader(this.uri, this.database, creator);
        if(URIRule.isPSML(this.uri)) {
          this.newFragments.setBuildStructure();
          if(this.oldFragments != null){
            this.newFragments.setOldStructure(this.oldFragments.getStructureXML());
          }
          List<String> frags = URIRule.loadFragments(this.uri, this.group, false, this.database);
          if (frags != null) {
            for (String frag : frags)
              this.newFragments.addExistingFragmentID(frag);
          }
        }
      this.newFragments.parse(newContent);
      this.errors.addAll(newFragments.getErrors());
      this.warnings.addAll(newFragments.getWarnings());
      for (Pair<String, String> renamed : this.newFragments.getRenamedFragmentIDs()) {
        this.warnings.add("Fragment ID "+renamed.first()+" was renamed to "+renamed.second());
      }
    } catch (SAXException | IOException ex) {
      LOGGER.error("Failed to read the new PSML contents", ex);
      this.errors.add("Failed to read the new PSML contents: "+ex.getMessage());
      this.newFragments = null;
    }
  }

  /**
   * Reads in the old version of the document. It is anticipated that this would only be used for non-PSML files, or files
   * that are not stored in the database.
   *
   * @param oldContent The old version of the file to be read in.
   */
  private void loadOldContents(InputStream oldContent) {
    this.oldFragments = new DocumentContentLoader(this.uri, this.database, null);
    if(URIRule.isPSML(this.uri)) {
      this.oldFragments.setBuildStructure();
    }
    try {
      this.oldFragments.parse(oldContent);
    } catch (SAXException | IOException ex) {
      LOGGER.error("Failed to read the previous XML contents", ex);
      this.errors.add("Failed to read the previous XML contents: "+ex.getMessage());
    }
    this.errors.addAll(oldFragments.getErrors());
  }

  /**
   * Creates the draft and original edits for each fragment. Each fragment is processed in turn.
   */
  private void createEdits() {
    // Look at each new fragment in turn
    for (String newFrag : this.newFragments.getFragments()) {

      // Skipping metadata fragment?
      if (!this.editMetadata && newFrag.equals(METADATA_FRAGMENT))
        continue;

      Fragment newOne = this.newFragments.getFragment(newFrag);
      Fragment oldOne = this.oldFragments != null ? this.oldFragments.getFragment(newFrag) : null;
      String fragmentID = oldOne == null ? newOne.getFragment() : oldOne.getFragment();

      // If the new one has been removed but the old one wasn't, the deletion is handled with the old fragments below
      try {
        // A fragment deleted in the new version but still live in the old one is skipped here; the
        // loop over old fragments below archives it and writes the "Content Deleted" edit, so
        // handling it here too would produce two edits.
        if (newOne.isDeleted() && oldOne != null && !oldOne.isDeleted()) {
          continue;
        }

        // Can we edit this fragment?
        boolean canOverwrite = this.newFragments.allowsOverwrite(newOne);

        // Can we edit/delete this fragment? (either because allowOverwrite or if building structure we will insert all of the new fragments)
        boolean canCreateNewFragments = this.newFragments.canCreateNewFragments();

        // If we can't overwrite and can't create new fragments then skip it
        // (If we can overwrite but the old one wasn't in the db then it's a new fragment so we can insert it)
        if (canOverwrite || canCreateNewFragments) {

          // If we cannot overwrite the contents of a fragment we should not include it in any
          // of the parent fragments that are in both documents
          // In short - if we can't overwrite it, we treat it as if it's not there at all

          // If we can overwrite the new one or this fragment wasn't in the database in the first place
          if ((canOverwrite || oldOne == null) && !this.matchContents(newOne, oldOne)) {

            // See if we already have a draft edit for this fragment that we can overwrite
            // We will look for all edits between the current time and the old draft creation time
            // These are "XLinkRule::DRAFT" edits including without structure
            XLink lastEdit = DatabaseQuery.getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(
                    this.database, this.uri, this.group, fragmentID, true, true, true, null, null, null);

            //========== ORIGINAL ===========

            // If we don't find one then we need to create a new "original" edit (but only if there's an old one to use as the original)
            if (lastEdit == null && oldOne != null) {

              // Find the labels and content as required
              String[] labels = Strings.isEmpty(oldOne.getLabels()) ? null : oldOne.getLabels().split(","); // May need to check for empty labels!
              String role = oldOne.isDeleted() ? DOCUMENTATION_HIDDEN_ROLE : DOCUMENTATION_ORIGINAL_ROLE;
              // A deleted fragment is stored as plain text "Content Deleted" with the hidden role
              // rather than its last contents, so the original edit records that it was already
              // gone.
              String content = oldOne.isDeleted() ? "Content Deleted" : oldOne.getContents().toString();
              String contentType = oldOne.isDeleted() ? "text/plain" : oldOne.getContentType();

              // Create the new edit
              XLinkRule.createEditXLink(this.uri, fragmentID, DOCUMENT_ORIGINAL_TITLE, role, DOCUMENT_OLD_STATUS, true,
                      this.group, null, labels, content, contentType, this.originalAuthor, null, null, null,
                      this._uriCreationDate, this.database);
            } else if (lastEdit != null) {
                // If we find one then we should make sure we set it's status and creation date
                //Already verified contents match, or this wouldn't be running
                lastEdit.setStatus(DOCUMENT_OLD_STATUS);

                // And make sure it's creation date is correct
                if (DOCUMENT_ORIGINAL_TITLE.equals(lastEdit.getContentTitle()))
                  lastEdit.setDate(this._uriCreationDate);
            }

            //========== DRAFT ===========
            String[] labels = Strings.isEmpty(newOne.getLabels()) ? null : newOne.getLabels().split(","); // May need to check for empty labels!
            String role = newOne.isDeleted() ? DOCUMENTATION_HIDDEN_ROLE : DOCUMENTATION_ROLE;
            String content = newOne.isDeleted() ? "Content Deleted" : newOne.getContents().toString();
            String contentType = newOne.isDeleted() ? "text/plain" : newOne.getContentType();

            // Every draft in this run shares _editsCreationDate, so the edits and cross-refs of
            // one document carry a single timestamp.
            XLinkRule.createEditXLink(this.uri, fragmentID, "Document Mediator Change", role, null, false, this.group,
                    null, labels, content, contentType, this._editsCreationDate, this.author, this.database);

            this.modified = true;

            // Check to see if any other (transcluding) URIs are affected by this change
            Locator loc = LocatorRule.getLocatorByURIFragment(this.database, this.uri, fragmentID);
            // Other URIs that transclude this fragment must be processed again, so their IDs are
            // collected for the caller; nothing here re-renders them.
            List<URI> turis = DatabaseQuery.getURIsByLocatorTranscludedAllGroups(this.database, loc);
            for(URI turi : turis){
              targetTranscludingUris.add(turi.getId());
            }
          }
        }
      } catch (DatabaseException ex) {
        LOGGER.error("Failed to create edit for fragment {}", fragmentID, ex);
        this.errors.add("Failed to create edit for fragment " + fragmentID);
      }
    }

    // Are there any fragments in the old version of the document that have been deleted in the new version?
    if (this.oldFragments != null) {
      // Look at each old fragment in turn
      for (String oldFrag : this.oldFragments.getFragments()) {

        // Skipping metadata fragment?
        if (!this.editMetadata && oldFrag.equals(METADATA_FRAGMENT))
          continue;

        Fragment oldFragObj = this.oldFragments.getFragment(oldFrag);
        Fragment newFragObj = this.newFragments.getFragment(oldFrag);

        // Can we overwrite/delete this fragment? We assume we can if it is to be added (this should only ever be false if we're building document structure while PSX may still be building fragment IDs)
        if (this.newFragments.allowsOverwrite(newFragObj == null ? oldFragObj : newFragObj)) {
          // We can overwrite this fragment because it has either been removed OR newFragObj = oldFragObj (as it is a fragment we want to add)
          // If the old fragment has been deleted in the new version (and wasn't already deleted in the old one), delete it
          if ((newFragObj == null || newFragObj.isDeleted()) && !oldFragObj.isDeleted()) {

            try {
              // See if we already have a draft edit for this fragment that we can overwrite
              // This could be an "original" edit from a previous import, or a draft created from a removed fragment
              // We will look for all edits between the current time and the old draft creation time
              XLink lastEdit = DatabaseQuery.getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(
                      this.database, this.uri, this.group, oldFragObj.getFragment(), true, true, true, null, null, null);

              // Do we need to create a new "original" edit?
              if (lastEdit == null)
                XLinkRule.createEditXLink(this.uri, oldFragObj.getFragment(),DOCUMENT_ORIGINAL_TITLE,
                        DOCUMENTATION_ORIGINAL_ROLE, DOCUMENT_OLD_STATUS, true, this.group, null, null,
                        oldFragObj.getContents().toString(), oldFragObj.getContentType(), this.originalAuthor, null,
                        null, null, this._uriCreationDate, this.database);
              else {
                // Otherwise we just set the status and, if required, it's creation date
                lastEdit.setStatus(DOCUMENT_OLD_STATUS);

                // And make sure it's creation date is correct
                if (DOCUMENT_ORIGINAL_TITLE.equals(lastEdit.getContentTitle()))
                  lastEdit.setDate(this._uriCreationDate);
              }

              // Don't delete the metadata fragment, just make it's properties empty
              if (METADATA_FRAGMENT.equals(oldFrag))
                XLinkRule.createEditXLink(this.uri, METADATA_FRAGMENT, "Document Mediator Change",
                        DOCUMENTATION_ROLE, null, false, this.group, null, null, "<properties />",
                        oldFragObj.getContentType(), this._editsCreationDate, this.author, this.database);
              else {
                // Create a new version of the old one that is marked as deleted
                XLinkRule.createEditXLink(this.uri, oldFragObj.getFragment(), "Document Mediator Change",
                        DOCUMENTATION_HIDDEN_ROLE, null, false,
                        this.group, null, null, "Content Deleted", "text/plain",
                        this._editsCreationDate, this.author, this.database);

                // Remove any reverse cross-references for this fragment
                XLinkRule.archiveReverseXRefsForFragment(this.database, this.uri, oldFrag, this.group, this._editsCreationDate);

                // Check to see if any other (transcluding) URIs are affected by the removal of this fragment
                Locator loc = LocatorRule.getLocatorByURIFragment(this.database, this.uri, oldFrag);
                List<URI> turis = DatabaseQuery.getURIsByLocatorTranscludedAllGroups(this.database, loc);
                for(URI turi : turis){
                  targetTranscludingUris.add(turi.getId());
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
    }
  }

  /**
   * Checks to see if two fragments match. Note that the order of the labels is important.
   */
  private boolean matchContents(Fragment newOne, Fragment oldOne) {
    // Avoid nulls
    String o = oldOne == null || oldOne.isDeleted() || oldOne.getComparisonContents() == null ?
        null : oldOne.getComparisonContents().toString().trim();
    // Deleted fragments and fragments without comparison contents both count as null, so a deleted
    // fragment and a missing one compare equal on content and differ only by labels.
    String n = newOne == null || newOne.isDeleted() || newOne.getComparisonContents() == null ?
        null : newOne.getComparisonContents().toString().trim();
    // Both can be null if they're deleted, then only the labels are compared
    if (n != null || o != null) {
      // Simple length comparison
      if (n == null || o == null || n.length() != o.length())
        return false;
      // Content comparison - extra white space will be ignored
      if (!o.equals(n))
        return false;
    }
            // Labels comparison
            String ol = oldOne == null ?
                null : oldOne.getLabels();
            String nl = newOne == null ? null :
                newOne.getLabels();
            // Labels are compared as raw strings, so "a,b" and "b,a" count as different and
            // produce a new edit.
            return Objects.equals(ol, nl);
  }

  // ---------------------------------------------------------------------------------------------------------

  /**
   * Deletes and creates any required XRefs for each fragment in turn.
   */
  private void handleXRefs() {
    // Get a map so that we can look up existing Locators
    // First create a map of Locators for this URI
    Collection<Locator> locs = this.uri.getLocatorsCol();
    Map<String,Locator> locatorsMap = new HashMap<>();
    for (Iterator<Locator> it = locs.iterator(); it.hasNext();) {
      Locator loc = it.next();
      locatorsMap.put(loc.getFragment(),loc);
    }
    // For each fragment that is new, look for xrefs to remove
    for (String fragment: this.newFragments.getFragments()) {

      if (!this.editMetadata && fragment.equals(METADATA_FRAGMENT))
        continue;

      Fragment fragObject = this.newFragments.getFragment(fragment);

      // Only do this for psml files
      if (!"application/vnd.obvavik.psml+xml".equals(fragObject.getContentType()))
        continue;

      // Existing/deleted fragments can be overwritten?
      boolean newFragment = this.oldFragments == null || this.oldFragments.getFragment(fragment) == null;
      // A fragment not present in the old version can always have its cross-refs replaced, because
      // no existing fragment is being overwritten.
      boolean canDelete = newFragment || this.newFragments.allowsOverwrite(fragObject);

      // Skip this fragment if we can't either delete or modify existing fragments
      if (!canDelete && !this.newFragments.canCreateNewFragments()) continue;

      // Remove existing ones
      this.removeExistingXRefs(fragObject, locatorsMap.get(fragment), canDelete);

      // Add new ones (only if the changes are allowed, since we have removed all old ones)
      this.createRemainingXRefs(fragObject, newFragment);
    }

    // Now find any fragments that are missing and remove the old cross references with them
    if (this.oldFragments != null) {
      for (String fragment : this.oldFragments.getFragments()) {

        if (!this.editMetadata && fragment.equals(METADATA_FRAGMENT))
          continue;

        // Ignore ones that haven't been deleted
        if (this.newFragments.getFragment(fragment) != null) continue;

        // Can delete/modify this fragment?
        Fragment oldFrag = oldFragments.getFragment(fragment);
        // Fragments that are only in the old version get their cross-refs removed only when
        // overwriting them is allowed.
        if (!this.newFragments.allowsOverwrite(oldFrag)) continue;

        // Remove any old XRefs
        this.removeExistingXRefs(oldFrag, locatorsMap.get(fragment), true);
      }
    }
  }

  /**
   * Removes any old cross references that are no longer required for a fragment that has been changed or removed.
   * @param deleteOldOnes If true then XRefs without matches in the new file will be removed
   */
  private void removeExistingXRefs(Fragment fragment, Locator loc, boolean deleteOldOnes) {
    // Can we delete anything?
    if (fragment == null || loc == null || !this.createXRefs)
      return;

    // Can we edit this one?
    if (!this.editMetadata && fragment.getFragment().equals(METADATA_FRAGMENT))
      return;

    // Find all the XLinks for this URI and fragment
    // Now go through all of the reverse links and type, check fragments for matching ones
    Predicate pred = Predicates.predicateXLinkForLocatorRoleContains(this.database, new String[]{"xref-source"});
    // Only live source-side cross-ref XLinks are loaded: the role must contain "xref-source", the
    // group must match, the status must not be Documentation-Old, and the content role must be
    // like "XRef%".
    pred.addPredicate(Predicates.predicateXLinkForLocatorByGroupStatusContentRoleLike(this.database, this.group.getId(), DOCUMENT_OLD_STATUS, false, new String[]{"XRef%"}));
    Iterator<LocatorForXLink> xlfs = loc.getXLinksForLocator(pred);

    List<XLink> todelete = new ArrayList<>();

    // All cross-refs archived in one call share this status-change date, and target URIs touched
    // here get the same last-modified time.
    Date changedDate = new Date();

    while (xlfs.hasNext()) {
      LocatorForXLink lfx = xlfs.next();
      FoundXRef found = this.findXRefForXLink(fragment, lfx) ;
      // A match means the cross-ref already exists in the database; removing it from the fragment
      // stops createRemainingXRefs from adding a duplicate.
      if (found.xref() != null) {
        fragment.removeXRef(found.xref());
      } else if (deleteOldOnes) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("XRef exists in database but not content: xlink is {}", lfx.getXLink().getId());
        }
        todelete.add(lfx.getXLink());

        // Required for reverse-links, when the target was found
        if ("xref-source-manual-link".equals(lfx.getRole()) && found.targetURI() != null) {
          URI turi = found.targetURI();
          turi.setLastModified(changedDate);
          targetTranscludingUris.add(turi.getId());
          // Keep track of PSML targets of an embed
          if ("embed".equals(lfx.getLabel()) && URIRule.isPSML(turi)) {
            embedTargetUris.add(turi.getId());
          }
        }
      }
    }

    // Mark each old XREF to delete as deleted
    for (XLink oldOne : todelete) {
      // Old cross-refs are archived by giving them the old status and a status date, not deleted,
      // so earlier versions can still refer to them.
      oldOne.setStatus(DOCUMENT_OLD_STATUS);
      oldOne.setStatusChangedDate(changedDate);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Removed XRef: XLinkId={}", oldOne.getId());
        // TODO Handling old Edits in Workspace
      }
    }
  }

  /**
   * Creates new XRefs if the fragment was changed.
   * @param isNewFragment If true then any changes to XRefs will not trigger a change in the fragment (because that's what happens anyway)
   */
  private void createRemainingXRefs(Fragment fragment, boolean isNewFragment) {
    // Can we edit this?
    if (!this.editMetadata && fragment.getFragment().equals(METADATA_FRAGMENT))
      return;

    // Create the XRefs
    for (Iterator<XRef> it = fragment.getXRefs().iterator(); it.hasNext();) {
      XRef tempXRef = it.next();
      try {

        // See if the target URI exists in case the user manually sent us invalid txp:idrefs
        if (tempXRef.getUriid() == null) continue;
        URI target_uri = DatabaseQuery.getURIById(this.database, tempXRef.getUriid());
        if (target_uri != null) {

          // Turn the XRefDisplay into the appropriate content role
          String contentrole = XRefs.toContentRole(tempXRef.getDisplay());

          // We don't ever want to add it to the document here as any necessary changes have already been made
          XLink xl = XLinkRule.createXRefXLink(this.group, contentrole, tempXRef.getTitle(), this.author,
              tempXRef.getLabels(), tempXRef.getType(), tempXRef.getReverseLink(), tempXRef.getReverseTitle(), tempXRef.getReverseType(),
              this.uri, tempXRef.getSourceFragment(), target_uri, tempXRef.getTargetFragment(), this._editsCreationDate, this.database);

          // Update the temp XRef so that it knows it's new
          tempXRef.setXLink(xl); // Must be called before setHasModifiedXRefs below (will clear hasBeenModified!)

          // The new XRef won't trigger a modification unless we manually tell the PSX that this fragment needs processing
          if (isNewFragment)
            fragment.setHasModifiedXRefs(true);

          // Basically we can't save anything without this...
          this.modified = true;

          // Add the XLink Properties for level and config
          if (tempXRef.getLevel() != null)
            ObjectProperties.setXLinkProperty(xl, "level", List.of(tempXRef.getLevel()));
          if (tempXRef.getConfig() != null)
            ObjectProperties.setXLinkProperty(xl, "config", List.of(tempXRef.getConfig()));

          // If the cross-reference is a two-way link we need to update the modification date of the target URI
          if (tempXRef.getReverseLink()) {
            // Two-way links show on the target, so the target's last-modified date is moved to
            // this run's date and the target is queued for processing.
            target_uri.setLastModified(this._editsCreationDate);
            targetTranscludingUris.add(target_uri.getId());
            // Keep track of PSML targets of an embed
            if ("embed".equals(tempXRef.getType()) && URIRule.isPSML(target_uri)) {
              embedTargetUris.add(target_uri.getId());
            }
          }

          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("New XRef has been added: XLinkId={}\n{}", xl.getId(), tempXRef);
          }
        } else {
          this.errors.add("Failed to create a Cross-Reference as there is no URI with ID " + tempXRef.getUriid());
        }
      } catch (DatabaseException e) {
        LOGGER.error("Failed to create XRef: {}", e.getMessage());
        this.errors.add(e.getMessage());
      }
    }
  }

  /**
   * Checks to see if there is still a XRef in the fragment for the given XLink.
   */
  private FoundXRef findXRefForXLink(Fragment fragment, LocatorForXLink lfxFrom) {
    // Get the XLink
    XLink from = lfxFrom.getXLink();
    boolean from_reverselink = false;
    String from_dbl_title = null;
    String from_reverse_type = null;
    URI from_uri = null;
    String from_title = null;
    String from_loc_frag = null;
    Iterator<LocatorForXLink> temp_lfxs = from.getLocatorsForXLink();
    while(temp_lfxs.hasNext()) {
      LocatorForXLink temp_lfx = temp_lfxs.next();
      // The link passed in and all other source-side links are skipped, so the fields come from
      // the target-side link; the loop stops at the first target that has a locator.
      if (temp_lfx.equals(lfxFrom) || (temp_lfx.getRole() != null && temp_lfx.getRole().startsWith("xref-source"))) continue;

      from_reverselink = "xref-source-link".equals(lfxFrom.getRole()) || "xref-source-manual-link".equals(lfxFrom.getRole());
      from_dbl_title = lfxFrom.getTitle();
      from_reverse_type = temp_lfx.getLabel();
      from_title = temp_lfx.getTitle();
      Locator temp_lfx_locator = temp_lfx.getLocator();
      if (temp_lfx_locator != null) {
        // A null from_uri or from_loc_frag means the link points to a URI only, or no locator was
        // found, and the match checks below handle both as null.
        from_uri = temp_lfx_locator.getURI();
        from_loc_frag = temp_lfx_locator.getFragment();
        break;
      }
      // Keep looking for a locator on the remaining links
      LOGGER.warn("Couldn't find locator.");
    }

    // Loop through the xrefs for this fragment
    for (XRef newXRef : fragment.getXRefs()) {

      // Check the basics - Target fragment - could be null for all if it's linked to a URI only
      if ((newXRef.getTargetFragment() != null && from_loc_frag != null) ?
            !newXRef.getTargetFragment().equals(from_loc_frag) :
            !(newXRef.getTargetFragment() == null && from_loc_frag == null)) continue; // Not for the right fragment

      // From RichDisplay - stored format is XRef-XL, XRef-XM etc. PSX gives us XL, XM etc.
      String from_role = from.getContentRole();
      String from_display = null;
      if (from_role.contains("XRef-"))
        from_display = from_role.substring(5);
      if ((newXRef.getDisplay() != null && from_display != null) ?
            !newXRef.getDisplay().equals(from_display) :
            !(newXRef.getDisplay() == null && from_display == null)) continue; // Not the same display type (none, XS, XS etc.)

      // Target URI - could be null for all if it's to an internal fragment
      if ((newXRef.getUriid() != null && from_uri != null && from_uri.getId() != null) ?
            !newXRef.getUriid().equals(from_uri.getId()) :
            !(newXRef.getUriid() == null && (from_uri == null || from_uri.getId() == null))) continue; // Not for the right fragment

      // Title - could be anything
      if ((newXRef.getTitle() != null && from_title != null) ?
            !newXRef.getTitle().equals(from_title) :
            !(newXRef.getTitle() == null && from_title == null)) continue;

      // Type - wikilink etc
      if ((newXRef.getType() != null && lfxFrom.getLabel() != null) ?
            !newXRef.getType().equals(lfxFrom.getLabel()) :
            !(newXRef.getType() == null && lfxFrom.getLabel() == null)) continue;

      // Reverse stuff
      if ((from_reverselink && !newXRef.getReverseLink()) ||
          (!from_reverselink && newXRef.getReverseLink())) continue;

      // Check the rest IF we have a reverse link
      if (from_reverselink) {

        // Reverse title - could be null but it isn't likely!
        if ((newXRef.getReverseTitle() != null && from_dbl_title != null) ?
              !newXRef.getReverseTitle().equals(from_dbl_title) :
              !(newXRef.getReverseTitle() == null && from_dbl_title == null)) continue;

        // Reverse type -. wikilink etc
        if ((newXRef.getReverseType() != null && from_reverse_type != null) ?
              !newXRef.getReverseType().equals(from_reverse_type) :
              !(newXRef.getReverseType() == null && from_reverse_type == null)) continue;

      }

      // Compare labels
      if (Labels.labelsAreDifferent(Labels.getLabels(from), newXRef.getLabels()))
        continue;

      // Check level
      String from_level = XRef.getLevelFromXlink(from);
      // Level and config are read from the XLink properties that createRemainingXRefs writes, so
      // an XRef matches only when those are unchanged as well.
      if (!(newXRef.getLevel() != null && from_level != null) ? !(newXRef.getLevel() == null && from_level == null) :
            !from_level.equals(newXRef.getLevel())) continue;

      // Check config
      String from_config = XRef.getConfigFromXlink(from);
      if (!(newXRef.getConfig() != null && from_config != null) ? !(newXRef.getConfig() == null && from_config == null) :
            !from_config.equals(newXRef.getConfig())) continue;

      // If we have got to here then the XRef has already been created
      return new FoundXRef(newXRef, from_uri);
    }

    // The target URI is returned even without a match, so the caller can update and queue the
    // target of a link it is archiving.
    return new FoundXRef(null, from_uri);
  }

  @Immutable
  private static final class FoundXRef {

    private final XRef _xref;
    private final URI _targeturi;

    FoundXRef(XRef xref, URI targeturi) {
      _xref = xref;
      _targeturi = targeturi;
    }

    URI targetURI() {
      return _targeturi;
    }

    public XRef xref() {
      return _xref;
    }
  }

}
