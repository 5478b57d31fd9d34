/*
 * Archives a non-external URI of a group by moving it under the group's archive folder. Permission
 * is refused for external URIs and otherwise needs the member to pass ArchiveURICheck for the URI
 * and group. process rejects the archive folder itself or anything already inside it. It then
 * finds the group's default group URI, builds the archive folder path and a destination name, and
 * configures a MoveURIThread in archive mode. Folders are handed to the ProcessManager to run in
 * the background with an ACCEPTED response, while single documents are moved within the current
 * transaction and the reloaded URI is written back.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ArchiveURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.util.Collections;

/**
 * This {@code Generator} handles the archiving of a URI in a group.
 *
 */
@Requires(group=true, member=true, uri=true)
@Output(types = {OutputType.XML, OutputType.JSON})
@PublicAPI
public final class ArchiveURI implements Generator, SingleCheck {

  @Override
  @ContentPermission(ArchiveURICheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    URI uri = req.getURI();
    if (URIs.isExternal(uri))
      return new ForbiddenCheck();
    return new ViewMemberCheck(req.getMember(), new ArchiveURICheck(uri, req.getGroup()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {

    URI uri = req.getURI();
    Group grp = req.getGroup();
    Database db = req.getDatabase();
    Member member = req.getMember();
    assert uri != null && grp != null && member != null;

    boolean removexrefs = req.getParameter(StandardParameters.removexrefs, false);
    // Dashes in the group name become path separators, e.g. site prefix "/ps" and group
    // "acme-docs" give "/ps/acme/docs/archive".
    String archivePath = GlobalSettings.getSitePrefix()+"/"+grp.getName().replace('-','/')+"/archive";
    // The archive folder itself can never be archived.
    if (archivePath.equalsIgnoreCase(uri.getPath())) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.ILLEGAL_ARCHIVE);
      return;
    } else if (uri.getPath().startsWith(archivePath+"/")) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.ALREADY_ARCHIVED);
      return;
    }
    // Get the default group URI
    GroupURI guri;
    try {
      // A null default group URI leaves no destination for the move, so it is reported as a bad
      // request, while a failure loading the collection is a server error.
      guri = GroupURIRule.getDefaultGroupURI(grp);
      if (guri == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NO_DEFAULT_GROUPURI);
        return;
      }
    } catch (GetCollectionException e) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to compute default Group URI.");
      return;
    }

    // The path actually used for the move comes from URIRule rather than the string built above,
    // which served only for the two checks; the transaction is committed right after it.
    archivePath = URIRule.createArchiveFolderPath(db, member, grp, guri);
    // release db resources
    req.getTransaction().commitAndStart();

    String name;
    try {
      // The URI's file name and folder flag are passed so a name can be found under the archive
      // path; the thread later moves the URI to that name.
      name = URIRule.findArchiveName(db, guri, URIRule.getFilenameAsString(uri), URIRule.isFolder(uri), archivePath);
    } catch (QueryFailedException e) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to compute archive name.");
      return;
    }

    // Initialise the thread that will do the move/archive
    Long uriid = uri.getId();
    // The settings below are all applied to the thread before either branch starts or runs it.
    MoveURIThread thread = MoveURIThread.newInstance(true, member.getUsername(), grp); // archive
    thread.addURIToMove(uriid, name);
    thread.setCommentGroups(Collections.singletonList(grp.getName()));
    thread.setDestinationDetails(guri.getScheme(), guri.getHost().getName(), guri.getPort(), archivePath);
    thread.setRemoveXRefs(removexrefs);

    // Only folders are run asynchronously; the response then carries the thread's details instead
    // of the URI, since the move may not be finished.
    if ("folder".equals(uri.getType())) {
      // delegate archiving
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);
      res.setStatus(GeneratorStatus.ACCEPTED);
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("uri-archive");
      thread.print(out);
      out.endObject();
      out.flush();
    } else {
      // do immediately
      ProcessManager manager = ProcessManager.getInstance();
      // The thread is prepared through the manager and then run synchronously on this request's
      // database and transaction.
      manager.prepareForStart(thread, true);
      // On failure the transaction is aborted so nothing from the partial move is kept, and the
      // thread's status message becomes the error.
      if (!thread.run(db, req.getTransaction())) {
        req.getTransaction().abort();
        res.setError(GeneratorStatus.BAD_REQUEST, thread.getCurrentStatus().getMessage());
      } else {
        UniversalPrinter out = res.getUniversalWriter();
        out.startObject("uri-archive");
        out.field("threadid", thread.getThreadID());
        if (thread.hasWarning()) {
          out.field("warning", true);
        }
        // The URI is reloaded by id so the output reflects its state after the move.
        out.writeURI(DatabaseQuery.getURIById(db, uriid));
        out.endObject();
        out.flush();
      }
      // This runs whether the synchronous move succeeded or failed, so the manager can drop the
      // thread once it has finished.
      manager.clearIfFinished(thread.getThreadID());
    }
  }

}
