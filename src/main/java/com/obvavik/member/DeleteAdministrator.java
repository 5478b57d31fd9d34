/*
 * Removes the member the request resolves to from the system administrator group, and only a
 * system administrator may do this. The request is refused when that member is not in the group or
 * is its only remaining member. After deleting the membership, it writes the member under
 * "administrator-delete" and drops the member's cached user details.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.io.IOException;
import java.util.List;

/**
 * Delete administrator
 */
@Output(types = {OutputType.JSON,OutputType.XML})
@Requires(database = true,member = true)
public final class DeleteAdministrator implements Generator,SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = DatabaseQuery.getAdminGroup(db);

    // check the member is an administrator
    Member member = req.getMember();
    assert member != null;
    // A null result means the member has no membership in the admin group, so there is nothing to
    // remove.
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), member.getId());
    if (mfg == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_NOT_IN_GROUP, "Member is not an administrator.");
      return;
    }

    // must be at least one administrator left
    List<MemberForGroup> mfgs = DatabaseQuery.getMembersForGroupByGroupIdAlphaCol(db, 1, -1, group.getId());
    if (mfgs.size() <= 1) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.AT_LEAST_1_ADMINISTRATOR);
      return;
    }

    // The membership is deleted before anything is written, so an error response never follows a
    // partial output object.
    mfg.delete(db);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("administrator-delete");
    out.writeMember(member, true);
    out.endObject();
    out.flush();

    // clear member's cache so it's refreshed
    new UserDetailsManager().remove(member.getId());
  }

}
