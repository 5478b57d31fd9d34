/*
 * Handles a request that changes which groups a group folder is shared with, with read or edit
 * rights, and whether it is public. It acts only when the request's group owns the folder. process
 * finds the folder by id and validates the groups and editgroups lists through
 * GroupFolders.checkGroups. It then rejects overlapping lists and any shared ancestor or
 * descendant path, and diffs the requested lists against the folder's current groups. The public
 * flag is applied separately, the transaction is committed, and the groups before and after drive
 * change-log entries for the folder and each URI in it.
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
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Edit a group folder with project manager permission.
 *
 * <p>Changes the groups the group folder is shared with (read or edit rights) and whether
 * it is public. Only the group owning the group folder can edit it.
 */
@Output(types = { OutputType.XML, OutputType.JSON })
@Requires(database = true,  member = true,  group = true,
          parameters = { "id" })
public final class EditGroupFolder implements Generator, SingleCheck {

  // Name passed to getGroupByName and belongsToGroup; the public group is kept out of the sharing
  // diff and only changes through the public parameter.
  private static final String PUBLIC_GROUP = "public";

  // The member must pass ConfigureProjectCheck on the request's group; each listed group gets its
  // own check later, inside checkGroups.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ConfigureProjectCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    Member member = req.getMember();
    assert group != null && member != null;
    // Note: no need to check group and member are not null
    Long id = req.getParameter("id", -1L);
    // Each of these may be absent: null leaves that aspect unchanged, while an empty groups or
    // editgroups string still counts as sent and yields an empty list.
    String publicString = req.getParameter(StandardParameters.public_);
    String groups = req.getParameter(StandardParameters.groups);
    String editgroups = req.getParameter(StandardParameters.editgroups);

    GroupURI guri = DatabaseQuery.getGroupURIById(db, id);
    if (guri == null) {
      res.setError(GeneratorStatus.NOT_FOUND, GroupFolderErrorID.INVALID_ID);
      return;
    }

    // Rejected before any group list is parsed when the request's group is a project.
    if (GroupRule.isProject(group)) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.INVALID_GROUP, group.getName()+" is a project");
      return;
    }

    // Check group list
    UserDetailsManager userManager  = new UserDetailsManager();
    UserDetails userdetails         = userManager.get(db, member.getId());
    Long memberid = req.getMember().getId();
    // The owner is the folder's default group; passing it makes a listed owner an OWNER_GROUP
    // error, and the null currentGroups skips the already-shared checks.
    Group owner = GroupURIRule.getDefaultGroup(db, guri);
    Collection<Group> grpc = GroupFolders.checkGroups(res, db, groups, owner, null, false, memberid, userdetails);
    // A null result means checkGroups has already set the error on res, so returning is enough.
    if (grpc == null) return;
    Collection<Group> editgrpc = GroupFolders.checkGroups(res, db, editgroups, owner, null, false, memberid, userdetails);
    if (editgrpc == null) return;

    // Only the owning group may edit; a folder with no default group also ends in
    // GROUP_FOLDER_NOT_OWNED.
    if (owner != null && owner.equals(group)) {
      ChangesManager changes = ChangesManager.getInstance();

      Group publicGroup = DatabaseQuery.getGroupByName(db, EditGroupFolder.PUBLIC_GROUP);
      assert publicGroup != null;

      // Begin to set up the transaction
      Collection<Group> newgrpc = new ArrayList<>();
      Collection<Group> neweditgrpc = new ArrayList<>();
      Collection<Group> oldgrpc = new ArrayList<>();
      // Snapshot of sharing before any change, used both to diff the requested lists and, after
      // the commit, to find which groups were added or removed.
      Collection<Group> currentGroups = guri.getGroupsCol();

      // Sharing lists are only diffed when at least one list is sent. If only public is sent,
      // existing groups stay untouched.
      // removeAll returns true if any group is in both lists. That overlap is rejected, and grpc
      // is unchanged whenever it continues.
      if ((groups != null || editgroups != null) && grpc.removeAll(editgrpc)) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.GROUP_IN_GROUPS_AND_EDITGROUPS);
        return;
      }

      // If sharing check for shared ancestor or descendant
      if (!grpc.isEmpty() || !editgrpc.isEmpty() || "true".equals(publicString)) {
        GroupURI shared = GroupURIRule.getSharedAncestorOrDescendant(guri.getScheme(), guri.getHost().getName(), guri.getPort(),
                             guri.getPath(), false, db);
        if (shared != null) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.ANCESTOR_SHARED_GROUP_FOLDER, "Cannot share group folder path "+guri.getPath()+" because of shared ancestor "+shared.getPath());
          return;
        }
        shared = GroupURIRule.getSharedAncestorOrDescendant(guri.getScheme(), guri.getHost().getName(), guri.getPort(),
                       guri.getPath(), true, db);
        if (shared != null) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.DESCENDANT_SHARED_GROUP_FOLDER, "Cannot share group folder path "+guri.getPath()+" because of shared descendant "+shared.getPath());
          return;
        }
      }

      // Example: current {owner, public, A, B}, groups=A, editgroups=C gives A set to read only, C
      // added with edit rights and B removed.
      if (groups != null || editgroups != null) {
        // Groups that have been changed to read rights
        Collection<Group> existgrpc = new ArrayList<>(currentGroups);
        existgrpc.retainAll(grpc);
        for (Group grp : existgrpc) {
          GroupURIForGroup gurifg = DatabaseQuery.getGroupURIForGroupByGroupURI(db, guri, grp);
          if (gurifg != null) gurifg.setEditURIs(false);
        }

        // Groups that have been changed to edit rights
        Collection<Group> existeditgrpc = new ArrayList<>(currentGroups);
        existeditgrpc.retainAll(editgrpc);
        for (Group grp : existeditgrpc) {
          GroupURIForGroup gurifg = DatabaseQuery.getGroupURIForGroupByGroupURI(db, guri, grp);
          if (gurifg != null) gurifg.setEditURIs(true);
        }

        // Add groupfolder to new groups
        newgrpc = new ArrayList<>(grpc);
        newgrpc.removeAll(currentGroups);
        for (Group grp : newgrpc) {
          GroupURIRule.addGroupURIToGroup(grp, guri, false, db);
        }

        // Add groupfolder to new groups (edit rights)
        neweditgrpc = new ArrayList<>(editgrpc);
        neweditgrpc.removeAll(currentGroups);
        for (Group grp : neweditgrpc) {
          GroupURIRule.addGroupURIToGroup(grp, guri, true, db);
        }

        // Make groupfolder unavailable in existing groups
        oldgrpc = new ArrayList<>(currentGroups);
        oldgrpc.removeAll(grpc);
        oldgrpc.removeAll(editgrpc);
        // Neither group can be listed, so without these removals every sharing edit would drop the
        // owner and the public group.
        oldgrpc.remove(owner);
        oldgrpc.remove(publicGroup);

        for (Group grp : oldgrpc) {
          grp.removeGroupURIs(guri);
        }
      }

      // Process the public parameter
      if (publicString != null) {
        boolean currentPub = GroupURIRule.belongsToGroup(guri, EditGroupFolder.PUBLIC_GROUP);
        if ("true".equals(publicString) && !currentPub) {
          GroupURIRule.addGroupURIToGroup(publicGroup, guri, false, db);
        } else if ("false".equals(publicString) && currentPub) {
          publicGroup.removeGroupURIs(guri);
        }
      }
      // Commit transaction
      req.getTransaction().commitAndStart();

      // Added and removed groups are the difference between the folder's groups after the commit
      // and the snapshot; a public toggle alone also counts here.
      Collection<Group> addedGroups = guri.getGroupsCol();
      addedGroups.removeAll(currentGroups);
      Collection<Group> removedGroups = new ArrayList<>(currentGroups);
      removedGroups.removeAll(guri.getGroupsCol());

      if (!addedGroups.isEmpty() || !removedGroups.isEmpty()) {
        // Log changes to the group folder and its contents
        ChangesBatch batch = new ChangesBatch("Unsharing group folder "+guri.getPath());
        changes.startBatch(db, batch);

        Collection<Group> modifiedGroups = new ArrayList<>(currentGroups);
        modifiedGroups.retainAll(guri.getGroupsCol());
        modifiedGroups.remove(publicGroup); // this is covered by createGroupfolder and deleteGroupfolder.
        // The owner is added even when missing from the snapshot, so it is always among the groups
        // logged as modified.
        if (!modifiedGroups.contains(owner)) modifiedGroups.add(owner);
        changes.modifyGroupfolder(db, guri, modifiedGroups);

        // Public additions or removals are not logged as creations or deletions; the lists may be
        // empty after this, which the checks below handle.
        addedGroups.remove(publicGroup);
        removedGroups.remove(publicGroup);

        if (!addedGroups.isEmpty()) changes.createGroupfolder(db, guri, addedGroups);
        if (!removedGroups.isEmpty()) changes.deleteGroupfolder(db, guri.getId(), guri.getPath(), removedGroups);

        Collection<URI> uris = DatabaseQuery.getURIsByGroupURI(db, guri);

        // Each URI in the folder is logged as created for added groups and, for removed groups, as
        // a deleted folder or document chosen by URIRule.isFolder, all inside the batch.
        for (URI uri : uris) {
          if (!addedGroups.isEmpty()) changes.createURI(db, batch, uri, addedGroups);

          if (URIRule.isFolder(uri)) {
            if (!removedGroups.isEmpty()) changes.deleteFolder(db, batch, uri.getId(), uri.getDocID(), uri.getPath(), removedGroups);
          } else {
            if (!removedGroups.isEmpty()) changes.deleteDocument(db, batch, uri.getId(), uri.getDocID(), uri.getPath(), removedGroups);
          }
        }
        // Closes the batch opened by startBatch; every entry above must be written between the two
        // calls.
        changes.completeBatch(db, batch);
      }
      // Return the group folder with sharing details
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("groupfolder-modification");
      out.writeGroupFolder(guri, false, db);
      out.writeGroupFolderSharingDetails(guri, userdetails, db);
      // The first endObject follows writeGroupFolder with the false flag and the sharing details,
      // the same pairing GetGroupFolder uses; the second closes groupfolder-modification.
      out.endObject();
      out.endObject();

      out.flush();
    } else {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.GROUP_FOLDER_NOT_OWNED, "Group folder not owned by group "+group.getName());
    }
  }

}
