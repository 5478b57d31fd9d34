/*
 * Lists the group folders at, below or above one path, in a given group's default scheme, host and
 * port. The path comes from the id parameter if one is given, else from the path parameter, else
 * from the request URI when that is a folder. Matching group URIs are sorted by path and then
 * filtered the same way as the main folder listing, with optional sharing details for a member.
 * The output is always opened before the query and closed in a finally block, so a missing path
 * gives an empty collection.
 */
package com.obvavik.groupfolder;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listing of GroupFolders for a specific path. It will returns the GroupFolders in alphabetical
 * order.
 *
 * <p>Parameters:
 * <dl>
 *   <dt>relationship:</dt>
 *     <dd>descendants or ancestors</dd>
 * </dl>
 */
@Requires(database = true, group = true)
@Output(types = { OutputType.XML, OutputType.JSON })
public final class ListGroupFoldersForPath implements Generator, SingleCheck {

  // LOGGER
  // ----------------------------------------------------------------------------------------------

  /**
   * For logging errors.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ListGroupFoldersForPath.class);

  // STATIC ATTRIBUTES
  // ----------------------------------------------------------------------------------------------

  /**
   * Comparator used to sort by path, alphabetical order.
   */
  private static final Comparator<GroupURI> PATH_ALPHABETICAL_ORDER =
      (GroupURI guri1, GroupURI guri2) -> {
        // Null entries sort before any non-null entry; otherwise it compares the path strings
        // using String.compareTo.
        if (guri1 == null) return -1;
        if (guri2 == null) return  1;
        return guri1.getPath().compareTo(guri2.getPath());
      };

  // PUBLIC METHODS
  // ----------------------------------------------------------------------------------------------

  /**
   * Check the logged member can view the group.
   * 
   *  {@inheritDoc}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // With a member in the request, the group view check is wrapped in a member check; otherwise
    // only the group check applies.
    return req.getMember() != null? new ViewMemberCheck(req.getMember(), new ViewGroupCheck(req.getGroup()))
                          : new ViewGroupCheck(req.getGroup());
  }

  /**
   * Returns a listing of group folders.
   * 
   * @param req  The generator request.
   * @param res  The generator response.
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Database db = req.getDatabase();
    URI uri = req.getURI();

    // get parameters
    String relationship  = req.getParameter(StandardParameters.relationship, "descendants");
    String path          = req.getParameter(StandardParameters.path);

    // Get the path for this URI if id is defined
    long id = req.getParameter(StandardParameters.id, -1L);
    // -1 is the default when no id parameter is given, so only an explicit id triggers this
    // lookup.
    if (id != -1L) {
      GroupURI guri = DatabaseQuery.getGroupURIById(db, id);
      if (guri == null) {
        // The method returns before any output has been started, so the response carries only the
        // error.
        res.setError(GeneratorStatus.NOT_FOUND, GroupFolderErrorID.INVALID_ID);
        return;
      }
      // The stored URI's path, passed through GroupURIs.truncatePath, replaces any path parameter
      // given with the id.
      path = GroupURIs.truncatePath(guri.getPath());
    }

    // If the URI is a folder, use the path
    if (path == null && uri != null && uri.isFolder()) {
      // This is reached only when neither an id nor a path parameter supplied a path.
      path = uri.getPath();
    }

    // start report
    UniversalPrinter out = res.getUniversalWriter();
    // Both openings come before the try, so the finally block can always close them, even when no
    // path was found.
    out.startObject("groupfolders");
    out.startCollection("groupfolders", OutputPrinter.CollectionOption.JSON_ONLY);

    try {

      if (path != null) {
        final boolean sharing = req.getParameter(StandardParameters.sharing, true);
        Group  group  = req.getGroup();
        Member member = req.getMember() == null ? req.getAuthenticatedMember() : req.getMember();

        GroupURI dguri = GroupURIRule.getDefaultGroupURI(group);
        // Only the exact value "descendants" passes true; any other relationship value,
        // "ancestors" included, passes false.
        List<GroupURI> guris = new ArrayList<>(
            DatabaseQuery.getGroupURIsBySchemeHostPortSuperSubpathCol(db, dguri.getScheme(),
                dguri.getHost().getName(), dguri.getPort(), path, "descendants".equals(relationship), true));

        guris.sort(PATH_ALPHABETICAL_ORDER);

        // IF logged user and show sharing details use memberId to get user details
        UserDetails userdetails = null;
        if ((member != null) && sharing) userdetails = new UserDetailsManager().get(db, member.getId());

        for (GroupURI guri: guris) {
          Boolean shared = null;
          if (!guri.isExternal()) {
            try {
              // A folder counts as shared only if it is shared and has at least one
              // group-for-group link. If the query fails, shared stays null, and a null value
              // still passes the filter below.
              shared = GroupURIRule.isShared(db, guri) && !guri.getGroupURIForGroupsCol().isEmpty();
            } catch (QueryFailedException ex) {
              LOGGER.error("Failed to load shared groups for GroupURI {}", guri.getId(), ex);
            }
          }

          // Only show actual group folders
          if (!GroupURIRule.isGeneralGroupURI(guri, group) && !guri.getPath().endsWith("%")
              && (shared == null || shared || GroupURIRule.isDefaultGroupURI(guri, group))) {
            // With user details, writeGroupFolder gets false and endObject is called after the
            // sharing details. The other branch passes true and makes no endObject call.
            if ((userdetails != null)) {
              out.writeGroupFolder(guri, false, shared);
              // Write sharing details
              out.writeGroupFolderSharingDetails(guri, userdetails, db);
              out.endObject();
            } else {
              out.writeGroupFolder(guri, true, shared);
            }
          }
        }
      }
    } finally {
      // The closing calls run even if a database query throws, so the collection and object opened
      // above are still ended and flushed.
      out.endCollection();
      out.endObject();
      out.flush();
    }
  }

}
