/*
 * Attaches a plain-text note to a fragment edit, found either by editid or, when that is missing,
 * by fragment, in which case the fragment's original edit is created if needed. After validation
 * it builds the note XLink with member, title, labels and all edit groups, inserts it and adds it
 * as a reply to the edit. It then marks the URI modified, clears cached document content for
 * releases dated on or after the edit, commits, notifies ChangesManager and writes the note as
 * "note-creation".
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLContentBuilder;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AddEditXLinksCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;
import com.obvavik.uri.URIErrorID;
import com.obvavik.uri.URIUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Create a note on an edit or fragment.
 *
 */
@Requires(uri=true, group=true, member=true)
public final class CreateEditNote implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The member must pass the view check, combined with permission to edit all URLs for external
    // URIs or to add edit XLinks for other URIs.
    return new ViewMemberCheck(req.getMember(),
            URIs.isExternal(req.getURI()) ? new EditAllURLsCheck() :
            new AddEditXLinksCheck (req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    URI uri = req.getURI();
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);
    Member member = req.getMember();
    Locator loc = null;
    XLink edit = null;

    // Check parameters
    Long editid = req.getParameter(StandardParameters.editid, -1l);
    String fragment = req.getParameter(StandardParameters.fragment);

    // Requires either an edit ID or a fragment
    if (editid == -1 && fragment == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "An editid or fragment is required");
      return;
    }

    // Create original if doesn't exist for fragment
    if (editid == -1) {
      if (!LocatorRule.isValidFragmentID(fragment)) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.FRAGMENT_INVALID, "The fragment "+ fragment +" is invalid.");
        return;
      }

      // check whether the fragment exists with a different case
      if (URIRule.isInvalidFragment(uri, group, fragment, req.getDatabase())) {
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_CASE_MISMATCH, "A fragment with this ID exists with a different case");
        return;
      }

      // check for clashes of locator and content
      loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);
      // editClash writes its own response when it reports a clash, so the method only returns.
      if (PSML.editClash(loc, group, req.getParameter(StandardParameters.lastmodified), db, res))
        return;

      // create original fragment if it doesn't exist
      FragmentEditor editor = new FragmentEditor(uri, fragment, member, group);
      try {
        // The original edit is dated with the URI's creation date; a null result means the
        // fragment has no content to copy.
        edit = editor.ensureOriginalEdit(uri.getDateCreated(), db);
        if (edit == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, "Fragment has no original content");
          return;
        }
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load fragment's original content: " + ex.getMessage());
        return;
      }
    }

    // Find edit
    else {
      edit = DatabaseQuery.getXLinkById(db, editid);
      // Only edits with the role Documentation or Documentation-Hidden can take a note, so
      // originals, notes and other XLinks are reported as not found.
      if (edit == null
       || (!"Documentation".equals(edit.getContentRole()) && !"Documentation-Hidden".equals(edit.getContentRole()))) {
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.EDIT_NOT_FOUND, "Edit was not found with ID: " + editid);
        return;
      }
      loc = LocatorRule.getLocatorByXLink(db, edit);
      // Rejects edits that exist but belong to another URI.
      if (!uri.equals(URIRule.getURIByLocator(db, loc))) {
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.EDIT_NOT_FOUND, "Edit with this ID not found on URI: " + editid);
        return;
      }
    }

    // Empty content becomes null so the Content data is left unset, the title defaults to "Edit
    // note", and an empty labels string means no labels.
    String notesContent = req.getParameter(StandardParameters.content, "");
    if (notesContent.isEmpty()) notesContent = null;
    String notesTitle = req.getParameter(StandardParameters.title, "Edit note");
    String nLabels = req.getParameter(StandardParameters.labels, "");
    String[] notesLabels = nLabels.isEmpty() ? null : nLabels.split(",");

    // When checkLabels returns false the method stops before anything is created.
    if (!URIUtils.checkLabels(res, nLabels)) return;

    // Create notes
    XLink note = XLink.create(db);
    note.setContentRole("Documentation-Note");
    note.setContentTitle(notesTitle);
    note.setAccepted(true);
    note.setModeratorOnly(false);
    note.setMember(member);
    note.setDate(new Date());
    Labels.setLabels(note, notesLabels);

    // add groups then content
    Collection<Group> grps = GroupRule.getEditGroups(db, group, uri);
    XLinkRule.addGroups(db, note, grps);

    // the note content is stored as plain text
    Content cont = Content.create(db);
    cont.setType("text/plain");
    if (notesContent != null)
      cont.setData(notesContent);

    note.addContents(cont);

    // insert note and add as reply to the edit
    note = note.insert(db);
    edit.addReplies(note);

    // Update the last modified date of the URI
    uri.setLastModified(new Date());

    // Clear the content cache
    Collection<Group> groups = uri.isExternal() ? DatabaseQuery.getGroupsByURIReverseXRefsComments(db, uri.getId())
                             : Collections.singleton(URIRule.getDefaultGroupForURINonNull(uri));
    // External URIs clear the cache for each group that refers to them through comments; other
    // URIs clear it only for their default group. Each group clears every release whose date is
    // not before the edit's date.
    for (Group g : groups) {
      // Clear the cache in all releases of the document from the edit's timestamp
      List<XLink> versions = URIRule.getReleasesForURI(db, uri);
      for (XLink version : versions) {
        if (!version.getDate().before(edit.getDate()))
          new DocumentContentResolver(uri.getId(), g.getName(), g.getId()).clearCacheDocument(version.getId());
      }
    }

    // Commits and starts a new transaction before the change notification and the response are
    // produced.
    req.getTransaction().commitAndStart();

    // notify the change to the URI
    ChangesManager.getInstance().modifyURI(db, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));

    // Writes the created note through the same builder CompareFragmentEdits uses for listing
    // notes.
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("note-creation");
    PSMLContentBuilder.note(note, out);
    out.endObject();
    out.flush();
  }

}
