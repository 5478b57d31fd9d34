/*
 * Changes the settings that link a subgroup to the request's group: its role, notification and
 * listed flag, each only when its parameter is sent. The subgroup is identified by numeric ID or
 * otherwise by group name, and its link record with the main group is then loaded and changed
 * through setters. The value "inherit" clears a setting to null. When a role is sent, cached user
 * details of the subgroup's direct members are removed, and the changed link record is printed.
 */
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
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.SubGroupRole;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.Collection;

/**
 * Edit a subgroup of a group.
 * Cached user details of the subgroup members are cleared if the role has changed.
 *
 * <h3>Parameters:</h3>
 * <ul>
 *  <li><code>subgroup</code> required, ID or group name of the subgroup to edit.</li>
 *  <li><code>role</code> edit role of the subgroup.</li>
 *  <li><code>notification</code> edit notification of the subgroup.</li>
 *  <li><code>listed</code> edit if listed.</li>
 * </ul>
 *
 * <h3>Returns:</h3>
 * <pre>
 * &lt;subgroup-modification&gt;
 *
 *   &lt;subgroup ...>
 *
 * &lt;/subgroup-modification&gt;
 * </pre>
 */
@Requires(group=true, database=true, parameters="subgroup")
@Output(types = {OutputType.JSON, OutputType.XML})
public final class EditSubgroup implements Generator, SingleCheck {

  // Parameter value that clears a setting to null rather than giving it an explicit value.
  private static final String INHERIT = "inherit";

  // Uses the same group edit permission as editing the main group itself.
  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new EditGroupCheck(req.getGroup());
  }


  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Group    group           = req.getGroup();
    String  subgroupIDorName   = req.getParameter(StandardParameters.subgroup);
    String  roleParam       = req.getParameter(StandardParameters.role);
    String  notificationParam   = req.getParameter(StandardParameters.notification);
    String  listedParam      = req.getParameter(StandardParameters.listed);

      assert subgroupIDorName != null && group != null;

      Long subgroupID;
      // Numbers are tried as IDs first, so a value such as "42" is looked up as ID 42 and never as
      // a group name.
      try {
          subgroupID = Long.parseLong(subgroupIDorName);
      } catch (NumberFormatException ex) {
          // Non-numeric values, such as "team-a", are resolved by name; an unknown name ends the
          // request with a bad-request error.
          Group subgroup = DatabaseQuery.getGroupByName(req.getDatabase(), subgroupIDorName);
          if (subgroup == null) {
            res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_SUBGROUP_PARAMETER, "No group found with name or ID "+subgroupIDorName);
            return;
          }
          subgroupID = subgroup.getId();
      }

      // This also rejects a real group that is not a subgroup of this group.
      GroupForGroup subgroup = DatabaseQuery.getGroupForGroupByMainGroupSubGroup(req.getDatabase(), group.getId(), subgroupID);
      if (subgroup == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_SUBGROUP_PARAMETER, "No subgroup found with group ID "+subgroupID);
        return;
      }

      if (roleParam != null) {
        if (INHERIT.equals(roleParam))
          subgroup.setRoleFlags(null);
        else {
          // An unrecognised role value ends the request with a bad-request error.
          SubGroupRole role = SubGroupRole.forAttribute(roleParam);
          if (role == null) {
            res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_ROLE_PARAMETER);
            return;
          }
          // The record stores the flag value derived from the role, not the role name.
          subgroup.setRoleFlags(role.groupForGroupFlags());
        }
      }

      if (notificationParam != null) {
        if (INHERIT.equals(notificationParam))
          subgroup.setNotification(null);
        else {
          Notification notification = Notification.forType(notificationParam);
          if (notification == null) {
            res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_NOTIFICATION_PARAMETER);
            return;
          }
          // The notification is stored as its lower-cased type name.
          subgroup.setNotification(notification.type().toLowerCase());
        }
      }

      if (listedParam != null) {
        // Boolean.parseBoolean yields true only for "true" (ignoring case), so any other value,
        // e.g. "yes", stores false.
        subgroup.setListed(INHERIT.equals(listedParam) ? null : Boolean.parseBoolean(listedParam));
      }

      // if role changed then clear the cached user details of all members of the subgroup
      if (roleParam != null) {
          // Runs whenever a role is sent, even "inherit" or an unchanged value; subgroups are
          // excluded, so only direct members' cached details are removed.
          Collection<Member> members = DatabaseQuery.getMembersByGroupIdNoSubgroups(req.getDatabase(), subgroupID);
          UserDetailsManager detailsManager = new UserDetailsManager();

          for (Member mem : members) {
              detailsManager.remove(mem.getId());
          }
      }

      // The result is the changed link record wrapped in a subgroup-modification object.
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("subgroup-modification");
      out.writeSubgroup(subgroup);
      out.endObject();
      out.flush();
    }
}
