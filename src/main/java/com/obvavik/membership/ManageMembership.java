/*
 * Changes an existing membership of a member in a group: deregistration, registration,
 * notification setting, listing, role, moderator status and details-form values. process first
 * runs every check: the member is found, the group is not "admin", a membership exists, there is
 * no register or role alongside deregister, the role is valid and the config loads. A rejected
 * request therefore changes nothing. It then edits the MemberForGroup in place, commits once,
 * reports the change to ChangesManager, clears the membership cache and returns the updated
 * membership. Force registration needs account management rights; every other request needs edit
 * rights on the group.
 */
package com.obvavik.membership;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Role;
import com.obvavik.db.util.Flags;
import com.obvavik.member.MemberErrorID;
import com.obvavik.member.Members;

import java.io.IOException;
import java.util.List;

@Requires(database = true, member = true, group = true)
@Output(types = {OutputType.XML, OutputType.JSON})
@PublicAPI
public final class ManageMembership implements Generator, SingleCheck {
  @Override @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return req.getParameter(StandardParameters.force_register, false)? new ManageAccountCheck() : new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Verify preconditions
    Member member = Members.getMember(req);
    if (member == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }
    Database db = req.getDatabase();
    Group group = req.getGroup();
    assert member != null && group != null;

    // Parameters
    String role = req.getParameter(StandardParameters.role);
    String listed = req.getParameter(StandardParameters.listed);
    String notify = req.getParameter(StandardParameters.notification);
    boolean register = req.getParameter(StandardParameters.register, false);
    boolean forceRegister = req.getParameter(StandardParameters.force_register, false);
    boolean deregister = req.getParameter(StandardParameters.deregister, false);
    // Whenever registration happens, the welcome email is sent by default; welcome_email=false
    // suppresses it.
    boolean welcomeEmail = req.getParameter(StandardParameters.welcome_email, true);

    // Check if group is allowed
    if ("admin".equals(group.getName())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.GROUP_NOT_ALLOWED);
      return;
    }

    // Check if member is already a member or not
    MemberForGroup mfg = Memberships.getMemberForGroup(member, group);
    // Only existing memberships are managed; this code creates none.
    if (mfg == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_A_MEMBER,
          "User '" + member.getUsername() + "' is not a member of " + group.getName());
      return;
    }

    // Check deregistering and role are not in contradiction
    if (deregister) {
      // Registering, or assigning a role, in the same request as deregistering is rejected before
      // any change is made.
      if (register || forceRegister) {
        String message = "User '" + member.getUsername() + "' cannot simultaneously register and deregister";
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.CONTRADICTORY_DEREGISTRATION, message);
        return;
      }
      if (role != null) {
        String message = "User '" + member.getUsername() + "' cannot simultaneously be given a role and deregister";
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.CONTRADICTORY_DEREGISTRATION, message);
        return;
      }
    }

    // Check role
    if (!Memberships.checkRole(role, res))
      return;

    // Check if we have a details form.
    MemberDetailsConfig config = null;
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_CONFIGURE_MEMBER_DETAILS);
        return;
      }
    }

    // flags keeps the editor flags as loaded. The deregistration, registration and default-role
    // checks below all read this original value, not the flags being updated.
    String flags = mfg.getEditorFlags();

    // Deregistration acts only if 'd' is not already set, and it replaces all editor flags with
    // just "d".
    if (deregister && (flags == null || flags.indexOf('d') == -1)) {
      // Demote moderator neeeds to know when still editor
      if (mfg.getModerator() != null)
        Memberships.removeAsModerator(mfg, db);
      mfg.setEditor(Boolean.FALSE);
      mfg.setEditorFlags("d");

      // Remove from cache
      new UserDetailsManager().remove(member.getId());
    }

    // Because && binds tighter than ||, force_register always registers. register does so only
    // when the original flags are null or lack 'n', or when the group does not require accepting
    // an invitation. Registering passes the original flags through Flags.remove for 'd', 'n', 's'
    // and 'm'.
    boolean welcomeEmailFailed = false;
    // Check registration or forced registration
    if (forceRegister || register && (flags == null || flags.indexOf('n') == -1 || !GroupRule.acceptInvitationRequired(db, group))) {
      // Allow member to participate in the group now
      mfg.setEditorFlags(Flags.remove(Flags.remove(Flags.remove(Flags.remove(flags, 'd'), 'n'), 's'), 'm'));

      // Remove from the UDM cache
      new UserDetailsManager().remove(member.getId());

      // Send membership completed message
      if (welcomeEmail) {
        // A failed welcome email does not abort the update; it is logged and reported as
        // welcome-email-failed in the response.
        try {
          // The authenticated caller, not the member being registered, is passed to the email.
          Member m = req.getAuthenticatedMember();
          Emails.sendMembershipComplete(db, mfg, m, Emails.getNotifyAsyncParameter(req));
        } catch (EmailException ex) {
          // Just log this error
          welcomeEmailFailed = true;
          req.getLogger(this).error("Failed to send new membership email", ex);
        }
      }
    }

    // Process email notification
    Notification notification = Notification.forType(notify);
    // When forType returns null, the notification setting is left unchanged.
    if (notification != null)
      mfg.setNotification(notification.type());

    // Process listed for members
    if (listed != null)
      mfg.setListed("true".equals(listed));

    // Process role
    Role r = Role.forAttribute(role);
    // The role parameter is matched first as an attribute and, failing that, as a title.
    if (r == null) // retry as title if attribute failed
      r = Role.forTitle(role);

    // Registering, or force-registering a deregistered member, without a role gives CONTRIBUTOR
    // when the group has the "t" flag, and REVIEWER otherwise.
    if (r == null && (register || forceRegister && "d".equals(flags))) { // default role
      // Only flags equal to exactly "d", as written by deregistration, count here. Flags of "ds"
      // do not, so force-registering such a member without a role leaves r null and skips the role
      // block.
      if (group.getFlags() != null && group.getFlags().contains("t"))
        r = Role.CONTRIBUTOR;
      else
        r = Role.REVIEWER;
    }
    if (r != null) {
      // Any other member marked as the group's moderator is removed before this membership is set
      // as moderator.
      if (r == Role.MODERATOR || r == Role.MODERATOR_AND_APPROVER) {
        // Remove any moderator
        MemberForGroup moderator = Memberships.findModerator(group, db);
        if (moderator != null && !moderator.getId().equals(mfg.getId())) {
          Memberships.removeAsModerator(moderator, db);
        }
        // Add if necessary as new moderator
        if (mfg.getModerator() == null) {
          Memberships.setAsModerator(mfg, db);
        }
      } else {
        // If previous role was as the moderator, demote
        if (mfg.getModerator() != null) {
          // Moving to any non-moderator role drops this membership's moderator status.
          Memberships.removeAsModerator(mfg, db);
        }
      }
      // updateFlags reads the flags as already changed by deregistration or registration above,
      // not the original flags.
      String editorFlags = r.updateFlags(mfg.getEditorFlags());
      mfg.setEditorFlags(editorFlags);
      mfg.setEditor(r.isEditor());
      // The user details cache entry is dropped after every role change, so the new editor status
      // is picked up.
      new UserDetailsManager().remove(member.getId());
    }

    // Process details for group
    if (config != null) {
      // Detail values come from the request and are stored only when the group has a details form.
      List<String> fields = MemberGroupDetailsRule.toFieldValues(req);
      MemberGroupDetails mgd = MemberGroupDetailsRule.updateDetails(db, member, fields, group, mfg, true);
      mfg.setMemberGroupDetails(mgd);
    }

    // Save
    req.getTransaction().commit();

    // Notify the cache managers of the mod.
    ChangesManager.getInstance().modifyMembership(db, mfg);

    // Remove from cache
    new MembershipCache().remove(member.getId());

    // Send response
    UniversalPrinter out = res.getUniversalWriter();
    // The response is written only after the commit and cache clearing. It shows the membership
    // with MANAGER visibility whatever the caller's role.
    out.startObject("membership-modification");
    if (welcomeEmailFailed) out.field("welcome-email-failed", true);
    out.writeMembership(new Membership(mfg), config, MemberDetailsConfig.Visibility.MANAGER, db);
    out.endObject();
    out.flush();
  }
}
