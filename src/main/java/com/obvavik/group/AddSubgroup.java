/*
 * Links an existing group under the request's group as a subgroup and reports the new link as JSON
 * or XML. The subgroup parameter is resolved through GroupRule.getGroup twice: once in
 * getPermissionChecks, which requires edit rights on both groups, and again in process. Process
 * rejects an unknown group, a self-link, an existing link and unknown role or notification values.
 * It then inserts a GroupForGroup record with the optional overrides and clears cached user
 * details for the subgroup's members.
 */
package com.obvavik.group;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.SubGroupRole;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Requires(group=true, database=true, parameters={"subgroup"})
@Output(types={OutputType.JSON, OutputType.XML})
public final class AddSubgroup implements Generator, MultipleCheck {

  // Default for the role, notification and listed parameters; a parameter holding this value
  // becomes null, so no override is parsed for it.
  private static final String INHERIT = "inherit";

  @Override
  @ContentPermission(EditGroupCheck.class)
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) throws DatabaseException {
    // Holds one check when the subgroup cannot be found and two otherwise, one per group, so the
    // caller must satisfy edit rights on both sides.
    List<PermissionCheck> checks = new ArrayList<>();
    // The lookup is repeated in process because permission checks and processing receive the
    // request separately.
    Group childGroup = GroupRule.getGroup(req.getDatabase(), req.getParameter(StandardParameters.subgroup));
    if (childGroup == null) {
      checks.add(new NoCheck()); // fail the test
    } else {
      // main group must be an administrator
      checks.add(new EditGroupCheck(req.getGroup()));
      // child group must be an administrator
      checks.add(new EditGroupCheck(childGroup));
    }
    return checks;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Group group = req.getGroup();
    // The Requires annotation asks for a group, so the framework is expected to have resolved it
    // before this runs.
    assert group != null;
    String childGroupNameOrID = req.getParameter(StandardParameters.subgroup);
    String roleParam = req.getParameter(StandardParameters.role, INHERIT);
    String notificationParam = req.getParameter(StandardParameters.notification, INHERIT);
    String listedParam = req.getParameter(StandardParameters.listed, INHERIT);
    // Check the subgroup exists
    Database db = req.getDatabase();
    // An unknown name yields null here and a bad request below, before any other validation.
    Group childGroup = GroupRule.getGroup(db, childGroupNameOrID);
    if (childGroup == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER);
      return;
    }
    // Check the group is not the subgroup
    if (childGroup.getId().equals(group.getId())) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER,
          "A group cannot be a subgroup of itself.");
      return;
    }
    // Check it hasn't already been added
    GroupForGroup existing = DatabaseQuery.getGroupForGroupByMainGroupSubGroup(db, group.getId(), childGroup.getId());
    if (existing != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.SUBGROUP_ALREADY_EXISTS);
      return;
    }

    // Parse the values - could be inherit
    SubGroupRole role;
    if (INHERIT.equals(roleParam)) {
      role = null;
    } else {
      // forAttribute returns null for text it does not recognise, which rejects the request
      // instead of silently inheriting.
      role = SubGroupRole.forAttribute(roleParam);
      if (role == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_ROLE_PARAMETER);
        return;
      }
    }
    Notification notification;
    if (INHERIT.equals(notificationParam)) {
      notification = null;
    } else {
      // Same pattern as role: unrecognised text gives null from forType and a bad request.
      notification = Notification.forType(notificationParam);
      if (notification == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_NOTIFICATION_PARAMETER);
        return;
      }
    }

    Boolean listed;
    if (INHERIT.equals(listedParam)) {
      listed = null;
    } else {
      // parseBoolean gives true only for "true" in any case; values such as "yes" or "1" become
      // false rather than an error.
      listed = Boolean.parseBoolean(listedParam);
    }

    GroupForGroup subgroup = GroupForGroup.create(db);
    subgroup.setGroup(group);
    subgroup.setMemberGroup(childGroup);
    // Listed is stored even when null, while notification and role below are only set when given,
    // leaving the values from GroupForGroup.create in place otherwise.
    subgroup.setListed(listed);
    if (notification != null)
      subgroup.setNotification(notification.type().toLowerCase());
    if (role != null)
      subgroup.setRoleFlags(role.groupForGroupFlags());
    // The record is inserted before being attached to the in-memory group, so the group's list
    // only gains links that reached the database.
    subgroup.insert(db);
    group.addGroupForGroup(subgroup);

    // Clear the member details of all members of the subgroup
    Collection<Member> members = DatabaseQuery.getMembersByGroupIdNoSubgroups(db, childGroup.getId());
    UserDetailsManager detailsManager = new UserDetailsManager();
    for (Member mem : members) {
      // Removing an entry only drops the cached copy, so a later lookup rebuilds it from the
      // database.
      detailsManager.remove(mem.getId());
    }

    // Output a response
    UniversalPrinter out = res.getUniversalWriter();
    // The response wraps the written link in a "subgroup-addition" object.
    out.startObject("subgroup-addition");
    out.writeSubgroup(subgroup);
    out.endObject();
    out.flush();
  }

}
