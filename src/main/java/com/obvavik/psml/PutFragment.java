/*
 * Replaces one fragment of a document with new PSML content taken from a request parameter or the
 * request body, then returns the stored fragment inside a fragment-creation element. Access needs
 * View Member plus Edit all URLs for external URIs, or Add/Edit XLinks scoped to the group and URI
 * otherwise. process takes a per-URI edit lock first, validates the fragment ID, checks for an
 * edit clash, runs a FragmentEditor, commits, and reads the fragment back through a
 * DocumentContentResolver, with draft or transclusion options. Indexing runs only for non-draft
 * edits, and the finally block releases the lock on every return made after locking.
 */
package com.obvavik.psml;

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
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.uri.URIEditLock;
import com.obvavik.uri.URIErrorID;
import com.obvavik.uri.URIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Put a complete Obvavik XML fragment.
 *
 * <p>This generator takes a complete new fragment and replaces the entire fragment with the
 * new content.
 *
 * <p>The content can be provided through the
 * {@link StandardParameters#content request parameter} or the request body.
 *
 * <p>Requires the following permissions: View Member, and Edit all URLs for external URIs or
 * Add/Edit XLinks otherwise.
 *
 */
@Requires(uri = true, group = true, member = true, parameters = "fragment")
public final class PutFragment implements Generator, SingleCheck {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PutFragment.class);

  /**
   * The permission needed to access this servlet
   *
   * <p>{@inheritDoc}.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember(), URIs.isExternal(req.getURI()) ?
        new EditAllURLsCheck() : new AddEditXLinksCheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {
    Database db = req.getDatabase();
    String fragment = req.getParameter(StandardParameters.fragment);
    // A content parameter takes precedence, and the request body is read only when that parameter
    // is absent.
    String content = req.getParameter(StandardParameters.content);
    // Look for content in body if not found in parameter
    if (content == null)
      content = req.getContent();
    String contentType = "application/vnd.obvavik.psml+xml";
    boolean draft = req.getParameter(StandardParameters.draft, false);

    Member author = req.getMember();
    URI uri = req.getURI();
    // Prepare for the lock.
    URIEditLock lock = URIEditLock.newInstance(uri.getId());
    // Attempt to lock
    if (!lock.lock()) {
      // Failure to lock means another save for the same URI ID holds the lock, so nothing is
      // edited.
      res.setError(GeneratorStatus.SERVER_ERROR, "Another edit for this URI is currently being saved.");
      return;
    }

    // Lock success, do the edits.
    String new_content = null;
    // Assigned from the editor's errors before any path that reaches the XML output, since every
    // earlier exit returns.
    String messages;
    try {
      // Ensure we use the correct destination group
      Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);
      // Check the fragment ID
      if (!LocatorRule.isValidFragmentID(fragment)) {
        // Malformed fragment IDs are rejected as a bad request, while an existing fragment whose
        // ID differs only by case is reported as not found.
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.FRAGMENT_INVALID);
        return;
      } else if (URIRule.isInvalidFragment(uri, group, fragment, req.getDatabase())) {
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_CASE_MISMATCH,
            "A fragment with this ID exists with a different case");
        return;
      }

      // Save to pick up modified date of URI
      Date previousModified = uri.getLastModified();
      // Edit fragment
      FragmentEditor editor = new FragmentEditor(uri, fragment, author, group);
      editor.setHTMLTransform(req.getParameter(StandardParameters.html, false));
      editor.setDraft(draft);
      // Notes
      String notesContent = req.getParameter(StandardParameters.note, "");
      // An empty note is turned into null, and an empty note_labels value likewise gives null
      // labels.
      if (notesContent.isEmpty())
        notesContent = null;
      String notesTitle = req.getParameter(StandardParameters.note_title, "Edit note");
      String nLabels = req.getParameter(StandardParameters.note_labels, "");
      String[] notesLabels = nLabels.isEmpty() ? null : nLabels.split(",");
      editor.setNotes(notesContent, notesTitle, notesLabels);

      // The locator is read before editing so that both the clash check and the later indexing see
      // its state from before this edit.
      Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);

      // editClash compares the stored fragment with the caller's lastmodified value and writes the
      // error response itself, so this method only logs and returns.
      if (PSML.editClash(loc, group, req.getParameter(StandardParameters.lastmodified), db, res)) {
        LOGGER.warn("Edit clash on URI ID: {}, fragment: {}, draft: {}, lastmodified: {}", uri.getId(), fragment, draft,
            req.getParameter(StandardParameters.lastmodified));
        return;
      }
      String labs = req.getParameter(StandardParameters.labels);
      // checkLabels writes the error to the response itself when the labels are rejected.
      if (!URIUtils.checkLabels(res, labs))
        return;
      // No labels parameter gives null, an empty one gives an empty array, and "a,b" gives ["a",
      // "b"].
      String[] labels = labs == null ? null : labs.isEmpty() ? new String[] {} : labs.split(",");
      // The last argument is true for every fragment except "default", compared ignoring case.
      editor.edit(db, content, contentType, null, labels, !"default".equalsIgnoreCase(fragment));
      FragmentEditor.Status status = editor.getStatus();
      // Errors are joined with newlines; on a successful status a non-empty result later marks the
      // output as having unresolved xrefs.
      messages = String.join("\n", editor.getErrors());
      // Xref and validation failures are client errors, whereas not-modified and unknown failures
      // are server errors.
      if (status == FragmentEditor.Status.XREF_ERROR) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.XREF_PROCESSING_ERROR, messages);
        return;
      } else if (status == FragmentEditor.Status.VALIDATION_ERROR) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.VALIDATION_ERROR, messages);
        return;
      } else if (status == FragmentEditor.Status.NOT_MODIFIED) {
        res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR,
            "Not modified: " + messages);
        return;
      } else if (status == FragmentEditor.Status.UNKNOWN_ERROR) {
        res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR, messages);
        return;
      }

      // Now make all edits external to the editor.
      uri.setLastModified(new Date());
      // The new modified date is committed before reading back, so the resolver sees the saved
      // edit.
      req.getTransaction().commitAndStart();

      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
      resolver.setFragment(fragment);
      resolver.setFragmentInfo(true);
      resolver.setPSMLFormat(true);
      if (draft) {
        // For drafts the author's own draft content is included in the returned fragment.
        resolver.includeDraftContent(author.getId());
      }
      // Check for options
      if (req.getParameter(StandardParameters.transclude, false)) {
        UserDetails userdetails = new UserDetailsManager().get(req.getDatabase(), req.getMember().getId(), false);
        resolver.setTransclude(userdetails);
        String publicationid = req.getParameter(StandardParameters.publicationid);
        if (publicationid != null) {
          // Position defaults to 1 when the parameter is missing.
          int position = (int) req.getParameter(StandardParameters.position, 1L);
          Publication publication = Publications.findValidURIPublication(req.getDatabase(), publicationid, false, uri);
          // The publication is applied only when it is found valid for this URI; otherwise
          // transclusion proceeds without it.
          if (publication != null) {
            resolver.setPublication(publication, position, null, false);
          }
        }
      }

      try (InputStream in = resolver.getContent(req.getDatabase())) {
        new_content = IOUtils.toString(in, StandardCharsets.UTF_8);
      } catch (URIException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load document's content: " + ex.getMessage());
        return;
      }
      // Remove the XML declaration
      if (new_content == null || new_content.isEmpty()) {
        // Empty output is replaced with an empty document-fragment element so the response always
        // contains an element.
        new_content = "<document-fragment/>";
      } else {
        // The non-greedy pattern strips a declaration such as <?xml version="1.0"?> up to its
        // first '>', so the content can be embedded in the response.
        new_content = new_content.replaceAll("<\\?xml(.*?)\\>", "");
      }
      if (!draft) {
        // previousModified, captured before the edit, is passed to indexing together with the
        // locator read earlier.
        PSML.indexFragmentAndTargetURIs(db, uri, editor, loc, previousModified, "Editing");
      }
    } finally {
      lock.unlock();
    }

        // We got this far, so the edit was OK.
        XMLWriter xml = res.getXMLWriter();
        xml.openElement("fragment-creation");
        // Reaching this point means the status was success, so any remaining messages can only be
        // unresolved xref warnings.
        if (!messages.isEmpty()) {
          xml.attribute("unresolved-xrefs", "true");
        }
        xml.writeXML(new_content);
        xml.closeElement();
      }

}
