package com.obvavik.membership;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.RegisterForGroupCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Role;
import com.obvavik.db.util.Flags;
import com.obvavik.member.MemberErrorID;

import java.io.IOException;
import java.util.List;

/**
 * Invites the authenticated member to a group with the Role 'reviewer' ('contributor' for
 * Team Content groups).
 *
 * The following rules aply:
 * <ol>
 *   <li>If the group does not require confirmation and is not moderated, then it's active immediately.</li>
 *   <li>If the group requires confirmation, then it's necessary to confirm the invitation.
 *   A confirmation email is sent to the member.</li>
 *   <li>If the group is moderated, an email is sent to the group moderator.</li>
 * </ol>
 *
 * <p>An error status is returned:
 * <ul>
 * <li>BAD_REQUEST if the user is not logged in (NOT_LOGGED_IN)</li>
 * <li>BAD_REQUEST if the group is the admin group (GROUP_NOT_ALLOWED)</li>
 * <li>BAD_REQUEST if the group is a personal group (NOT_IN_PERSONAL_GROUP)</li>
 * <li>BAD_REQUEST if the user is already a member of the group (MEMBER_ALREADY_IN_GROUP)</li>
 * <li>BAD_REQUEST if the group requires moderation and there is no moderator with an email
 *     (NO_MODERATOR_EMAIL)</li>
 * </ul>
 *
 * <p>Returns an XML report in the format:

 * <pre>
 * &lt;membership-creation&gt;
 *   &lt;membership&gt;
 *     (membership)
 *   &lt;/membership&gt;
 * &lt;/membership-creation&gt;
 * </pre>
 *
 * <p>This URI is a POST request with the optional parameters:
 * <ul>
 *   <li>listed: whether the member should be listed</li>
 *   <li>notification: if not set, will be the one set in the group</li>
 *   <li>welcome_email: whether to send a welcome email when membership is active immediately</li>
 * </ul>
 *
 * @see ListGroup
 * @see InviteMember
 * @see AcceptMember
 */
@Requires(database = true, group = true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class InviteSelf implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Self registration is governed by the group's own registration permission rather than by
    // editor or account management rights.
    return new RegisterForGroupCheck(req.getGroup());
  }

  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {
    String notification = req.getParameter(StandardParameters.notification);
    boolean listed = req.getParameter(StandardParameters.listed, false);
    boolean sendWelcomeEmail = req.getParameter(StandardParameters.welcome_email, true);

    Group group = req.getGroup();
    assert group != null;

    // Ensure we are not adding a member to the admin group
    if ("admin".equals(group.getName())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.GROUP_NOT_ALLOWED);
      return;
    }

    // Ensure we are not adding a member to a personal group
    if (GroupRule.isPersonalGroup(group.getName())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_IN_PERSONAL_GROUP);
      return;
    }

    // With confirmation, new members must confirm their membership via email
    Database  db = req.getDatabase();
    // The "c" flag requires the member to confirm by email and the "r" flag requires moderator
    // approval; confirmation takes precedence when both are set.
    boolean confirmed = group.getFlags() != null && group.getFlags().contains("c");
    boolean moderated = group.getFlags() != null && group.getFlags().contains("r");

    // Check moderator has email if moderated
    if (moderated) {
      // Failing early here stops a moderated request from being stored with no moderator able to
      // receive the approval email.
      MemberForGroup modmfg =  DatabaseQuery.getModeratorByGroupId(db, group.getId());
      if (modmfg == null || !MemberRule.hasEmail(modmfg.getMember())) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MODERATOR_EMAIL);
        return;
      }
    }

    // Get authenticated member (full)
    Member mem = req.getAuthenticatedMember();
    // The login check comes after the group checks, so an anonymous request to the admin or a
    // personal group reports the group error first.
    if (mem == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_LOGGED_IN);
      return;
    }

    MemberDetailsConfig config = null;
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_CONFIGURE_MEMBER_DETAILS);
        return;
      }
    }

    // Get the group role
    Role psrole = Role.REVIEWER;
    if (group.hasFlag('t')) {
      psrole = Role.CONTRIBUTOR;
    }

    // Notification
    Notification notify = Notification.forType(notification);
    if (notify == null) {
      // Use group default
      String flags = group.getFlags();
      notify = Notification.forFlags(flags);
    }

    // Check the member is not already in the group
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), mem.getId());
    if (mfg != null) {
      // A deleted membership from an earlier request is revived instead of duplicated.
      if (!MemberForGroupRule.isDeletedMember(mfg)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_ALREADY_IN_GROUP);
        return;
      }
    } else {
      // Create the member for the group
      mfg = MemberForGroup.create(db);
    }

    // Add member to group (this add members-for-group to group)
    mfg.setNotification(notify.type());
    mfg.setListed(listed);
    mfg.setMember(mem);
    mfg.setEditorFlags(psrole.getFlags());
    mfg.setEditor(psrole.isEditor());

    // Add group members details
    group.addMembersForGroup(mfg);

    MemberGroupDetails mgd = null;
    if (config != null) {
      List<String> details = MemberGroupDetailsRule.toFieldValues(req);
      mgd = MemberGroupDetailsRule.updateDetails(db, mem, details, group, mfg, true);
      mfg.setMemberGroupDetails(mgd);
    }

    // Check if we must confirm the membership
    if (confirmed) {
      // 'd' keeps the membership inactive, and 's' or 'm' records whether the member or the
      // moderator must act to activate it.
      mfg.setEditorFlags(Flags.add(Flags.add(mfg.getEditorFlags(), 'd'), 's'));
    } else if (moderated) {
      mfg.setEditorFlags(Flags.add(Flags.add(mfg.getEditorFlags(), 'd'), 'm'));
    } else {
      // Delete all userdetails for this member
      UserDetailsManager mdm = new UserDetailsManager();
      // Cached details are cleared only when the membership is active straight away.
      mdm.remove(mem.getId());
    }

    // Insert the member for the group
    mfg.insert(db);

    boolean confirmEmailFailed = false;
    boolean moderatorEmailFailed = false;
    boolean welcomeEmailFailed = false;

    if (confirmed) {
      // Send confirmation email
      try {
        // No inviter is passed because the member invited themselves.
        Emails.sendMembershipConfirm(db, mfg, null, Emails.getNotifyAsyncParameter(req));
      } catch (EmailException ex) {
        // Log notice that confirm email could not be sent
        confirmEmailFailed = true;
        req.getLogger(this).error("Failed to send group confirm email", ex);
      }
    } else if (moderated) {
      // Send email to moderator
      try {
        // The moderator was already checked for an email address above, so a failure here comes
        // from sending, not from a missing address.
        Emails.sendMembershipAccept(db, mfg, Emails.getNotifyAsyncParameter(req));
      } catch (EmailException ex) {
        // Log notice that moderator email could not be sent
        moderatorEmailFailed = true;
        req.getLogger(this).error("Failed to send group confirm email", ex);
      }
    } else if (sendWelcomeEmail) {
      // Send welcome email
      try {
        Emails.sendMembershipComplete(db, mfg, null, Emails.getNotifyAsyncParameter(req));
      } catch (EmailException ex) {
        // Log notice that welcome email could not be sent
        welcomeEmailFailed = true;
        req.getLogger(this).error("Failed to send group welcome email", ex);
      }
    }

    // Commit changes
    req.getTransaction().commit();

    // Mark member group change for synchronisation
    ChangesManager.getInstance().createMembership(db, mfg);

    // Success!
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("membership-creation");
    if (confirmEmailFailed) {
      out.field("confirm-email-failed", true);
    }
    if (moderatorEmailFailed) {
      out.field("moderator-email-failed", true);
    }
    if (welcomeEmailFailed) {
      out.field("welcome-email-failed", true);
    }
    // Member visibility is used because the caller is viewing their own membership details.
    out.writeMembership(new Membership(mfg), config, MemberDetailsConfig.Visibility.MEMBER, db);
    out.endObject();
    out.flush();
  }

}
