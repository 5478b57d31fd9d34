/*
 * Reverts one fragment of a URI to an earlier edit, to its original, or to a deleted state, then
 * returns the fragment's newly resolved content as XML. process takes a per-URI edit lock and
 * checks that the fragment exists, or was deleted and can be restored. It then picks and validates
 * the target edit, checks for an edit clash, and for PSML puts a missing fragment back into the
 * structure. FragmentEditor applies the old content or deletes the fragment, and its status is
 * mapped onto response errors. On success the transaction is committed, the URI is reindexed, and
 * the fragment is re-read through DocumentContentResolver, with the lock released before the
 * response is written.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.document.URIException;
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
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;
import com.obvavik.uri.URIEditLock;
import com.obvavik.uri.URIErrorID;
import com.obvavik.uri.URIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The request must carry a URI, group, member and the fragment and editid parameters; process also
 * asserts that fragment and author are non-null.
 */
@Requires(uri = true, group = true, member = true, parameters = { "fragment", "editid" })
public final class RevertFragment implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The member must pass the view check, combined with an all-URLs edit check for external URIs
    // or an XLink add/edit check on this group and URI otherwise.
    return new ViewMemberCheck(req.getMember(), URIs.isExternal(req.getURI()) ? new EditAllURLsCheck() : new AddEditXLinksCheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    URI uri = req.getURI();
    Date previousModified = uri.getLastModified();
    Member author = req.getMember();
    Database db = req.getDatabase();

    String fragment = req.getParameter(StandardParameters.fragment);
    // Defaults to -1 when absent; 0 selects the original, and any other value is looked up as an
    // XLink id.
    long editid = req.getParameter(StandardParameters.editid, -1L);
    assert fragment != null && author != null;

    // The lock is keyed by URI id; the finally at 255 releases it on every early return inside the
    // try.
    URIEditLock lock = URIEditLock.newInstance(uri.getId());
    if (lock.lock()) {

      String new_content = null;
      // Only assigned once FragmentEditor has run, which is the only path that reaches the XML
      // output after the finally.
      String messages;
      try {
        Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);
        boolean found = URIRule.hasFragment(uri, group, fragment, req.getDatabase());
        // a deleted fragment is found too, to be restored from one of its edits
        boolean deleted = !found && URIRule.isDeletedFragment(uri, group, fragment, db);
        if (found || deleted) {
          Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);

          // Find the edit the user wants
          XLink edit = null;
          Content content = null;
          // Takes the first XLink with content role Documentation-Original; if there is none, edit
          // stays null, which deletes a live fragment or fails for a deleted one at 118.
          if (editid == 0) {
            // Want the original
            Iterator<LocatorForXLink> lfxi = loc.getXLinksForLocator(Predicates.predicateLocatorForXLinkByContentrolesDescending(db, "Documentation-Original"));
            if (lfxi.hasNext()) {
              edit = lfxi.next().getXLink();
            }
          } else {
            edit = DatabaseQuery.getXLinkById(db, editid);
            if (edit == null) {
              res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EDIT_NOT_FOUND);
              return;
            }

            // Check the edit belongs to the URI & fragment:
            Locator editloc = LocatorRule.getLocatorByXLink(db, edit);
            // An edit whose locator differs from this fragment's locator is treated as not found,
            // so an id from another fragment cannot be applied here.
            if (editloc == null || !editloc.equals(loc)) {
              res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.EDIT_NOT_FOUND, "Edit with this ID not found on URI fragment: " + editid);
              return;
            }
          }
          if (edit != null) {
            // Only the first content of the edit is used.
            content = edit.getContents().hasNext() ? (Content) edit.getContents().next() : null;

            // Check the edit is a 'Documentation-?' edit:
            if (edit.getContentRole() == null || !edit.getContentRole().startsWith("Documentation") || content == null) {
              res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EDIT_NOT_FOUND);
              return;
            }

           }
          // A deleted fragment can only come back from an edit; with none chosen there is nothing
          // to restore.
          if (deleted && edit == null) {
            res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: " + fragment);
            return;
          }

          // Check for clashes:
          if (PSML.editClash(loc, group, req.getParameter(StandardParameters.lastmodified), db, res)) {
            return;
          }

          // Check if the fragment is in the structure:
          if (URIRule.isPSML(uri) && !"default".equals(fragment)) {
            try {
              XLink structure = DatabaseQuery.getXLinkURIStructure(db, uri, group, null);
              if(!Structure.structureHasFragment(fragment, structure, uri, group, db)) {
                // Find where the deleted fragment was and put it back into the structure
                Structure.MoveDetails fragDetails = Structure.findDeletedFragmentLocation(fragment, uri, group, edit == null || "Documentation-Original".equals(edit.getContentRole()), db);
                try {
                  if (!Structure.addFragmentToStructureXLink(fragDetails, true, structure, uri, group, author, db)) {
                    res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.FRAGMENT_NOT_IN_STRUCTURE);
                    return;
                  }
                } catch(FoundationException ex) {
                  res.setError(GeneratorStatus.SERVER_ERROR, "Failed to update URI's structure: " + ex.getMessage());
                  return;
                }
              }
            } catch(FoundationException ex) {
              res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load document structure: " + ex.getMessage());
              return;
            }
          }

          FragmentEditor editor = new FragmentEditor(uri, fragment, author, group);
          // DO NOT TRANSFORM the content!!
          editor.setHTMLTransform(false);

          // An empty note becomes null so that no note is attached; the title falls back to "Edit
          // note".
          String notesContent = req.getParameter(StandardParameters.note, "");
          if(notesContent.isEmpty()) {
            notesContent = null;
          }
          String notesTitle = req.getParameter(StandardParameters.note_title, "Edit note");
          String nLabels = req.getParameter(StandardParameters.note_labels, "");
          // An empty label list becomes null, otherwise it is split on commas, so "a,b" gives
          // ["a","b"].
          String[] notesLabels = nLabels.isEmpty()? null : nLabels.split(",");
          editor.setNotes(notesContent, notesTitle, notesLabels);

          // A null edit or a Documentation-Hidden edit deletes the fragment instead of reapplying
          // content.
          if (edit != null && !"Documentation-Hidden".equals(edit.getContentRole())) {
            // Apply the old edit, treat as a normal edit (so aggregate edits if possible)

            // Check the labels are valid (if update required)
            String labs = req.getParameter(StandardParameters.labels);
            if (!URIUtils.checkLabels(res, labs)) {
              return;
            }
            // An absent labels parameter keeps the old edit's labels, an empty one clears them,
            // and otherwise it is split on commas.
            String[] labels = labs == null ? Labels.getLabels(edit) : labs.isEmpty() ? new String[0] : labs.split(",");

            String type = content.getType();
            // PSML content is passed unchanged. Other content is wrapped in media-fragment, raw
            // for XML media types and escaped for all others, so that text such as "a<b" stays
            // well-formed.
            editor.edit(db, "application/vnd.obvavik.psml+xml".equals(type) ? content.getData() : "<media-fragment>" + (RuleUtils.isXMLMediaType(type) ? content.getData() : XML.escape(content.getData())) + "</media-fragment>", type, PSMLContentUtils.getFragmentType(edit), labels, true);
          } else {
            editor.delete(db);
          }

          FragmentEditor.Status status = editor.getStatus();
          StringBuilder msg = new StringBuilder();
          for (String message : editor.getErrors()) {
            msg.append("\n");
            msg.append(message);
          }
          // Errors are joined with a leading newline each, and substring(1) drops the first one,
          // so "x" and "y" become "x\ny".
          messages = msg.length() > 0 ? msg.substring(1) : "";
          // Statuses not listed here fall through as success, while NOT_MODIFIED is reported as a
          // server error.
          if (status == FragmentEditor.Status.XREF_ERROR) {
            res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.XREF_PROCESSING_ERROR, messages);
            return;
          } else if (status == FragmentEditor.Status.VALIDATION_ERROR) {
            res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.VALIDATION_ERROR, messages);
            return;
          } else if (status == FragmentEditor.Status.NOT_MODIFIED) {
            res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR, "Not modified: " + messages);
            return;
          } else if (status == FragmentEditor.Status.UNKNOWN_ERROR) {
            res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR, messages);
            return;
          }
          // When reverting to a draft edit, record who changed its status, copy its author and date
          // onto the newly created edit, then archive the draft
          if (edit != null && "Documentation-Draft".equals(edit.getStatus())) {
            // Fresh Date objects are copied so that the two edits do not share one mutable Date;
            // the draft is archived only when the editor reports a created edit.
            edit.setStatusChangedBy(author);
            XLink current = editor.getCreatedEdit();
            if (current != null) {
              current.setModifiedBy(edit.getMember());
              if (edit.getDate() != null) {
                current.setModifiedDate(new Date(edit.getDate().getTime()));
              }
              if (current.getDate() != null) {
                edit.setStatusChangedDate(new Date(current.getDate().getTime()));
              }
              XLinkRule.archiveXLink(edit);
            }
          }

          // update lastModified
          uri.setLastModified(new Date());
          // Commits the revert and starts a new transaction for the indexing and reading steps
          // that follow.
          req.getTransaction().commitAndStart();

          // Index the URI
          PSML.indexFragmentAndTargetURIs(db, uri, editor, loc, previousModified, "Reverting");

          // Resolves only this fragment, as PSML with fragment info, and transcludes with the
          // member's user details only when the transclude parameter is true.
          DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
          resolver.setFragment(fragment);
          resolver.setFragmentInfo(true);
          resolver.setPSMLFormat(true);
          if (req.getParameter(StandardParameters.transclude, false)) {
            UserDetails userdetails = new UserDetailsManager().get(req.getDatabase(), req.getMember().getId(), false);
            resolver.setTransclude(userdetails);
          }
          InputStream in = null;
          try {
            in = resolver.getContent(req.getDatabase());
          } catch (URIException ex) {
            res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load document's content: " + ex.getMessage());
            return;
          }
          try {
            new_content = IOUtils.toString(in, StandardCharsets.UTF_8);
          } finally {
            // The stream is closed even if reading it fails.
            in.close();
          }
          if (new_content != null && !new_content.isEmpty()) {
            // Strips XML declarations so the content can be embedded inside fragment-creation;
            // empty or null content becomes an empty document-fragment.
            new_content = new_content.replaceAll("<\\?xml(.*?)\\>", "");
          } else {
            new_content = "<document-fragment/>";
          }

        } else {
          res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: " + fragment);
          return;
        }
      } finally {
        // The lock is released before the response is written, so output is produced outside the
        // lock.
        lock.unlock();
      }
      XMLWriter xml = res.getXMLWriter();
      xml.openElement("fragment-creation");
      // The editor may report messages even on success, and any such message marks the result as
      // having unresolved xrefs.
      if (!messages.isEmpty()) {
        xml.attribute("unresolved-xrefs", "true");
      }
      xml.writeXML(new_content);
      xml.closeElement();
    } else {
      // Another holder has the lock for this URI, so nothing is read or changed.
      res.setError(GeneratorStatus.SERVER_ERROR, "Another edit for this URI is currently being saved.");
    }
  }

}
