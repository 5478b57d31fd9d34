/*
 * Looks up the moderator membership of the request's group and prints it with group-level
 * visibility, or prints an empty no-moderator object when the group has none.
 */
package com.obvavik.group;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.MemberForGroup;

import java.io.IOException;

/**
 * Get the moderator of the group.
 */
@Requires(database=true, group=true)
@Output(types = {OutputType.XML, OutputType.JSON})
@PublicAPI
public final class GetGroupModerator implements Generator, SingleCheck {

  @Override
  @ContentPermission(ViewMembersCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Callers need permission to view the group's members, because the result exposes a
    // membership.
    return new ViewMembersCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

      Group group = req.getGroup();
      assert group != null;

      // Null means the group has no moderator.
      MemberForGroup moderator = DatabaseQuery.getModeratorByGroupId(req.getDatabase(), group.getId());

      // write XML
      UniversalPrinter out = res.getUniversalWriter();
      // The moderator record is wrapped in a Membership and written with Visibility.GROUP.
      if (moderator != null)
          out.writeMembership(new Membership(moderator), null, MemberDetailsConfig.Visibility.GROUP, null);
      else {
          // An empty no-moderator object marks the absence, so a missing moderator is not reported
          // as an error.
          out.startObject("no-moderator");
          out.endObject();
      }
      out.flush();
  }

}
