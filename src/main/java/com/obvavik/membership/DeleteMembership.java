/*
 * Removes a member from a group and returns the removed membership. process finds the
 * MemberForGroup for the request's member and group and writes it into a "membership-delete"
 * object before deleting it. It then commits, reports the deletion to ChangesManager by the saved
 * id, flushes the output and drops the member's entry from UserDetailsManager. Permission requires
 * EditGroupCheck on the request's group.
 */
package com.obvavik.membership;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.member.MemberErrorID;

import java.io.IOException;

/**
 * Deletes the membership associated with the given member and group.
 *
 */
@Requires(database=true, member=true, group=true)
@Output(types={OutputType.JSON, OutputType.XML})
@PublicAPI
public final class DeleteMembership implements Generator, SingleCheck {

  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Member  member = req.getMember();
    Group   group  = req.getGroup();
    Database db     = req.getDatabase();

    assert member != null && group != null;

    MemberForGroup mfg = Memberships.getMemberForGroup(member, group);
    // With no membership, nothing is deleted and the error message names both the username and the
    // group.
    if (mfg == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_A_MEMBER, "User '"+member.getUsername()+"' is not a member of " + group.getName());
      return;
    }

    // Get membership
    UniversalPrinter out = res.getUniversalWriter();
    // The membership is serialised before the delete, while the record and its relations can still
    // be read.
    out.startObject("membership-delete");
    out.writeMembership(new Membership(mfg), UniversalPrinter.MembershipFormatOption.GROUP_AND_MEMBER, null, MemberDetailsConfig.Visibility.MANAGER, db);
    out.endObject();

    // Store for notifying changes later
    Long mfgid = mfg.getId();

    // Delete the member for group
    mfg.delete(req.getDatabase());
    req.getTransaction().commit();

    // Notify changes manager
    ChangesManager.getInstance().deleteMembership(req.getDatabase(), mfgid, group);

    // Print membership result
    out.flush();

    // just in case
    new UserDetailsManager().remove(member.getId());
  }

}
