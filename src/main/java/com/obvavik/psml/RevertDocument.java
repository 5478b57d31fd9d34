/*
 * Reverts a document to an earlier release, or to its original when versionid is 0. It passes the
 * chosen release and the current content to a DocumentMediator, which applies the change and
 * reports whether anything changed, along with errors and warnings. When overwrite_properties is
 * "true", labels, title, description and document ID are also copied from the matching properties
 * XLink. Once mediation has run, a revert history entry is always added. Only when something
 * changed is the transaction committed, the document and its embed targets republished, and one
 * change batch recorded.
 */
package com.obvavik.psml;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AddVersionCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.URIs;
import com.obvavik.db.util.XLinks;
import com.obvavik.psml.mediator.DocumentMediator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reverts a document to a specified earlier version
 *
 */
@Requires(uri=true, group=true, member=true, parameters= {"versionid"})
public final class RevertDocument implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(RevertDocument.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // External URIs need the edit-all-URLs check and internal ones the add-version check on the
    // request group; both are wrapped in a view-member check.
    return new ViewMemberCheck(req.getMember(), URIs.isExternal(req.getURI()) ? new EditAllURLsCheck() : new AddVersionCheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    URI uri = req.getURI();
    Group group = req.getGroup();
    Member author = req.getMember();
    Database db = req.getDatabase();
    // A missing versionid defaults to -1, which is not 0 and so goes through the ID lookup. Only 0
    // selects the original, and it leaves version null.
    Long versionid = req.getParameter(StandardParameters.versionid, -1L);
    boolean overwriteProperties = "true".equals(req.getParameter(StandardParameters.overwrite_properties, "false"));
    XLink version = null;
    if (versionid != 0) {
      version = DatabaseQuery.getXLinkById(db, versionid);
      if (version == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Version ID not found: " + versionid);
        return;
      }
    }
    DocumentMediator mediator = new DocumentMediator(group, uri, author, db);
    mediator.setCreateXRefs(true);
    mediator.setEditMetadata(true);
    boolean updated;
    try {
      // The first stream is the target release and the second, with a null version, is the current
      // content.
      updated = mediator.mediateDocument(getContent(versionid, uri, group, db), getContent(null, uri, group, db));
    } catch (URIException ex) {
      LOGGER.error("Failed to load content for document {} in group {}", uri.getId(), group.getName(), ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load document content.");
      return;
    }
    // Warnings are copied into a new list because setProperties appends to it.
    List<String> errors    = new ArrayList<>(mediator.getErrors());
    List<String> warnings  = new ArrayList<>(mediator.getWarnings());
    XLink root = uri.getXLink();
    if (overwriteProperties && root != null) {
      XLink correctOne = root;
      if (versionid != 0) {
        // For a release, the replies with the uri-properties role on the root, limited by the
        // version date, are fetched. reduce keeps the last one in the returned order and falls
        // back to the root when there are none.
        Collection<XLink> reps = DatabaseQuery.getRepliesByGroupContentRoleDates(db, root, group.getId(),
            new String[] { "uri-properties" }, null, null, version.getDate());
        correctOne = reps.stream().reduce((a,b) -> b).orElse(root);
      }
      // setProperties is evaluated first, so it runs even when updated is already true.
      updated = setProperties(uri, correctOne, db, warnings) || updated;
    }
    // The history label is "original" for version 0, the content title of a version XLink when it
    // has one, and otherwise the version date as an ISO 8601 date-time.
    String version_title = versionid == 0 ? "original"
        : (XLinks.isVersion(version) && version.getContentTitle() != null? version.getContentTitle()
            : ISO8601.format(version.getDate().getTime(), ISO8601.DATETIME));
    URIRule.addURIHistoryXLink(uri, author, null, null, "revert", null, null, version_title, db);
    if (updated) {
      uri.setLastModified(new Date());
      req.getTransaction().commitAndStart();
      Publications.updateURI(uri);
      for (Long uriid : mediator.getEmbedTargetUris()) {
        Publications.updateURI(uriid);
      }
      // Add cascading changes batch
      ChangesManager changes = ChangesManager.getInstance();
      // One batch covers the reverted URI and each URI the mediator reports as transcluding it. It
      // is opened by startBatch and closed by completeBatch.
      ChangesBatch batch = new ChangesBatch("Reverting document " + uri.getDecodedPath());
      changes.startBatch(db, batch);
      changes.modifyURI(db, batch, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
      for (Long uriid : mediator.getTargetTranscludingUris()) {
        URI turi = DatabaseQuery.getURIById(db, uriid);
        changes.modifyURI(db, batch, turi, DatabaseQuery.getGroupsByURIIdCol(db, turi.getId()));
      }
      changes.completeBatch(db, batch);
    }
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("document-revert");
    xml.attribute("modified", updated ? "true" : "false");
    if (!errors.isEmpty()) {
      xml.openElement("errors");
      for (String error : errors) {
        xml.element("error", error);
      }
      xml.closeElement(); // errors
    }
    if (!warnings.isEmpty()) {
      xml.openElement("warnings");
      for (String warning : warnings) {
        xml.element("warning", warning);
      }
      xml.closeElement(); // warnings
    }
    xml.closeElement(); // document-revert
  }

  // A null versionid gives the current content; any other value, including 0, is set as the
  // release ID.
  private InputStream getContent(Long versionid, URI uri, Group group, Database db) throws URIException {
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    resolver.setPSMLFormat(true);
    if (versionid != null) {
      resolver.setReleaseId(versionid);
    }
    return resolver.getContent(db);
  }

  // Copies labels, user title, description and document ID from the given XLink onto the URI, and
  // returns true if any of them changed. Description and docid use the first value of the
  // property, or "" when it is absent.
  private boolean setProperties(URI uri, XLink from, Database db, List<String> warnings) {
    boolean changed = false;
    String[] oldLabels = Labels.getLabels(uri);
    String[] newLabels = Labels.getLabels(from);
    if (Labels.labelsAreDifferent(oldLabels, newLabels)) {
      Labels.setLabels(uri, newLabels);
      changed = true;
    }
    Map<String, List<String>> props = ObjectProperties.toMap(from.getProperties());
    String oldTitle = uri.getUserTitle();
    String newTitle = from.getContentTitle();
    if (differentStrings(oldTitle, newTitle)) {
      uri.setUserTitle(newTitle);
      changed = true;
    }
    String oldDescription = uri.getDescription();
    String newDescription = props.getOrDefault("description", List.of("")).get(0);
    if (differentStrings(oldDescription, newDescription)) {
      uri.setDescription(newDescription);
      changed = true;
    }
    String newDocID = props.getOrDefault("docid", List.of("")).get(0);
    // setDocumentID is evaluated first, so the ID is applied even when another property has
    // already changed.
    changed = setDocumentID(newDocID, uri, db, warnings) || changed;
    return changed;
  }

  // Treats null and "" as equal: (null, "") and ("a", "a") give false, while ("", "x") and ("a",
  // null) give true.
  private static boolean differentStrings(@Nullable String a, @Nullable String b) {
    return a == null || a.isEmpty()? b != null && !b.isEmpty() : b == null || b.isEmpty() || !a.equals(b);
  }

  // If another document on the same host holds the new ID, that document loses its ID and gets a
  // new modification date, and a warning is added. A failed lookup only adds a warning and returns
  // false, leaving both documents unchanged.
  private boolean setDocumentID(@Nullable String newDocID, URI uri, Database db, List<String> warnings) {
    String oldDocID = uri.getDocID();
    if (!differentStrings(newDocID, oldDocID))
      return false;
    URI otherURI;
    try {
      otherURI = newDocID == null ? null : DatabaseQuery.getUriByHostDocumentID(db, uri.getHost().getName(), newDocID);
    } catch (QueryFailedException ex) {
      warnings.add("Failed to set document ID: " + ex.getMessage());
      return false;
    }
    if (otherURI != null) {
      warnings.add("Removing existing Document ID (" + newDocID + ") of document \"" + otherURI.getDecodedPath() + "\"");
      otherURI.setDocID(null);
      otherURI.setLastModified(new Date());
    }
    uri.setDocID(newDocID);
    // A warning is added only when the URI already had an ID; a first assignment adds none.
    if (oldDocID != null) {
      if (newDocID == null)
        warnings.add("Removing existing Document ID (" + oldDocID + ") of document \"" + uri.getDisplayTitle() + "\"");
      else
        warnings.add("Changing the existing Document ID (" + oldDocID + ") of document \"" + uri.getDisplayTitle() + "\" to the new Document ID \"" + newDocID + "\"");
    }
    return true;
  }
}
