/*
 * Replaces the fragment structure of an internal PSML document with the XML in the request body
 * and brings its fragments in line with it. The body is validated against the structure schema and
 * checked for a clash with the stored structure, then the fragment IDs of the old and new
 * structures are collected. A new structure XLink is stored. Fragments found only in the new list
 * get content through revertFragment, and fragments that disappear are deleted through
 * archiveFragment. Only if all of this succeeds is the transaction committed, the URI republished,
 * the change recorded and the new structure echoed back.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.PSMLContentUtils;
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
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.FragmentIDsLoader;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.obvavik.psml.process.ProcessException;
import org.obvavik.psml.process.util.XMLUtils;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@Requires(uri=true, group=true, member=true)
public final class PutStructure implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(PutStructure.class);

  public static final String PSML_STRUCTURE_SCHEMA = "/com/obvavik/psml/psml-structure.xsd";

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Wraps an add/edit-XLinks check on the request group and URI inside a view-member check.
    return new ViewMemberCheck(req.getMember(), new AddEditXLinksCheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    URI uri = req.getURI();
    if (!URIRule.isPSML(uri) || uri.isExternal()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "URI must be an internal PSML document");
      return;
    }
    String newStructure = req.getContent();
    // Validate schema
    try {
      // An empty string means the body conforms, and any other text is returned to the client as
      // the reason. Parse or I/O failures during validation are also reported as bad requests
      // rather than server errors.
      String err = XMLHelpers.validateXmlFileWithSchema(newStructure,
          "ps://com/obvavik/psml/psml-structure.xsd", null);
      if (!err.isEmpty()) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Structure is invalid: " + err);
        return;
      }
    } catch (SAXException | IOException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Failed to validate structure: " + ex.getMessage());
      return;
    }
    Member author = req.getMember();
    Database db = req.getDatabase();
    // edit group
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);
    try {
      // check for clash
      XLink structure = DatabaseQuery.getXLinkURIStructure(db, uri, group, null);
      // The client's lastmodified parameter is compared with the stored structure, and the
      // response object goes to structureClash for its reply; on a clash nothing is written.
      if (PSML.structureClash(structure, req.getParameter(StandardParameters.lastmodified), res))
        return;
      // get IDs from before
      InputStream oldStructure = Structure.getStructureContent(structure, uri, group, db);
      FragmentIDsLoader loader = new FragmentIDsLoader();
      XMLUtils.parse(oldStructure, loader);
      List<String> oldFragmentIDs = loader.getFragmentIDs();
      // get IDs from the edit
      FragmentIDsLoader newLoader = new FragmentIDsLoader();
      XMLUtils.parse(new ByteArrayInputStream(newStructure.getBytes(StandardCharsets.UTF_8)), newLoader);
      List<String> newFragmentIDs = newLoader.getFragmentIDs();
      // create structure XLink
      XLinkRule.createStructureXLink(uri, group, db, newStructure, author, null, "Structure Edit");
      // List.contains is case-sensitive, so an ID whose case changed counts as new. For example,
      // old "intro" and new "Intro" pass this check, then fail below because the stored locator
      // "intro" matches only ignoring case.
      for (String frag : newFragmentIDs) {
        if (oldFragmentIDs.contains(frag))
          continue;
        // "default" is refused in any letter case, but only for IDs that were not already in the
        // old structure.
        if ("default".equalsIgnoreCase(frag)) {
          res.setError(GeneratorStatus.BAD_REQUEST,
              "Fragment ID 'default' is invalid");
          return;
        }
        for (Locator loc : uri.getLocatorsCol(Predicates.predicateLocatorFragment(db, frag))) {
          String existing = loc.getFragment();
          if (frag.equalsIgnoreCase(existing)) {
            if (!frag.equals(existing)) {
              res.setError(GeneratorStatus.BAD_REQUEST,
                  "Cannot change case of existing fragment ID: " + existing);
              return;
            }
          }
        }
        revertFragment(group, uri, frag, author, db);
      }
      // IDs in both lists are left untouched; only those missing from the edit are deleted.
      for (String frag : oldFragmentIDs) {
        if (newFragmentIDs.contains(frag)) {
          continue;
        }
        // Archive
        archiveFragment(group, uri, frag, author, db);
      }
    } catch (FoundationException | ProcessException ex) {
      // failed
      LOGGER.error("Failed to update URI structure", ex);
      // Any failure in the fragment steps is logged with its stack trace and returned as a server
      // error, and the commit below is skipped.
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to update URI structure: " + ex.getMessage());
      return;
    }
    // finish
    uri.setLastModified(new Date());
    // The structure and fragment edits are committed before the URI is republished and the change
    // is recorded.
    req.getTransaction().commitAndStart();
    Publications.updateURI(uri);
    // Record the change
    ChangesManager.getInstance().modifyURI(db, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
    XMLWriter xml = res.getXMLWriter();
    xml.writeXML(newStructure);
  }

  /**
   * Gives a fragment newly added to the structure its content. The query supplies a matching edit
   * XLink for the fragment, whose first content, labels and fragment type are passed to
   * FragmentEditor.edit. With no edit found, an empty "<fragment/>" with no labels and no type is
   * written.
   */
  private void revertFragment(Group group, URI uri, String fragment, Member author, Database db)
      throws DatabaseException, IOException {
    XLink edit = DatabaseQuery.getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(
          db, uri, group, fragment, true, false,
          false, null, null, null);
    Content content = edit != null && edit.getContents().hasNext() ? edit.getContents().next() : null;
    FragmentEditor editor = new FragmentEditor(uri, fragment, author, group);
    String[] labels = edit != null ? Labels.getLabels(edit) : new String[0];
    String fragType = edit != null ? PSMLContentUtils.getFragmentType(edit) : null;
    // Missing content defaults to the PSML type, so the non-PSML branch below never reads a null
    // content.
    String contentType = content != null ? content.getType() : "application/vnd.obvavik.psml+xml";
    // Non-PSML content is wrapped in a media-fragment element. XML media types are inserted as
    // they are, while other types are escaped, so text such as "a<b" becomes valid element
    // content.
    editor.edit(db, !"application/vnd.obvavik.psml+xml".equals(contentType) ?
            "<media-fragment>" + (RuleUtils.isXMLMediaType(contentType)? content.getData() :
            XML.escape(content.getData())) + "</media-fragment>" :
            content != null ? content.getData() : "<fragment/>", contentType, fragType, labels, false);
    FragmentEditor.Status status = editor.getStatus();
    if (status != FragmentEditor.Status.OK) {
      StringBuilder msg = new StringBuilder();
      for (String message : editor.getErrors()) {
        msg.append("\n");
        msg.append(message);
      }
      // Error messages follow the status, joined by newlines, and substring(1) drops the leading
      // newline: status X with errors "a" and "b" gives "X: a\nb", and with no errors just "X".
      String messages = status + (msg.length() > 0 ? ": " + msg.substring(1) : "");
      throw new DatabaseException(messages);
    }
  }

  /**
   * Deletes a fragment dropped from the structure. If the editor reports anything but OK, it
   * throws a DatabaseException in the same "status: errors" format as revertFragment.
   */
  private void archiveFragment(Group group, URI uri, String fragment, Member author, Database db)
      throws DatabaseException {
    FragmentEditor editor = new FragmentEditor(uri, fragment, author, group);
    editor.delete(db);
    FragmentEditor.Status status = editor.getStatus();
    if (status != FragmentEditor.Status.OK) {
      StringBuilder msg = new StringBuilder();
      for (String message : editor.getErrors()) {
        msg.append("\n");
        msg.append(message);
      }
      String messages = status + (msg.length() > 0 ? ": " + msg.substring(1) : "");
      throw new DatabaseException(messages);
    }
  }

}
