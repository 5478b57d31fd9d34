/*
 * Moves an archived document or folder of a group back to the folder it occupied before archiving.
 * The URI must lie under the group's archive path; its earlier path is recovered from its property
 * history, and the parent folder of that path is looked up and checked for edit access. The move
 * itself is delegated to a MoveURIThread. Folders move in a background process and the response
 * reports the thread with an accepted status, while a single document moves within the request's
 * transaction and the moved URI is written out.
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
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewMemberCheck;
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
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Unarchive a file document.
 *
 * <h3>Permission</h3>
 *
 * <p>Users with ROLE {@link com.obvavik.base.permission.Role#ARCHIVE_URI} are allowed to call this service.
 *
 * <h3>Request</h3>
 *
 * <ul>
 *   <li><code>groupname</code> [<i>required</i>]: The name of the group.</li>
 *   <li><code>uriid</code> [<i>required</i>]: The ID of the URI to unarchive.</li>
 * </ul>
 *
 * <h3>Response</h3>
 *
 * <p>If the URI was successfully unarchived, the URI is returned to the caller, otherwise an
 * error is returned.
 */
@Requires(group = true, member = true, uri = true)
@Output(types = {OutputType.XML, OutputType.JSON})
@PublicAPI
public final class UnarchiveURI implements Generator, SingleCheck {

  /**
   * {@inheritDoc}
   *
   * <p>Permission ArchiveURICheck is required.
   */
  @Override
  @ContentPermission(ArchiveURICheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    URI uri = req.getURI();
    // External URIs are refused outright; any other URI needs a viewable member plus archive
    // permission on this URI within the requesting group.
    if (URIs.isExternal(uri))
      return new ForbiddenCheck();
    return new ViewMemberCheck(req.getMember(),
                               new ArchiveURICheck(uri, req.getGroup()));
  }

  /**
   * Generates the output response.
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    URI uri = req.getURI();
    Group grp = req.getGroup();
    Member member = req.getMember();
    Database db = req.getDatabase();

    assert uri != null && grp != null && member != null;

    // Defaults to false when absent and is handed to the move thread as its XRef resolution
    // setting.
    boolean resolve = req.getParameter(StandardParameters.resolve, false);

    // Hyphens in the group name become path separators, so group "acme-docs" gives the site prefix
    // followed by "/acme/docs/archive".
    String archivePath = GlobalSettings.getSitePrefix() + "/" + grp.getName().replace('-', '/') + "/archive";

    boolean isFolder = URIRule.isFolder(uri);

    // The trailing slash means the archive folder itself fails this test; only URIs inside it can
    // be unarchived.
    if (!uri.getPath().startsWith(archivePath + "/")) {
      res.setError(GeneratorStatus.BAD_REQUEST,
                   URIErrorID.NOT_ARCHIVED);
      return;
    }

    String previousPath = getPreviousPath(db, uri, archivePath);

    if (previousPath == null) {
      res.setError(GeneratorStatus.BAD_REQUEST,
                   URIErrorID.PREVIOUS_LOCATION_UNKNOWN,
                   "The previous location is unknown. Drag the " + (isFolder ? "folder" : "document") + " out of the archive folder instead.");
      return;
    }

    URI folder = null;
    // The destination is the previous path up to its last slash, so "/x/acme/docs/a.xml" gives
    // folder "/x/acme/docs", looked up with the URI's own scheme, host and port. A path without a
    // slash leaves the folder null and is reported as FOLDER_MISSING.
    int i = previousPath.lastIndexOf('/');
    if (i != -1) {
      folder = DatabaseQuery.getURIBySchemeHostPortPath(db,
                                                        uri.getScheme(),
                                                        uri.getHost().getName(),
                                                        uri.getPort(),
                                                        previousPath.substring(0, i));
    }

    if (folder == null) {
      res.setError(GeneratorStatus.BAD_REQUEST,
                   URIErrorID.FOLDER_MISSING,
                   "The folder for previous location " + previousPath + " is missing. " + "Create it or drag the " + (isFolder ? "folder" : "document") + " out of the archive folder instead.");
      return;
    }

    // The request-level check covered archiving this URI only, so edit access to the destination
    // folder is tested separately here.
    if (!PermissionManager.check(req.getHttpServletRequest(), db, new Permissions(), new EditURICheck(grp, folder))) {
      res.setError(GeneratorStatus.BAD_REQUEST,
                   URIErrorID.FOLDER_INVALID,
                   "You do not have edit access to the folder for previous location " + previousPath +
                   " . Move the " + (isFolder ? "folder" : "document") + " out of the archive folder instead.");
      return;
    }

    Long uriid = uri.getId();

    MoveURIThread thread = MoveURIThread.newInstance(false, member.getUsername(), grp);

    thread.addURIToMove(uriid, null);

    thread.setCommentGroups(Collections.singletonList(grp.getName()));
    thread.setDestinationDetails(folder.getScheme(), folder.getHost().getName(), folder.getPort(), folder.getPath());
    thread.setResolveXRefs(resolve);

    // For a folder the thread is started by the process manager and the call returns at once with
    // ACCEPTED and the thread details, not the moved URI.
    if (isFolder) {
      // run in background
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);

      res.setStatus(GeneratorStatus.ACCEPTED);
      UniversalPrinter out = res.getUniversalWriter();
      // Open summary tag
      out.startObject("uri-unarchive");
      // Output the thread
      thread.print(out);
      // Close summary
      out.endObject();
      out.flush();
    } else {
      // run immediately
      ProcessManager manager = ProcessManager.getInstance();
      // A document is moved synchronously on the request's own database and transaction; on
      // failure the transaction is aborted so no partial move is kept, and the thread's status
      // message becomes the error.
      manager.prepareForStart(thread, true);
      if (!thread.run(db, req.getTransaction())) {
        req.getTransaction().abort();
        res.setError(GeneratorStatus.BAD_REQUEST, thread.getCurrentStatus().getMessage());
      } else {
        // Return the response
        UniversalPrinter out = res.getUniversalWriter();
        // Open summary tag
        out.startObject("uri-unarchive");
        out.field("threadid", thread.getThreadID());
        if (thread.hasWarning()) out.field("warning", true);
        // The URI is read again by ID so the output reflects its path after the move.
        out.writeURI(DatabaseQuery.getURIById(db, uriid));
        out.endObject();
        out.flush();
      }
      // Runs after both success and failure so a finished synchronous thread does not stay
      // registered with the manager.
      manager.clearIfFinished(thread.getThreadID());
    }
  }

  // Returns the most suitable pre-archive path, or null when the URI has no root XLink or every
  // recorded path lies under the archive. Replies in the "uri-properties" role are checked first,
  // then the root XLink's own creation properties.
  private @Nullable String getPreviousPath(Database db, URI uri, String archivePath) throws QueryFailedException {
    String previousPath = null;
    XLink rootxl = uri.getXLink();
    if (rootxl != null) {
      List<XLink> reps = DatabaseQuery.getRepliesByGroupContentRoleDates(db,
                                                                         rootxl,
                                                                         null,
                                                                         new String[]{"uri-properties"},
                                                                         null,
                                                                         null,
                                                                         null);
      // Reversing the query result means the replies returned last are examined first, and the
      // loop stops at the first usable path.
      Collections.reverse(reps);

      // Get previous properties
      for (XLink rep : reps) {
        Map<String, List<String>> props = ObjectProperties.toMap(rep.getProperties());
        List<String> paths = props.get("path");
        // Only the first "path" value is used; a missing or empty list counts as no path.
        String path = paths != null && !paths.isEmpty() ? paths.get(0) : null;
        // Paths still under the archive are skipped, since moving there would not take the URI out
        // of the archive.
        if (path != null && !path.startsWith(archivePath + "/")) {
          previousPath = path;
          break;
        }
      }

      // If that didn't work, try the creation properties
      if (previousPath == null) {
        Map<String, List<String>> props = ObjectProperties.toMap(rootxl.getProperties());
        List<String> paths = props.get("path");
        String path = paths != null && !paths.isEmpty() ? paths.get(0) : null;
        if (path != null && !path.startsWith(archivePath + "/")) {
          previousPath = path;
        }
      }
    }
    return previousPath;
  }

}
