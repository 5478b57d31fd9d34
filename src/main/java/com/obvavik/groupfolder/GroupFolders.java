/*
 * Validates a comma-separated list of group names for group folder sharing. It returns the
 * matching groups, or sets an error on the response and returns null. Each name must resolve, must
 * not be the public or admin group or the owner, and the member must pass ConfigureProjectCheck on
 * that group. When currentGroups is given, shared decides whether each group must already have the
 * folder or must not.
 */
package com.obvavik.groupfolder;

import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.util.ArrayList;
import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class GroupFolders {

  private GroupFolders() {
  }


  public static @Nullable Collection<Group> checkGroups(GeneratorResponse res,
      Database db, @Nullable String tgroups, @Nullable Group owner, @Nullable Collection<Group> currentGroups, boolean shared,
      Long memberid, UserDetails userdetails) throws QueryFailedException {
    // Null or empty input returns this empty list, which callers treat as no groups.
    Collection<Group> grpc = new ArrayList<>();
    String[] groupnames = null;
    // One Permissions instance is passed to every group's check.
    Permissions perm = new Permissions();
    if (tgroups != null && !tgroups.isEmpty()) {
      // Names are used exactly as split, so a space after a comma stays part of the name that is
      // looked up.
      groupnames = tgroups.split(",");

      for (String groupname : groupnames) {
        Group grp = DatabaseQuery.getGroupByName(db, groupname);
        if (grp == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.INVALID_GROUP, "Invalid group name: "+groupname);
          return null;
        }

        if (GroupRule.isPublicGroup(grp.getName()) || GroupRule.isAdminGroup(grp.getName())) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.INVALID_GROUP, "Invalid group name: "+groupname);
          return null;
        }

        // Repeated names are added once, so A,A gives a single A, though each repeat is still
        // looked up and checked against the public and admin groups.
        if (!grpc.contains(grp)) {
          // Cannot add owner twice
          if (owner != null && grp.equals(owner)) {
            res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.OWNER_GROUP, "The groups parameter can not contain the owner group "+owner.getName());
            return null;
          }

          // Check project manager role for each group
          if (!PermissionManager.check(memberid, userdetails, db, perm, new ConfigureProjectCheck(grp))) {
            res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.INVALID_GROUP, "You must be the project manager of the group " + grp.getName());
            return null;
          }

          // EditGroupFolder passes null here, so these membership checks apply only to callers
          // that supply currentGroups.
          if (currentGroups != null) {
            if (!currentGroups.contains(grp) && shared) {
              res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.ID_NOT_IN_GROUP, "The group folder ID is not shared to group " + grp.getName());
              return null;
            }

            if (currentGroups.contains(grp) && !shared) {
              res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.GROUP_FOLDER_EXISTS, "The group folder is already shared to group " + grp.getName());
              return null;
            }
          }

          grpc.add(grp);
        }
      }
    }
    return grpc;
  }

}
