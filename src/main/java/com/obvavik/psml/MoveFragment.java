/*
 * Moves one fragment of an internal PSML document to a new place, either into a section or before
 * or after another fragment. It checks the parameters and the target fragment, then rejects the
 * request if the structure has changed since the client's last-modified value.
 * Structure.moveFragment then edits the structure XLink, and the outcome becomes an error message
 * when it fails. On success the URI's modified date is set and committed, the index and change
 * notifications are updated, and the moved fragment's new content is returned inside a
 * fragment-move element.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AddEditXLinksCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Move a fragment in a document.
 */
@Requires(uri=true, group=true, member=true,
    parameters="fragment")
public final class MoveFragment implements Generator, SingleCheck {

  /**
   * The logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MoveFragment.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The member must pass ViewMemberCheck, which is given the check for adding or editing XLinks
    // on this group and URI.
    return new ViewMemberCheck(req.getMember(), new AddEditXLinksCheck(req.getGroup(), req.getURI()));
  }

  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {

    URI uri = req.getURI();
    assert uri != null; // should have been checked by now
    // Internal PSML document only
    if (!URIRule.isPSML(uri) || uri.isExternal()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "URI must be an internal PSML document");
      return;
    }
    // Fragment to move
    String fragment = req.getParameter(StandardParameters.fragment);
    // Ensure target information provided
    String section = req.getParameter(StandardParameters.section);
    // Relative fragments
    String beforefragment = req.getParameter(StandardParameters.beforefragment);
    String afterfragment = req.getParameter(StandardParameters.afterfragment);

    // Check that at least one target is specified
    if (section == null && beforefragment == null && afterfragment == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing parameter: one of 'section', 'beforefragment' or 'afterfragment' is required");
      return;
    }
    // Note: if both afterfragment and beforefragment specified, afterfragment is used

    Member author = req.getMember();
    Database db = req.getDatabase();
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);

    assert fragment != null && author != null;

    // Check fragment IDs
    if (afterfragment != null || beforefragment != null) {
      // With both relative targets given, afterfragment is the one checked, and the same choice is
      // made when building the error message below.
      String frag = afterfragment == null ? beforefragment : afterfragment;
      // The relative target is checked against the edit group before the structure is loaded.
      if (!URIRule.hasFragment(uri, group, frag, req.getDatabase())) {
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: "+frag);
        return;
      }
    }

    // Try moving
    Structure.MoveDetails moveDetails = new Structure.MoveDetails(fragment, section, afterfragment, beforefragment);
    try {
      XLink structure = DatabaseQuery.getXLinkURIStructure(db, uri, group, null);
      // The last-modified parameter is compared with the structure; on a clash the response has
      // already been set, so processing stops.
      if (PSML.structureClash(structure, req.getParameter(StandardParameters.lastmodified), res))
        return;
      Structure.MoveResult move = Structure.moveFragment(structure, moveDetails, uri, group, author, db);
      if (move != Structure.MoveResult.SUCCESS) {
        // The message joins the failures found. For example, FRAG_AND_TARGET_NOT_FOUND with
        // fragment "2" and afterfragment "5" gives "fragment not found with ID 2 and target
        // fragment not found with ID 5".
        String msg = "";
        if (move == Structure.MoveResult.FRAG_NOT_FOUND || move == Structure.MoveResult.FRAG_AND_TARGET_NOT_FOUND)
          msg += "fragment not found with ID "+fragment;
        if (move == Structure.MoveResult.FRAG_AND_TARGET_NOT_FOUND) msg += " and ";

        if (move == Structure.MoveResult.TARGET_NOT_FOUND || move == Structure.MoveResult.FRAG_AND_TARGET_NOT_FOUND) {
          if (afterfragment != null)
            msg += "target fragment not found with ID "+afterfragment;
          else if (beforefragment != null)
            msg += "target fragment not found with ID "+beforefragment;
          else
            msg += "section not found with ID "+section;
        }
        res.setError(GeneratorStatus.BAD_REQUEST, msg);
        return;
      }
    } catch (FoundationException ex) {
      LOGGER.error("Failed to update URI structure XLink", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to update URI's structure: "+ex.getMessage());
      return;
    }

    // Update URI
    uri.setLastModified(new Date());
    // The move and the new modified date are committed before the index and change updates, which
    // then see the new structure.
    req.getTransaction().commitAndStart();

    // Update index
    Publications.updateURI(uri);

    // Change
    ChangesManager.getInstance().modifyURI(db, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));

    // Write result
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("fragment-move");

    // Fetch moved fragment
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    resolver.setFragment(fragment);
    // Fragment info is turned on, so the returned content describes the fragment as it now sits in
    // the document.
    resolver.setFragmentInfo(true);
    String newContent;
    try {
      newContent = IOUtils.toString(resolver.getContent(req.getDatabase()), StandardCharsets.UTF_8);
    } catch (URIException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load document's content: "+ex.getMessage());
      return;
    }
    // remove any XML declarations from the content
    if (newContent != null && !newContent.isEmpty()) {
      // Strips each XML declaration, matching lazily up to the first ">", so the content can be
      // embedded inside fragment-move.
      newContent = newContent.replaceAll("<\\?xml(.*?)>", "");
    } else {
      // Null or empty content is written as an empty document-fragment element so the response
      // still holds one element.
      newContent = "<document-fragment/>";
    }
    xml.writeXML(newContent);
    xml.closeElement();
  }

}
