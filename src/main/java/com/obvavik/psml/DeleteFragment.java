package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentContentResolver;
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
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.uri.URIEditLock;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Delete a fragment.
 *
 * <p>Fails if:
 * <ul>
 *   <li>No fragment parameter is set</li>
 *   <li>Fragment parameter doesn't exist for the URI</li>
 *   <li>Fragment is 'default'</li>
 *   <li>The fragment was modified since the specified last modified date</li>
 *   <li>Another edit for the URI is currently being saved</li>
 *   <li>URI could not be edited for other reasons</li>
 * </ul>
 */
@Requires(uri=true, group=true, member=true, parameters={ "fragment"} )
public final class DeleteFragment implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // External URIs need the edit-all-URLs permission instead of per-URI xlink rights, because
    // external documents have no group-specific structure to edit.
    return new ViewMemberCheck(req.getMember(), URIs.isExternal(req.getURI()) ?
                                                new EditAllURLsCheck() :
                                                new AddEditXLinksCheck(req.getGroup(), req.getURI()));
  }

  /**
   * Process the request to delete a fragment.
   *
   * @param req the request
   * @param res the response
   *
   * @throws DatabaseException if an error occurs while accessing the database
   * @throws IOException       if an error occurs while reading or writing the file
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    URI uri = req.getURI();
    Date previousModified = uri.getLastModified();

    String fragment = req.getParameter(StandardParameters.fragment);
    // The check is case-insensitive, so "DEFAULT" is refused as well. It runs before locking so a
    // refused request never takes the lock.
    if ("default".equalsIgnoreCase(fragment)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Can not delete the default fragment.");
      return;
    }

    URIEditLock lock = URIEditLock.newInstance(req.getURI().getId());
    // Try to lock the URI for editing, fail if we can't lock it
    if (!lock.lock()) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Another edit for this URI is currently being saved.");
      return;
    }
    // The fragment content for the response
    String newContent = null;
    try {
      // Determine the edit group
      Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);

      // Check fragment exists
      if (!URIRule.hasFragment(uri, group, fragment, req.getDatabase())) {
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: " + fragment);
        return;
      }

      // Get the locator
      Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);

      // Check we are not updating an outdated version of the fragment
      if (PSML.editClash(loc, group, req.getParameter(StandardParameters.lastmodified), db, res)) return;

      // Remove fragment from the structure xlink if the document is an internal PSML document
      if (URIRule.isPSML(uri) && !uri.isExternal()) {
        try {
          // The structure is updated before the editor delete. If the editor then reports an
          // error, the structure change is not reverted here.
          Structure.removeFragmentFromStructureXLink(fragment, uri, group, req.getMember(), db);
        } catch (FoundationException ex) {
          res.setError(GeneratorStatus.SERVER_ERROR, "Unable to remove fragment from structure: "+ex.getMessage());
          return;
        }
      }

      // Editor used to delete the fragment
      FragmentEditor editor = new FragmentEditor(uri, fragment, req.getMember(), group);

      // Empty or missing notes are treated as no notes
      String notesContent = req.getParameter(StandardParameters.note, "");
      if (notesContent.isEmpty()) notesContent = null;
      final String notesTitle = req.getParameter(StandardParameters.note_title, "Edit note");
      final String nLabels = req.getParameter(StandardParameters.note_labels, "");
      final String[] notesLabels = nLabels.isEmpty() ? null : nLabels.split(",");

      editor.setNotes(notesContent, notesTitle, notesLabels);

      // Delete the fragment
      editor.delete(db);

      FragmentEditor.Status status = editor.getStatus();
      StringBuilder msg = new StringBuilder();
      for (String message : editor.getErrors()) {
        msg.append("\n");
        msg.append(message);
      }

      String messages = msg.length() > 0 ? msg.substring(1) : "";
      // OK and VALIDATION_ERROR both fall through to the success path, since only these three
      // statuses stop the request.
      if (status == FragmentEditor.Status.XREF_ERROR) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.XREF_PROCESSING_ERROR, messages);
        return;
      } else if (status == FragmentEditor.Status.NOT_MODIFIED) {
        res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR, "Not modified: " + messages);
        return;
      } else if (status == FragmentEditor.Status.UNKNOWN_ERROR) {
        res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR, messages);
        return;
      }

      // Update the last modified date for this uri
      uri.setLastModified(new Date());
      // Save the new last modified
      req.getTransaction().commitAndStart();

      // Index fragment, update comment details for uri and for each target URI
      PSML.indexFragmentAndTargetURIs(db, uri, editor, loc, previousModified, "Deleting");

      // Prepare resolver for the response content
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
      resolver.setPSMLFormat(true);
      resolver.setFragment(fragment);
      resolver.setFragmentInfo(true);
      // Read the fragment content from the resolver
      try {
        // The response reads the fragment back after deletion in PSML format. Empty content is
        // replaced below with an empty document-fragment element.
        newContent = IOUtils.toString(resolver.getContent(req.getDatabase()), StandardCharsets.UTF_8);
      } catch (URIException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load document's content: " + ex.getMessage());
        return;
      }
    }finally {
      // The lock is released on every path, including the early returns above.
      lock.unlock();
    }

    // Write the response
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("fragment-delete");
    if (newContent == null || newContent.isEmpty()) {
      newContent = "<document-fragment/>";
    } else {
      // Remove any xml declaration
      newContent = newContent.replaceAll("<\\?xml(.*?)\\>", "");
    }
    xml.writeXML(newContent);
    xml.closeElement();
  }

}
