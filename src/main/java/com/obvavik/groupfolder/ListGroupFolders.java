package com.obvavik.groupfolder;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.MD5;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.GroupURIs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listing of GroupFolders.
 * 
 * <p>This is the main function for listing GroupFolders.
 * 
 * <p>It will returns the GroupFolders in alphabetical order (a to z). GroupURIs
 * that are neither shared nor the default will be excluded.
 * 
 * <p>Parameters:
 * <dl>
 *   <dt>owned:</dt>
 *     <dd>returns only GroupFolders added (default true)</dd>
 *   <dt>sharing:</dt>
 *     <dd>returns information about folder sharing</dd>
 * </dl>
 */
@Requires(database = true, group = true)
@Output(types = { OutputType.XML, OutputType.JSON})
public final class ListGroupFolders implements Generator, SingleCheck, Cacheable {

  // LOGGER
  // ----------------------------------------------------------------------------------------------

  /**
   * For logging errors.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ListGroupFolders.class);

  // CLASS ATTRIBUTES
  // ----------------------------------------------------------------------------------------------

  /**
   * Comparator used to sort by path, alphabetical order.
   */
  private static final Comparator<GroupURI> PATH_ALPHABETICAL_ORDER =
      (GroupURI guri1, GroupURI guri2) -> {
        // A null entry sorts before any non-null entry; getPath() is assumed non-null for the
        // compared entries.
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
    // When a member is named on the request, that member must be viewable as well as the group;
    // otherwise only group visibility is checked.
    return req.getMember() != null? new ViewMemberCheck(req.getMember(), new ViewGroupCheck(req.getGroup()))
                                  : new ViewGroupCheck(req.getGroup());
  }

  /**
   * Return an ETag for the response.
   *
   * <p>This performs a MD5 hash of the local hash source of each GroupURI required for
   * the response.
   *
   * @param req The generator request.
   *
   * @return An ETag.
   */
  @Override
  public @Nullable String getETag(GeneratorRequest req) {
    // Not supported if owned=true or logged user with sharing
    final boolean owned   = req.getParameter(StandardParameters.owned, true);
    final boolean sharing = req.getParameter(StandardParameters.sharing, true);
    Member member = req.getMember() == null ? req.getAuthenticatedMember() : req.getMember();

    // No ETag while owned is true, because the list is then built from a database query rather
    // than the group's own GroupURIs, nor for a logged member with sharing, because per-member
    // sharing details are written.
    if (owned || (member != null && sharing)) return null;

    Group group = req.getGroup();
    assert group != null;

    final StringBuilder etag = new StringBuilder();
    // The ETag is the MD5 of each GroupURI's local hash source joined with '|', so any change to
    // one of them changes the tag.
    for (GroupURI guri : group.getGroupURIsCol()) {
      etag.append(GroupURIRule.buildLocalHashSource(guri)).append('|');
    }
    return MD5.hash(etag.toString());
  }

  /**
   * Generates a listing of group folders.
   * 
   * @param req  The generator request.
   * @param res  The generator response.
   */
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {

    // get parameters
    final boolean owned   = req.getParameter(StandardParameters.owned,   true);
    final boolean sharing = req.getParameter(StandardParameters.sharing, true);

    Database db = req.getDatabase();
    Group  group  = req.getGroup();
    assert group != null;

    // The explicit member takes precedence over the authenticated one; both may be null for
    // anonymous access.
    Member member = req.getMember() == null ? req.getAuthenticatedMember() : req.getMember();

    List<GroupURI> guris;
    GroupURI dguri = GroupURIRule.getDefaultGroupURI(group);
    // For owned listings of a non-project group that has a default GroupURI, all GroupURIs under
    // the truncated default path for this group are queried; otherwise the group's own GroupURIs
    // are used.
    if (owned && dguri != null && !GroupRule.isProject(group)) {
      guris = DatabaseQuery.getGroupURIsBySchemeHostPortSubpathGroup(
          db, dguri.getScheme(), dguri.getHost().getName(), dguri.getPort(), GroupURIs.truncatePath(dguri.getPath()), group.getId());
    } else {
      // Copied into a new list so that sorting does not reorder the group's collection.
      guris = new ArrayList<>(group.getGroupURIsCol());
    }
    guris.sort(PATH_ALPHABETICAL_ORDER);

    // Set up the response
    final UniversalPrinter out = res.getUniversalWriter();
    out.startObject("groupfolders");

    // IF logged user and show sharing details use memberId to get user details
    UserDetails userdetails = null;
    // Sharing details are loaded only for a known member with sharing on; a non-null userdetails
    // decides the output form below.
    if ((member != null) && sharing) userdetails = new UserDetailsManager().get(db, member.getId());
    out.startCollection("groupfolders", OutputPrinter.CollectionOption.JSON_ONLY);

    for (GroupURI guri : guris) {
      Boolean shared = null;
      // External GroupURIs keep shared as null and are never queried.
      if (!guri.isExternal()) {
        try {
          // Counts as shared when GroupURIRule reports it or when its path lies outside the
          // group's own folder, the site prefix plus the group name with '-' turned into '/'.
          shared = GroupURIRule.isShared(db, guri) || !guri.getPath().startsWith(GlobalSettings.getSitePrefix() + "/" + group.getName().replace('-', '/') + "/") ;
        } catch (QueryFailedException ex) {
          // A failed query leaves shared null, so the folder is still listed below.
          LOGGER.error("Failed to load shared groups for GroupURI {}", guri.getId(), ex);
        }
      }

      // Only show actual group folders
      if (!GroupURIRule.isGeneralGroupURI(guri, group) && !guri.getPath().endsWith("%")
          && (shared == null || shared || GroupURIRule.isDefaultGroupURI(guri, group))) {
        // With sharing details the folder object is left open so the details go inside it, then
        // closed here; otherwise writeGroupFolder is told to close it itself.
        if (userdetails != null) {
          out.writeGroupFolder(guri, false, shared);
          // Write sharing details
          out.writeGroupFolderSharingDetails(guri, userdetails, db);
          out.endObject();
        } else {
          out.writeGroupFolder(guri, true, shared);
        }
      }
    }
    // Closes the collection and object opened above, in reverse order.
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
