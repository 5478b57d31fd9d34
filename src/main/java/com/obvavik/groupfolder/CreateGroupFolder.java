/*
 * Creates or updates a shared group folder beneath the default folder of a group that is not a
 * project. The path parameter is turned into a URL on the default folder's host and must lie under
 * that folder, with no shared folder above or below it. The folder record is then found or
 * inserted and linked to the read groups, the edit groups and optionally the public group. After
 * the transaction commits, the change is recorded through ChangesManager and the folder with its
 * sharing details is written out.
 */
package com.obvavik.groupfolder;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

@Requires(member = true, group = true, database = true, parameters="path")
@Output(types = {OutputType.XML, OutputType.JSON})
public final class CreateGroupFolder implements Generator, SingleCheck {

  /**
   * The group for public.
   */
  private static final String PUBLIC_GROUP = "public";

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ConfigureProjectCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException,  IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    assert group != null;
    String path =  req.getParameter(StandardParameters.path);
    String pub = req.getParameter(StandardParameters.public_);
    String groups = req.getParameter(StandardParameters.groups);
    String editgroups = req.getParameter(StandardParameters.editgroups);
    assert path != null;
    // Only plain groups can own group folders, so a project is refused here.
    if (GroupRule.isProject(group)) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.INVALID_GROUP,
          group.getName() + " is a project");
      return;
    }
    // The default group URI supplies the scheme, host, port and path prefix that the new folder
    // must sit under.
    GroupURI dguri = GroupURIRule.getDefaultGroupURI(group);
    if (dguri == null) {
      res.setError(GeneratorStatus.SERVER_ERROR, GroupFolderErrorID.DEFAULT_GROUP_FOLDER_MISSING,
          "There is no default group folder for the group " + group.getName());
      return;
    }
    Host host = dguri.getHost();
    if (path.endsWith("/")) {
      path = path + "*";
    } else if (!path.endsWith("/*")) {
      path = path + "/*";
    }
    URL url;
    try {
      url = RuleUtils.urlEncodeNormalize(dguri.getScheme() + "://" + host.getName() + ":" + dguri.getPort() + path);
    } catch (MalformedURLException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.INVALID_PATH,
          "Invalid path " + path + ": " + ex.getMessage());
      return;
    }
    if (!url.getFile().startsWith(dguri.getPath().substring(0,  dguri.getPath().length() - 1))) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.PATH_NOT_IN_GROUP,
          "Group folder path " + url.getFile() + " not in group " + group.getName());
      return;
    }
    // Going by the error codes, the false call looks for a shared ancestor and the true call looks
    // for a shared descendant. Both receive the normalised path rather than url.getFile().
    GroupURI shared = GroupURIRule.getSharedAncestorOrDescendant(url.getProtocol(), url.getHost(), url.getPort(), path, false, db);
    if (shared != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.ANCESTOR_SHARED_GROUP_FOLDER,
          "Cannot create group folder path " + url.getFile() + " in shared ancestor " + shared.getPath());
      return;
    }
    shared = GroupURIRule.getSharedAncestorOrDescendant(url.getProtocol(), url.getHost(), url.getPort(), path, true, db);
    if (shared != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.DESCENDANT_SHARED_GROUP_FOLDER,
          "Cannot create group folder path " + url.getFile() + " with shared descendant " + shared.getPath());
      return;
    }
    // If a folder already exists at this exact location, the request updates its sharing, and its
    // current groups are passed to checkGroups.
    GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, url.getProtocol(), url.getHost(), url.getPort(), url.getFile());
    final Member member = req.getMember();
    assert member != null;
    UserDetailsManager userManager = new UserDetailsManager();
    UserDetails userdetails = userManager.get(db, member.getId());
    Long memberid =  member.getId();
    Collection<Group> currentGroups = guri != null ? guri.getGroupsCol() : null;
    // A null result ends the request at once; checkGroups receives res so that it can set the
    // reason.
    Collection<Group> grpc = GroupFolders.checkGroups(res, db, groups, group, currentGroups,  false, memberid, userdetails);
    if (grpc == null) return;
    Collection<Group> editgrpc = GroupFolders.checkGroups(res, db, editgroups, group, currentGroups, false, memberid, userdetails);
    if (editgrpc == null) return;
    // At least one of groups, editgroups or public must be given, and public counts even when it
    // is "false".
    if (grpc.isEmpty() && editgrpc.isEmpty() && pub == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.PUBLIC_OR_GROUPS_REQUIRED);
      return;
    }
    // removeAll returns true when any group appears in both lists, and that overlap is refused.
    // When there is no overlap, grpc is left unchanged.
    if (grpc.removeAll(editgrpc)) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.GROUP_IN_GROUPS_AND_EDITGROUPS);
      return;
    }
    // A new folder record gets its scheme, host, path and port, and updateURIs runs on it before
    // the insert.
    if (guri == null) {
      guri = GroupURI.create(db);
      guri.setScheme(url.getProtocol());
      guri.setHost(host);
      guri.setPath(url.getFile());
      guri.setPort(url.getPort());
      GroupURIRule.updateURIs(db, guri);
      guri = guri.insert(db);
    }
    for (Group grp : grpc)
      GroupURIRule.addGroupURIToGroup(grp, guri, false, db);
    for (Group grp : editgrpc)
      GroupURIRule.addGroupURIToGroup(grp, guri, true, db);
    Collection<URI> folderUris = GroupURIRule.checkForFolderURIs(guri, member, db);
    // Only "true" and "false" change anything, and only as a toggle: a group is added if the
    // folder is not yet public and removed if it currently is.
    if (pub != null) {
      Group publicGroup = DatabaseQuery.getGroupByName(db, PUBLIC_GROUP);
      assert publicGroup != null;
      boolean currentPub = GroupURIRule.belongsToGroup(guri, PUBLIC_GROUP);
      if ("true".equals(pub) && !currentPub) {
        GroupURIRule.addGroupURIToGroup(publicGroup, guri, false, db);
      } else if ("false".equals(pub) && currentPub) {
        publicGroup.removeGroupURIs(guri);
      }
    }
    // Now we commit
    req.getTransaction().commitAndStart();
    // Change records are written after the commit, so they describe state that is already stored.
    ChangesManager changes = ChangesManager.getInstance();
    Collection<Group> addedGroups = new ArrayList<>();
    addedGroups.addAll(editgrpc);
    addedGroups.addAll(grpc);
    Collection<Group> allgroups = new ArrayList<>();
    allgroups.addAll(addedGroups);
    // createGroupfolder receives every added group plus the owning group, with edit groups listed
    // before read groups.
    allgroups.add(group);
    changes.createGroupfolder(db, guri, allgroups);
    // A batch is opened only when URIs were found under the folder or groups were added. Found
    // URIs are recorded with their full group list from the database, and every other URI under
    // the folder is recorded with just the added groups, so no URI is recorded twice.
    if (!folderUris.isEmpty() || !addedGroups.isEmpty()) {
      ChangesBatch batch = new ChangesBatch("Sharing group folder " + guri.getPath());
      changes.startBatch(db, batch);
      for (URI uri : folderUris) {
        changes.createURI(db, batch, uri,
            DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
      }
      if (!addedGroups.isEmpty()) {
        Collection<URI> uris = DatabaseQuery.getURIsByGroupURI(db, guri);
        for (URI uri : uris) {
          if (!folderUris.contains(uri)) changes.createURI(db, batch, uri, addedGroups);
        }
      }
      changes.completeBatch(db, batch);
    }
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("groupfolder-creation");
    out.writeGroupFolder(guri, false, db);
    out.writeGroupFolderSharingDetails(guri, userdetails, db);
    out.endObject();
    out.endObject();
    out.flush();
  }
}
