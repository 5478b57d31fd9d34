package com.obvavik.uri;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.Medias;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.comment.Comments;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;
import com.obvavik.psml.PSML;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service saves the specified metadata for a URI.
 *
 * <p>This service accepts the following parameters:<br>
 * <ul>
 * <li><b>name</b> : the new file name the URI should have,
 *                           if not provided the name won't be changed</li>
 * <li><b>labels</b> : a set of free labels separated by commas; if not provided,
 *                     the labels won't be changed</li>
 * <li><b>documentid</b> : the document ID of the URI;
 *                         if not provided, the documentID won't be changed</li>
 * <li><b>title</b> : the new user title of the document for web pages; if not provided,
 *                    the title won't be changed</li>
 * <li><b>description</b> : the new description for the document;
 *                          if not provided, the description won't be changed</li>
 * <li><b>publicationid</b> : the ID of the publication the URI is the root of; if not provided, the publication
 *                            won't be changed, set with an empty string to delete the publication linked to this URI.</li>
 * <li><b>publicationtype</b> : the type of the publication; if empty, "default" is used.</li>
 * </ul>
 *
 */
@Requires(database=true, group=true, uri = true, member = true)
@Output(types= {OutputType.XML, OutputType.JSON})
@PublicAPI
public final class SaveURIProperties implements Generator, SingleCheck {


  /**
   * @see com.obvavik.base.generator.SingleCheck#getPermissionCheck(com.obvavik.base.generator.GeneratorRequest)
   */
  @Override
  @ContentPermission(EditURICheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws QueryFailedException {
    // Only this URI's own state and request parameters decide the check; external URIs are refused
    // before any database query.
    final URI uri = req.getURI();
    // URI is external?
    if (URIs.isExternal(uri)) return new ForbiddenCheck();
    // Is the URI a shared folder?
    if (URIRule.isFolder(uri)) {
      // Check if the URI is being renamed
      String name = req.getParameter(StandardParameters.name);
      // An absent or empty name parameter means no rename, matching how the name is processed.
      if (name != null && !name.isEmpty() && !uri.getPath().endsWith("/"+name)) {
        // Verify if it is a shared folder being renamed
        Collection<GroupURI> guris = DatabaseQuery.getGroupURIsBySchemeHostPortSuperSubpathCol(req.getDatabase(), uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getPath(), true, true);
        // Any shared group URI at or below this folder escalates the requirement to configuring
        // the project.
        for (GroupURI gu : guris) {
          if (GroupURIRule.isShared(req.getDatabase(), gu)) {
            return new ConfigureProjectCheck(URIRule.getDefaultGroupForURI(uri));
          }
        }
      }
    }
    // here we check if we're creating a publication on an uri that is not a contributor
    String publicationid = req.getParameter(StandardParameters.publicationid);
    // An empty publicationid still reaches this lookup, so a delete request is checked against a
    // publication with an empty ID.
    if (publicationid != null) {
      try {
        Publication existing = DatabaseQuery.getPublicationByPublicationIDHost(req.getDatabase(), publicationid, uri.getHost());
        if (existing != null) {
          UserDetails details = new UserDetailsManager().get(req.getDatabase(), req.getMember().getId(), false);
          // The "c" flag must hold on the root URI of the publication already using this ID;
          // without it the member cannot take that ID over.
          if (details != null && !MemberRule.isContributorForURIIdFlag(req.getDatabase(), details.flags(), existing.getRootURIId(), "c")) {
            return new ForbiddenCheck();
          }
        }
      } catch (DatabaseException ex) {
        // A lookup failure is logged and the request falls through to the normal edit check
        // instead of being refused.
        LoggerFactory.getLogger(SaveURIProperties.class).error("Failed to load publication to compute permissions", ex);
      }
    }
    // The member must be able to view the target member and also edit the URI in the current
    // group.
    return new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup(), uri));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    final Logger logger = req.getLogger(this);
    final Database db = req.getDatabase();
    final URI uri = req.getURI();
    // Find parameters
    final String labels      = req.getParameter(StandardParameters.labels);
    final String documentid  = req.getParameter(StandardParameters.documentid);
    final String usertitle   = req.getParameter(StandardParameters.title);
    final String description = req.getParameter(StandardParameters.description);
    final String publicationid = req.getParameter(StandardParameters.publicationid);
    final String publicationtype = req.getParameter(StandardParameters.publicationtype);
    final String name        = req.getParameter(StandardParameters.name);

    // Labels are validated before any property is changed, so a bad label set leaves the URI
    // untouched.
    if (!URIUtils.checkLabels(res, labels)) return;

    // An empty publicationid is allowed past validation because it means delete the publication.
    if (publicationid != null && !publicationid.isEmpty() && !Publications.isValidPublicationID(publicationid)) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_PUBLICATION_ID);
      return;
    }

    // An empty publicationtype is allowed because it stands for "default" further down.
    if (publicationtype != null && !publicationtype.isEmpty() && !Publications.isValidPublicationType(publicationtype)) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_PUBLICATION_TYPE);
      return;
    }

    // somethingUpdated drives the last-modified update, xref reindexing and the change batch.
    boolean somethingUpdated = false; // did we set a property
    // metadataUpdated drives the history XLink only; a folder rename handled by a move thread does
    // not set it.
    boolean metadataUpdated = false;  // for the history URI link
    // titleUpdated triggers reindexing of comments, tasks and workflows that show the title.
    boolean titleUpdated = false;
    // set the new labels
    if (labels != null) {
      final String[] newLabels = Labels.toArray(labels);
      final String[] current = Labels.getLabels(uri);
      if (Labels.labelsAreDifferent(current, newLabels)) {
        logger.debug("Changed labels of from {} to {}", current, newLabels);
        Labels.setLabels(uri, newLabels);
        somethingUpdated = true;
        metadataUpdated = true;
      }
    }
    // change the document ID
    if (documentid != null) {
      final String current = uri.getDocID();
      // An empty value when the current value is null counts as no change, so clearing an already
      // empty field is a no-op.
      if (!documentid.equals(current) && !(current == null && documentid != null && documentid.isEmpty())) {
        URI turi = null;
        try {
          // An empty document ID is never looked up, so clearing the ID cannot clash with another
          // URI.
          if (!documentid.isEmpty())
            turi = DatabaseQuery.getUriByHostDocumentID(db, uri.getHost().getName(), documentid);
          if (turi != null) {
            // Errors here set the response but do not return, so later properties are still
            // processed and saved.
            res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.DOCUMENT_ID_EXISTING, "Document ID '"+documentid+"' is already in use.");
          } else {
            // An empty document ID is stored as null.
            String docid = !documentid.isEmpty()?documentid:null;
            if (!URIRule.isValidDocumentID(docid)) {
              res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DOCUMENT_ID, "Document ID '"+documentid+"' contains invalid characters.");
            } else {
              uri.setDocID(docid);
              logger.debug("Changed Document ID of from {} to {}", current, documentid);
              somethingUpdated = true;
              metadataUpdated = true;
            }
          }
        } catch (QueryFailedException ex) {
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to retrieve other URI with this document ID: "+ex.getMessage());
          return;
        }
      }
    }
    // change the user title
    if (usertitle != null) {
      final String current = uri.getUserTitle();
      if (!usertitle.equals(current) && !(current == null && usertitle != null && usertitle.isEmpty())) {
        // An empty title is stored as null, matching the no-op rule above.
        uri.setUserTitle(usertitle.length() == 0? null : usertitle);
        logger.debug("Changed Document Title of from {} to {}", current, usertitle);
        somethingUpdated = true;
        metadataUpdated = true;
        titleUpdated = true;
      }
    }
    // change the description of the document
    if (description != null) {
      final String current = uri.getDescription();
      if (!description.equals(current) && !(current == null && description != null && description.isEmpty())) {
        logger.debug("Changed Description of from {} to {}", current, description);
        // An empty description is stored as null.
        uri.setDescription(description.length() == 0 ? null : description);
        somethingUpdated = true;
        metadataUpdated = true;
      }
    }

    // publication changes
    boolean publicationUpdated = false;
    boolean publicationCreated = false;
    Publication publicationDeleted = null;
    Publication publication = null;
    // We store the publicationURIs before the publication is changed, because we need to know the URIs that
    // are no longer part of the publication (in case of a rename or delete for instance)
    Collection<URI> publicationURIs = new ArrayList<URI>();
    // URIs under an archive path never get publication changes, even when the parameters are
    // given.
    if ((publicationid != null || publicationtype != null) && !uri.getPath().contains("/archive/")) {
      try {
        publication = DatabaseQuery.getPublicationByRootURI(db, uri);
        // An empty publicationid deletes the publication; the URIs it covered are kept so the
        // change manager can remove them.
        if (publicationid != null && publicationid.isEmpty()) {
          if (publication != null) {
            publicationURIs = Publications.delete(db, publication);
            publicationUpdated = true;
            publicationDeleted = publication;
          }
        } else if (publication != null) { // modify existing publication
          String newid = publicationid == null ? publication.getId() : publicationid;
          // A null type keeps the current type, an empty one resets to "default".
          String newtype = publicationtype == null ? publication.getType() : publicationtype.isEmpty() ? "default" : publicationtype;
          if (!newid.equals(publication.getId()) || !newtype.equals(publication.getType())) {
            // this direct call to edit would throw a URIException if we're renaming a publication onto an existing one
            try {
              Publications.edit(db, publication, newid, newtype);
            } catch (URIException ex) {
              res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.PUBLICATION_ID_EXISTING, "Can't move a publication onto an existing one: " + ex.getMessage());
              return;
            }
            publicationUpdated = true;
            // Changing the ID is indexed as deleting the old publication and creating a new one
            // over the same URIs.
            if (!newid.equals(publication.getId())) {
              publicationDeleted = publication;
              publicationCreated = true;
              XLink pub_xlink = DatabaseQuery.getXLinkById(db, publication.getXLinkId());
              publicationURIs = DatabaseQuery.getURIsForPublication(db, pub_xlink);
            }
          }
        } else if (publicationid != null) { // create new publication
          Publication existing = DatabaseQuery.getPublicationByPublicationIDHost(db, publicationid, uri.getHost());
          publication = Publications.create(db, req.getMember(), publicationid, uri, req.getGroup(), publicationtype != null && !publicationtype.isEmpty() ? publicationtype : "default");
          publicationUpdated = true;
          // Only counted as created when no publication with this ID existed on the host before.
          publicationCreated = existing == null;
        }
      } catch (DatabaseException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to set URI publication details: "+ex.getMessage());
        return;
      }
    }

    try {
      RenameResult result = null;
      String previousPath = null;
      // An empty name means no rename, just like an absent one.
      if (name != null && !name.isEmpty()) {
        final String[] decpathElements = uri.getDecodedPath().split("/");
        final String current_name = decpathElements[decpathElements.length - 1];
        if (!name.equals(current_name)) {
          // Rename may not add or remove the .psml extension, checked case-insensitively, e.g.
          // "a.psml" to "a.xml" is refused.
          if (name.toLowerCase().endsWith(".psml") != current_name.toLowerCase().endsWith(".psml")) {
            res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.ILLEGAL_FILENAME, "Can not change file extension to or from .psml");
            return;
          }
          // Folders keep their type; files get the media type of the new name, falling back to
          // application/octet-stream.
          if ("folder".equals(uri.getType())) {
            // commit & start a new transaction as the renameURI() method might run a MoveURI thread
            req.getTransaction().commitAndStart();
          } else {
            String type = Medias.getMediaTypeForPath(name);
            uri.setType(type != null? type : "application/octet-stream");
          }
          // The old path is recorded for the history XLink before renameURI changes it.
          previousPath = uri.getPath();
          result = renameURI(uri, name, req.getMember(), req.getGroup(), db);
          if (result.serverError != null) {
            res.setError(GeneratorStatus.SERVER_ERROR, result.serverError);
            return;
          }
          if (result.badRequestError != null) {
            res.setError(GeneratorStatus.BAD_REQUEST, result.badRequestError);
            return;
          }
          // A folder rename with a move thread leaves metadataUpdated alone because the thread
          // performs the move later.
          if (result.shouldIndex) {
            somethingUpdated = true;
            if (result.thread == null)
              metadataUpdated = true;
          }
        }
      }
      // save a history XLink if necessary
      if (metadataUpdated) {
        try {
          URIRule.addURIHistoryXLink(uri, req.getMember(), null, null, null, null, previousPath, /*xlink title*/null, db);
        } catch (DatabaseException ex) {
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to add an history XLink to store URI metadata: "+ex.getMessage());
          return;
        }
      }
      // A pending folder move counts as a change even when no property was altered.
      if (somethingUpdated || publicationUpdated || (result != null && result.thread != null)) {
        Date change_date = new Date();
        uri.setLastModified(change_date);
        if (somethingUpdated) {
          try {
            URIRule.updateLastModifiedForXRefs(uri, change_date, db);
          } catch (QueryFailedException ex) {
            res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load URI's xrefs to update last modified date: "+ex.getMessage());
            return;
          }
        }
        // commit & start a new transaction as the Change Manager needs it
        req.getTransaction().commitAndStart();
        // The thread starts only after the commit so it sees the committed state.
        if (result != null && result.thread != null) {
          ProcessManager.getInstance().start(result.thread);
        }
        // Runs after the commit and the thread start, so the publication view of this URI reflects
        // the saved changes.
        Publications.updateURI(uri);
        // index the URI metadata changed in the change manager
        ChangesManager manager = ChangesManager.getInstance();
        ChangesBatch batch = new ChangesBatch("Modifying properties of URI "+uri.getId());
        manager.startBatch(db, batch);
        Collection<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
        manager.modifyURI(db, batch, uri, groups);
        if (titleUpdated) {
          Comments.indexCommentsTasksWorkflows(db, uri, manager, batch);
        }
        if (publicationUpdated && !uri.getPath().contains("/archive/")) {
          if (publicationDeleted != null) {
            // When the ID changed, the old publication is removed without URIs because
            // createPublication below reindexes them.
            manager.deletePublication(db, batch, publicationDeleted, publicationCreated? Collections.<URI>emptyList() : publicationURIs);
          }
          if (publicationCreated) {
            manager.createPublication(db, batch, publication, publicationURIs);
          } else if (publication != null) {
            // Without creation or deletion the publication is reported as modified with this URI
            // only.
            manager.modifyPublication(db, batch, publication, Collections.<URI>emptyList(), Collections.singleton(uri), Collections.<URI>emptyList(), Collections.<URI>emptyList());
          }
        }
        if (somethingUpdated) {
          // Only property changes reindex the xref sources and targets; a publication-only change
          // does not.
          PSML.indexXRefSourceTargetURIsWithBatch(db, uri, batch);
        }
        manager.completeBatch(db, batch);
      }

      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("uri-modification");
      // A warning from renaming, such as replaced illegal characters, is returned alongside the
      // URI.
      if (result != null && result.warning != null) {
        out.field("warning", result.warning);
      }
      out.writeURI(uri);
      if (result != null && result.thread != null) {
        result.thread.print(out);
        // set response as being accepted as the move URI thread will run in the background
        res.setStatus(GeneratorStatus.ACCEPTED);
      }
      out.endObject();
      out.flush();
    } catch (StartTransactionException | CommitTransactionException e) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to restart transaction: " + e.getMessage());
    } catch (QueryFailedException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load URI's groups for indexing transaction: "+ex.getMessage());
    }
  }

  /**
   * @param uri       The URI being renamed
   * @param name      The new file name
   * @param author    The member renaming the URI
   * @param group     The group used for a folder move
   * @param db        The database
   * @return the result of the rename, holding any error, warning or move thread
   */
  private RenameResult renameURI(URI uri, String name, Member author, Group group, Database db) {
    // The parent path is rebuilt from the encoded path, e.g. "/ps/a/b.psml" gives "/ps/a".
    final StringBuilder parentPath = new StringBuilder();
    final String[] pathElements = uri.getPath().split("/");
    for (int i = 1; i < pathElements.length - 1; i++) {
      parentPath.append('/').append(pathElements[i]);
    }
    RenameResult result = new RenameResult();

    // replace any illegal characters
    final String newname = RuleUtils.replaceNonFilenameChars(name);
    // The sanitised name is used from here on; the caller sees the change only as a warning.
    if (!newname.equals(name)) {
      result.warning = "The new name contained illegal characters so it has been modified ("+name+" --> "+newname+")";
    }

    try {
      // The new name is URL-encoded to match the encoded paths stored in the database.
      final String targetPath = parentPath.toString() + "/" + RuleUtils.urlEncodeFilepath(newname);
      URI target = DatabaseQuery.getURIBySchemeHostPortPath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), targetPath);
      // A match on the URI itself is ignored so renames such as a case-only change are allowed.
      if (target != null && target.getId().longValue() == uri.getId().longValue()) {
        target = null;
      }
      if (target != null) {
        result.badRequestError = "There is already a URI with the path "+targetPath;
      } else {
        File targetFile = new File(URIRule.getRealPath(targetPath));
        // An existing file at the target is allowed when the paths differ only in case, so
        // case-only renames work on case-insensitive filesystems.
        if (targetFile.exists() && !targetPath.equalsIgnoreCase(uri.getPath())) { // allow caseOnly update on case-insensitive filesystems
          result.badRequestError = "There is already a file with the path "+targetPath;
        } else if (!URIRule.isFolder(uri)) {
          File sourceFile = new File(URIRule.getRealPath(uri.getPath()));
          // URIs without a file on disk are renamed in the database only; a warning is given
          // unless the URI is PSML.
          if (!sourceFile.exists()) {
            // URIs for doc & collections, historyUris...
            uri.setPath(targetPath);
            result.shouldIndex = true;
            if (!URIRule.isPSML(uri))
              result.warning = "URI was renamed but source file was not found";
          } else if (!sourceFile.renameTo(targetFile)) {
            result.serverError = "Failed to rename source file to " + targetFile.getAbsolutePath();
          } else {
            uri.setPath(targetPath);
            result.shouldIndex = true;
          }
        } else {
          // Moving a folder and its content using a thread
          result.thread = MoveURIThread.newInstance(false, author.getUsername(), group);
          boolean destinationSet = false;
          URI dad = DatabaseQuery.getURIBySchemeHostPortPath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), parentPath.toString());
          if (dad != null) {
            result.thread.setDestinationURIID(dad.getId());
            destinationSet = true;
          } else {
            GroupURI dadGuri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), parentPath.toString() + "/*");
            if (dadGuri == null) {
              result.serverError = "Failed to find parent URI/GroupURI with path " + parentPath.toString();
            } else {
              result.thread.setDestinationGroupURIID(dadGuri.getId());
              destinationSet = true;
            }
          }
          // The folder is queued only when a destination is found; otherwise serverError is set
          // and the unused thread is ignored by the caller.
          if (destinationSet) {
            result.thread.addURIToMove(uri.getId(), newname);
          }
        }
      }
    } catch (DatabaseException ex) {
      result.serverError = "Failed to rename URI to "+newname+": "+ex.getMessage();
    }
    return result;
  }

  // At most one of serverError and badRequestError is set; the caller checks serverError first.
  private static class RenameResult {
    
    private boolean shouldIndex = false;
    private MoveURIThread thread = null;
    private String serverError = null;
    private String badRequestError = null;
    private String warning = null;

  }

}
