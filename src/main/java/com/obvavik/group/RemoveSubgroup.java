package com.obvavik.group;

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
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.Collection;

/**
 * Remove the subgroup for a group.
 *
 * <p>It can only be called by someone who can edit the target group.
 *
 * <p>Subgroup can be provided as a group ID or a full group name.
 */
@Requires(group=true, database=true, parameters={"subgroup"})
@Output(types={OutputType.JSON, OutputType.XML})
public final class RemoveSubgroup implements Generator, SingleCheck {

  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    assert group != null;
    String subgroupIDorName = req.getParameter(StandardParameters.subgroup);
    assert subgroupIDorName != null;

    // try to get group by ID
    Long subgroupID;
    // A purely numeric value is always treated as an ID and never looked up as a name, so a group
    // whose name is all digits cannot be addressed by name here.
    try {
      // checking if the supplied subgroup is an ID or a name
      subgroupID = Long.parseLong(subgroupIDorName);
    } catch (NumberFormatException ex) {
      // if it's not an ID, try getting the group by name
      Group subgroup = DatabaseQuery.getGroupByName(req.getDatabase(), subgroupIDorName);
      if (subgroup == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_SUBGROUP_PARAMETER,
            "No group found with name or ID "+subgroupIDorName);
        return;
      }
      subgroupID = subgroup.getId();
    }

    // now try to get the details about the association between group and subgroup
    GroupForGroup subgroup = DatabaseQuery.getGroupForGroupByMainGroupSubGroup(req.getDatabase(),
        group.getId(), subgroupID);

    // Non-null only when the association links this group to the subgroup, so a subgroup that
    // exists but belongs elsewhere is rejected with the same error.
    if (subgroup == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_SUBGROUP_PARAMETER,
          "No subgroup found with group ID "+subgroupID);
      return;
    }

    // The in-memory link is dropped from the owning group as well as the stored row, so the loaded
    // group does not keep a stale entry after the delete.
    subgroup.getGroup().removeGroupForGroup(subgroup);
    subgroup.delete(db);

    // now purge the user details
    Collection<Member> members = DatabaseQuery.getMembersByGroupIdNoSubgroups(db, subgroupID);
    UserDetailsManager detailsManager = new UserDetailsManager();
    for (Member mem : members) {
      detailsManager.remove(mem.getId());
    }

    // Success writes an empty object; the caller learns only that the removal happened.
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("subgroup-removal");
    out.endObject();
    out.flush();
  }
}
