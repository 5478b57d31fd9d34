package com.obvavik.membership;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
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
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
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
import com.obvavik.member.Members;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Invites a member to a group with the given role. If the member does not exist then it is
 * created. If the member exists and is not in the group then they are added to the group,
 * possibly pending acceptance of the invitation.
 *
 * <p>If the member is already a group member then a 400 status is returned.
 *
 * <p>Returns an XML report in the format:
 * <pre>
 * &lt;membership-creation member-created="true"&gt;
 *   &lt;membership&gt;
 *     (membership)
 *   &lt;/membership&gt;
 * &lt;/membership-creation&gt;
 * </pre>
 *
 * <p>The membership element is the same as returned by the
 * {@link ListGroup} function.
 * The member-created attribute is omitted if the member already exists.
 *
 * <p>This URI is a POST request with the parameters:
 * <ul>
 *   <li>email: the email address of the member</li>
 *   <li>member_username: the username of the member (used when no email is given)</li>
 *   <li>firstname: the first name</li>
 *   <li>surname: the surname</li>
 *   <li>role: if not set, will be "reviewer" (or "contributor" for Team Content groups)</li>
 *   <li>listed: whether the member should be listed</li>
 *   <li>notification: if not set, will be the one set in the group</li>
 *   <li>welcome_email: whether to send an email to the member (default true)</li>
 *   <li>invitation: whether the member must accept the invitation; if not set, the group setting is used</li>
 *   <li>auto_activate: whether a newly created member is activated immediately</li>
 * </ul>
 *
 * @see ListGroup
 * @see InviteSelf
 * @see AcceptMember
 */
@Requires(database = true, group = true)
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class InviteMember implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Invitations without auto-activation require group editor, otherwise manage account is required
    if (req.getParameter(StandardParameters.invitation, true)
        && req.getParameter(StandardParameters.auto_activate) == null)
      return new EditGroupCheck(req.getGroup());
    else
      return new ManageAccountCheck();
  }

  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {
    String email = req.getParameter(StandardParameters.email, "");
    String username = req.getParameter(StandardParameters.member_username);
    String firstName = req.getParameter(StandardParameters.firstname, "Member");
    String timestamp = Long.toString(new Date().getTime());
    // Without a surname the last four digits of the current epoch milliseconds are used, so a
    // default name differs between calls, e.g. 1700000001234 gives "1234".
    String surname = req.getParameter(StandardParameters.surname, timestamp.substring(timestamp.length() - 4));
    String notification = req.getParameter(StandardParameters.notification);
    String role = req.getParameter(StandardParameters.role);
    boolean listed = req.getParameter(StandardParameters.listed, false);
    boolean sendNewMemberNotification = req.getParameter(StandardParameters.welcome_email, true);
    boolean autoActivate = req.getParameter(StandardParameters.auto_activate, false);

    Group group = req.getGroup();
    assert group != null;

    // Ensure we are not adding a member to the admin group
    if ("admin".equals(group.getName())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.GROUP_NOT_ALLOWED);
      return;
    }

    Database  db = req.getDatabase();

    boolean acceptInvitationRequired = GroupRule.acceptInvitationRequired(db, group);

    // An explicit invitation parameter overrides the group's own accept-invitation setting in
    // either direction; when absent the group rule stands.
    if (req.getParameter(StandardParameters.invitation) != null) {
      acceptInvitationRequired = req.getParameter(StandardParameters.invitation, acceptInvitationRequired);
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

    // Get the right role if defined
    Role psrole = Role.forAttribute(role);
    // A role is matched first by attribute name and then by title; only if both fail is a supplied
    // role rejected below.
    if (psrole == null) {
      psrole = Role.forTitle(role);
    }
    // No role specified
    if (role == null) {
      // use permissions attributes for Team Content
      if (group.hasFlag('t')) {
        psrole = Role.CONTRIBUTOR;
      } else {
        psrole = Role.REVIEWER;
      }
    } else if (psrole == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.ILLEGAL_ROLE);
      return;
    }

    // Get the member if defined
    boolean isNewMember = false;
    boolean welcomeEmailFailed = false;
    String password = null;
    Member mem = null;
    if (email != null && !email.isEmpty()) {
      mem = DatabaseQuery.getMemberByEmail(db, email);
      // When both email and username are given, an existing member found by email must carry that
      // same username, otherwise the request fails.
      if (mem != null && username != null && !username.equals(mem.getUsername())) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_EMAIL_DO_NOT_MATCH);
        return;
      }
    } else if (username != null) {
      mem = DatabaseQuery.getMemberByUsername(db, username);
    }

    // Check that the member has an email
    boolean memberHasEmail = (mem != null && MemberRule.hasEmail(mem))
                          || (mem == null && email != null && !email.isEmpty());
    // Check that we can send email if we should, and fail if not
    if ((sendNewMemberNotification || acceptInvitationRequired) && !memberHasEmail) {
      // The welcome email reason takes precedence in the message when both a welcome email and an
      // invitation would need an address.
      String msg = sendNewMemberNotification? "Cannot send welcome email as member has no email" :
                                              "Cannot invite member with no email";
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_HAS_NO_EMAIL, msg);
      return;
    }

    // Create a member if one is not found
    if (mem == null) {
      if (!Members.checkEmailUsername(email, username, null, false, req.getDatabase(), res))
        return;

      // If a membership limit set, don't create the member if limit reached.
      String maxMembers = GlobalSettings.getString("members", "unlimited");
      // Any setting other than "unlimited" must parse as an integer, otherwise parseInt throws.
      // The check uses >=, so with a limit of 100 and 100 members the creation is refused.
      if (!"unlimited".equals(maxMembers)) {
        long nbMembers = DatabaseQuery.getNumberMembers(db);
        if (nbMembers >= Integer.parseInt(maxMembers)) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MORE_MEMBERS);
          return;
        }
      }
      // create member
      mem = Member.create(db);
      Date now = new Date();
      mem.setCreated(now);
      mem.setFirstName(firstName);
      mem.setSurname(surname);
      // A member created by username alone still gets a placeholder email value, and one created
      // by email alone uses the email as username.
      mem.setEmail(Strings.isEmpty(email)? "No Email" : email);
      mem.setUsername(Strings.isEmpty(username)? email : username);
      // Generate a password for the member
      password = RuleUtils.generatePassword();
      try {
        // Encode and salt it
        mem.setPassword(SecurityUtils.encodeAndSaltPassword(password));
      } catch (FoundationException e) {
        // The plain password is kept only in a local variable; a failure to encode it aborts the
        // whole request rather than storing an unusable password.
        throw new GeneratorException(e);
      }
      // Auto-activate without confirmation?
      if (autoActivate) {
        mem.setActivated(now);
      } else {
        // Members not auto-activated are left without an activation date, so the email branch
        // below sends them the new member email.
        mem.setSubmitPref("up");
      }
      // Insert the member
      mem = mem.insert(db);
      isNewMember = true;
    }

    // Ensure we are not adding a member to a personal group
    if (GroupRule.isPersonalGroup(group.getName())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_IN_PERSONAL_GROUP);
      return;
    }

    // Notification (in code so that we can set notification on creation)
    Notification notify = Notification.forType(notification);
    if (notify == null) {
      // Use group default
      String flags = group.getFlags();
      notify = Notification.forFlags(flags);
    }

    // Check the member is not already in the group
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), mem.getId());
    // A previous membership flagged as deleted is reused and overwritten instead of creating a
    // second row for the same member and group.
    if (mfg != null) {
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

    // check if the group need to have its moderator changed
    if (psrole == Role.MODERATOR || psrole == Role.MODERATOR_AND_APPROVER) {
      // find old moderator to remove
      MemberForGroup moderator = Memberships.findModerator(group, db);
      // Only one moderator is kept per group; the existing one is demoted unless it is this same
      // membership.
      if (moderator != null && !moderator.getId().equals(mfg.getId())) {
        Memberships.removeAsModerator(moderator, db);
      }
      // add new one as moderator if none is set
      if (mfg.getModerator() == null) {
        Memberships.setAsModerator(mfg, db);
      }
    }

    // Add group members details
    group.addMembersForGroup(mfg);

    MemberGroupDetails mgd = null;
    if (config != null) {
      List<String> details = MemberGroupDetailsRule.toFieldValues(req);
      mgd = MemberGroupDetailsRule.updateDetails(db, mem, details, group, mfg, true);
      mfg.setMemberGroupDetails(mgd);
    }

    if (acceptInvitationRequired) {
      // Mark the new membership as deleted, then clear it if confirm key is visited via email
      mfg.setEditorFlags(Flags.add(Flags.add(mfg.getEditorFlags(), 'd'), 'n'));
    } else {
      // Remove cached user details for this member
      UserDetailsManager mdm = new UserDetailsManager();
      // Cached user details are dropped only for an immediately active membership, because a
      // pending one grants nothing yet.
      mdm.remove(mem.getId());
    }
    // Insert the member for the group
    mfg.insert(db);

    // Send invitation email
    if (sendNewMemberNotification && memberHasEmail) {
      Member inviter = req.getAuthenticatedMember();
      try {
        // Only send membership confirm email when accept invitation is required
        if (isNewMember || !MemberRule.isMemberActivated(mem)) {
          Emails.sendNewMembershipMember(db, mfg, inviter, Emails.getNotifyAsyncParameter(req));
        } else if (acceptInvitationRequired) {
          Emails.sendMembershipConfirm(db, mfg, inviter, Emails.getNotifyAsyncParameter(req));
        } else {
          Emails.sendMembershipComplete(db, mfg, inviter, Emails.getNotifyAsyncParameter(req));
        }
      } catch (EmailException ex) {
        // Report that the email could not be sent, the membership is still created
        welcomeEmailFailed = true;
        req.getLogger(this).error("Failed to send new member email", ex);
      }
    }

    // Commit changes
    req.getTransaction().commit();

    // Mark change for synchronisation
    if (isNewMember) {
      // Synchronisation records are created only after the commit, so they never refer to
      // uncommitted rows.
      ChangesManager.getInstance().createMember(db, mem);
    }

    // Mark member group change for synchronisation
    ChangesManager.getInstance().createMembership(db, mfg);

    // Success!
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("membership-creation");
    if (isNewMember) {
      out.field("member-created", true);
    }
    if (welcomeEmailFailed) {
      out.field("welcome-email-failed", true);
    }
    // Details are written with manager visibility because the caller is managing another member,
    // not viewing their own.
    out.writeMembership(new Membership(mfg), config, MemberDetailsConfig.Visibility.MANAGER, db);
    out.endObject();
    out.flush();
  }

}
