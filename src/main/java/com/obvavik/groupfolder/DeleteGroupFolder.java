/*
 * Removes a group folder's sharing from the groups named in the groups parameter. The folder is
 * loaded by id, and the named groups are validated by checkGroups against the folder's owner,
 * which is its default group. The requesting group must be the owner or must name only itself.
 * Each group is unlinked and the transaction committed; then one ChangesManager batch records the
 * folder change and the deletion of each URI beneath it for the removed groups. A security log
 * entry and the folder details finish the request.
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
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.PermissionCheck;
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
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

@Requires(database=true, member = true, group=true, parameters = {"id", "groups"})
@Output(types = {OutputType.XML, OutputType.JSON})
public final class DeleteGroupFolder implements Generator, SingleCheck {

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
    Long id = req.getParameter("id", Long.valueOf(-1));
    String tgroups = req.getParameter(StandardParameters.groups);
    assert tgroups != null;
    // A null lookup, including for the default id of -1 used when the parameter is absent, gives
    // NOT_FOUND.
    GroupURI guri = DatabaseQuery.getGroupURIById(db, id);
    if (guri == null) {
      res.setError(GeneratorStatus.NOT_FOUND, GroupFolderErrorID.INVALID_ID);
      return;
    }
    UserDetailsManager userManager = new UserDetailsManager();
    UserDetails userdetails = userManager.get(db, member.getId());
    Long memberid =  member.getId();
    Collection<Group> currentGroups = guri.getGroupsCol();
    // checkGroups is given the folder's owner in place of the request group, so the groups are
    // judged against the owner.
    Group owner = GroupURIRule.getDefaultGroup(db, guri);
    Collection<Group> grpc = GroupFolders.checkGroups(res, db, tgroups, owner, currentGroups, true, memberid, userdetails);
    if (grpc == null) return;
    // A group that does not own the folder may only remove itself, so tgroups must equal its name
    // exactly. Any other value, such as one that also names other groups, is refused.
    if (!group.equals(owner) && !tgroups.equals(group.getName())) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.GROUP_FOLDER_NOT_OWNED,
          "Group folder not owned by or shared to group " + group.getName());
      return;
    }
    for (Group grp : grpc)
      grp.removeGroupURIs(guri);
    // now we can commit
    req.getTransaction().commitAndStart();
    // Nothing is recorded unless at least one group was removed.
    if (!grpc.isEmpty()) {
      ChangesManager changes = ChangesManager.getInstance();
      ChangesBatch batch = new ChangesBatch("Unsharing group folder " + guri.getPath());
      changes.startBatch(db, batch);
      Collection<Group> modified = new ArrayList<>();
      // The remaining groups after removal, plus the owner added only if it is not already there,
      // form the folder's updated sharing.
      modified.addAll(guri.getGroupsCol());
      if (!modified.contains(owner)) modified.add(owner);
      changes.modifyGroupfolder(db, batch, guri, modified);
      changes.deleteGroupfolder(db, guri.getId(), guri.getPath(), grpc);
      Collection<URI> uris =  DatabaseQuery.getURIsByGroupURI(db, guri);
      // Each URI under the folder is recorded as a deleted folder or a deleted document for the
      // removed groups, depending on URIRule.isFolder.
      for (URI uri : uris) {
        if (URIRule.isFolder(uri)) {
          changes.deleteFolder(db, batch, uri.getId(), uri.getDocID(), uri.getPath(), grpc);
        } else {
          changes.deleteDocument(db, batch, uri.getId(), uri.getDocID(), uri.getPath(), grpc);
        }
      }
      changes.completeBatch(db, batch);
    }
    // This is logged as a deletion even when only some groups were unshared.
    SecurityLog.warn(SecurityLog.EventType.DELETION, "Group folder {} was deleted", guri.getPath());
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("groupfolder-delete");
    out.writeGroupFolder(guri, false, db);
    out.writeGroupFolderSharingDetails(guri, userdetails, db);
    out.endObject();
    out.endObject();
    out.flush();
  }
}
