/*
 * Updates one member's account and their membership of the request's group from request
 * parameters, then writes the resulting membership as XML or JSON. getPermissionCheck picks the
 * access check from the password, force-email-change, role and password-email parameters before
 * process runs. process validates the input, applies changes to the Member and its MemberForGroup,
 * commits the transaction, and only then sends change notifications and clears the membership
 * cache. Account edits and membership edits are tracked by two separate flags, so a notification
 * is sent only for the kind of record that changed.
 */
package com.obvavik.membership;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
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
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edit membership request.
 */
@Requires(group = true, member = true, database = true)
@Output(types = { OutputType.XML, OutputType.JSON })
@PublicAPI
public final class EditMembership implements Generator, SingleCheck {

  /**
   * Logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(EditMembership.class);

  /**
   * @param req The request.
   *
   * @throws DatabaseException
   *
   * @return the permission check.
   */
  @Override
  @ContentPermission(ViewMemberCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {

    // The member is only needed for the ViewMemberCheck branch below.
    Member member = Members.getMember(req);

    // if changing password, ensure that it is done by account manager
    String password = req.getParameter(StandardParameters.member_password);
    String currentpwd = req.getParameter(StandardParameters.current_password);
    // Access control is done after the request is parsed in the process() method

    // otherwise change decides if account management or membership is needed
    if (password != null && currentpwd == null) {
      // A new password without the current one is treated as an admin reset, which is also how
      // process logs it, so it needs account management rights.
      return new ManageAccountCheck();
    } else if (!req.getParameter(StandardParameters.force_email_change, false) &&
               req.getParameter(StandardParameters.role) == null &&
               req.getParameter(StandardParameters.password_email, true)) {
      // The weaker member-view check applies only when no email change is forced, no role is given
      // and password-email is left true. A password sent together with the current password also
      // lands here. For example, password-email=false alone falls through to ManageAccountCheck.
      return new ViewMemberCheck(member);
    } else {
      return new ManageAccountCheck();
    }
  }

  /**
   * Update membership.
   *
   * <p>Accepts the following parameters:
   * <dl>
   * <dt>group</dt><dd>(required) The group path</dd>
   * <dt>id</dt><dd>(required) The id of the member</dd>
   * <dt>accept</dt><dd>'true' to accept an invitation
   * <dt>firstname</dt><dd>The first name of the member</dd>
   * <dt>surname</dt><dd>The surname of the member</dd>
   * <dt>email</dt><dd>The email address of the member</dd>
   * <dt>member-username</dt><dd>The username of the member</dd>
   * <dt>member-password</dt><dd>The password of the member</dd>
   * <dt>current-password</dt><dd>The current password of the member</dd>
   * <dt>listed</dt><dd>'true' to list the member</dd>
   * <dt>notification</dt><dd>The user notification method</dd>
   * <dt>role</dt><dd>The role</dd>
   * <dt>deregister</dt><dd>'true' to deregister the user</dd>
   * <dt>welcome-email</dt><dd>If present, send a welcome email. Default is true</dd>
   * <dt>password-email</dt><dd>If present, send an email when the password is changed.
   *                            Default is true</dd>
   * </dl>
   *
   * @param req The request.
   * @param res The response.
   *
   * @throws IOException
   * @throws DatabaseException
   * @throws GeneratorException
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {
    // A missing member is reported as NOT_FOUND before any parameter is read.
    Member member = Members.getMember(req);
    if (member == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }
    Database db = req.getDatabase();

    String firstname = req.getParameter(StandardParameters.firstname);
    String surname = req.getParameter(StandardParameters.surname);
    String email = req.getParameter(StandardParameters.email);
    String username = req.getParameter(StandardParameters.member_username);
    String password = req.getParameter(StandardParameters.member_password);
    String currentpwd = req.getParameter(StandardParameters.current_password);
    String listed = req.getParameter(StandardParameters.listed);
    String notify = req.getParameter(StandardParameters.notification);
    String role = req.getParameter(StandardParameters.role);
    // accept and deregister default to false, and the two email flags default to true, so emails
    // are sent unless a request turns them off.
    boolean accept = req.getParameter(StandardParameters.accept, false);
    boolean deregister = req.getParameter(StandardParameters.deregister, false);
    boolean welcomeEmail = req.getParameter(StandardParameters.welcome_email, true);
    boolean pwdemail = req.getParameter(StandardParameters.password_email, true);

    // check the fields and password meet requirements
    boolean isAdmin = MemberRule.isAdministrator(db, member);
    // isAdmin describes the member being edited, not the requester (compare admin further down).
    // The checks receive the response so that a false result can be reported, and a false result
    // ends the request.
    if (!Members.checkNames(firstname, surname, res)) return;
    if (!Members.checkEmailUsername(email, username, member, isAdmin, db, res)) return;
    if (!Members.checkPassword(password, isAdmin, res)) return;


    // check user can perform account management here
    try {
      // The current password is verified only when both a new and a current password are supplied.
      // A new password alone relies on the ManageAccountCheck chosen in getPermissionCheck. A
      // mismatch stops with INCORRECT_PASSWORD.
      if (password == null || currentpwd == null || SecurityUtils.checkPassword(currentpwd, member.getPassword())) {
        // ok
      } else {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INCORRECT_PASSWORD);
        return;
      }
    } catch (FoundationException ex) {
      throw new GeneratorException(ex);
    }


    // A null name means "leave unchanged", but an empty string would blank the name, so it is
    // rejected.
    if ((firstname != null && firstname.isEmpty()) || (surname != null && surname.isEmpty())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.FIRSTNAME_SURNAME_REQUIRED);
      return;
    }

    // check the user is a member of the group
    Group group = req.getGroup();
    // mfg is the membership record that all role, flag, notification and listing edits below apply
    // to.
    MemberForGroup mfg = Memberships.getMemberForGroup(member, group);
    if (mfg == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_A_MEMBER,
          "User '"+member.getUsername()+"' is not a member of "+group);
      return;
    }
    // Accepting clears the invitation flags while deregistering sets them to "d", so the two are
    // refused together.
    if (deregister && accept) {
      String message = "User '"+member.getUsername()+"' cannot simultaneously accept and deregister";
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.CONTRADICTORY_DEREGISTRATION, message);
      return;
    }
    // config stays null when the group has no details form. Null skips the details update below,
    // and it is also what gets passed to writeMembership.
    MemberDetailsConfig config = null;
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_CONFIGURE_MEMBER_DETAILS);
        return;
      }
    }

    // changedMember covers the Member record and changedMembership covers this group membership.
    // After commit they decide which ChangesManager notifications are sent.
    boolean changedMember = false;
    boolean changedMembership = false;

    // The setters run even when the value is unchanged; only the change flag depends on equality.
    if (firstname != null) {
      if (!firstname.equals(member.getFirstName())) changedMember = true;
      member.setFirstName(firstname);
    }
    if (surname != null) {
      if (!surname.equals(member.getSurname())) changedMember = true;
      member.setSurname(surname);
    }

    if (email != null) {
      if (email.isEmpty()) {
        // An empty email is stored as the placeholder text "No Email" rather than as an empty
        // string.
        email = "No Email";
      }
      // The comparison ignores case, so a change that only alters letter case is dropped entirely.
      if (!email.equalsIgnoreCase(member.getEmail())) {
        // Only the exact string "true" counts here, although getPermissionCheck reads the same
        // parameter as a boolean.
        boolean byAdmin = "true".equals(req.getParameter(StandardParameters.force_email_change));
        if (byAdmin) {
          if (!email.equals(member.getEmail())) changedMember = true;
          String previousEmail = member.getEmail();
          member.setEmail(email);
          SecurityLog.info(SecurityLog.EventType.EMAIL_CHANGE, "Email address changed by admin from {} to {}",
                  new Object[] { previousEmail, member.getEmail()});
        } else {
          /* send an email to the new address that must be validated before email address is saved */
          try {
            // Without the admin flag the stored email is not changed. A confirmation goes to the
            // new address instead, and a send failure ends the request with
            // UNABLE_TO_SEND_EMAIL_CONFIRM.
            Emails.sendChangeEmail(db, group, member, email, Emails.getNotifyAsyncParameter(req));
          } catch (EmailException ex) {
            res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_SEND_EMAIL_CONFIRM);
            return;
          }
        }
      }
    }

    UserDetailsManager userManager = new UserDetailsManager();
    if (username != null) {
      // An empty username falls back to the member's current email. That may be an address just
      // set by an admin above, or the "No Email" placeholder.
      String newUsername = !username.isEmpty()? username : member.getEmail();
      if (!newUsername.equals(member.getUsername())) changedMember = true;
      member.setUsername(newUsername);
    }
    try {
      if (password != null) {
        // The password is stored encoded and salted, the change time is recorded, and the 'p' flag
        // is removed from the submit preferences.
        member.setPassword(SecurityUtils.encodeAndSaltPassword(password));
        member.setLastPasswordChange(new Date());
        member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'p'));
        changedMember = true;
        // "by admin " is logged when no current password was given. The member is identified by
        // email when they have one, otherwise by username.
        LOGGER.info("Password changed {}for {}", currentpwd==null?"by admin ":"", MemberRule.hasEmail(member)? member.getEmail() : member.getUsername());
        if (pwdemail) {
          try {
            Emails.sendPasswordChangeEmail(db, member, req.getGroup(), Emails.getNotifyAsyncParameter(req));
          } catch (EmailException ex) {
            // A failed notice returns before the commit below, even though the member object
            // already holds the new password.
            res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_SEND_PASSWORD_CONFIRM);
            return;
          }

        }
      }
    } catch (FoundationException ex) {
      throw new GeneratorException(ex);
    }

    // try and get role by attribute value first
    Role r = Role.forAttribute(role);
    // then by title
    if (r == null) r = Role.forTitle(role);
    // Only a non-null role that matched neither an attribute nor a title is rejected.
    if (role != null && r == null) {
      // unsupported role specified
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.ILLEGAL_ROLE);
      return;
    }

    if (r != null) {
      // Both moderator roles keep a single moderator per group: any other moderator is removed,
      // then this membership is made moderator if it is not one already.
      if (r == Role.MODERATOR || r == Role.MODERATOR_AND_APPROVER) {
        // ensure there is only one mod, and that is this member
        MemberForGroup moderator = Memberships.findModerator(group, db);
        if (moderator != null && !moderator.getId().equals(mfg.getId())) {
          Memberships.removeAsModerator(moderator, db);
        }
        if (mfg.getModerator() == null) Memberships.setAsModerator(mfg, db);
      } else {
        // Any other role takes moderator status away from this member.
        if (mfg.getModerator() != null) Memberships.removeAsModerator(mfg, db);
      }
      String editorFlags = r.updateFlags(mfg.getEditorFlags());
      // This is a null-safe comparison of the old and new editor flags, plus the editor boolean.
      // For example, unchanged flags with editor going from false to true still count as a change.
      if ((editorFlags == null && mfg.getEditorFlags() != null) ||
          (editorFlags != null && mfg.getEditorFlags() == null) ||
          (editorFlags != null && mfg.getEditorFlags() != null && !editorFlags.equals(mfg.getEditorFlags())) ||
          (mfg.getEditor().booleanValue() != r.isEditor())) {
        changedMembership = true;
      }
      mfg.setEditorFlags(editorFlags);
      mfg.setEditor(r.isEditor());
      // Drops the member's entry from UserDetailsManager so the new role flags are looked up
      // again.
      new UserDetailsManager().remove(member.getId());
    }

    boolean welcomeEmailFailed = false;

    String flags = mfg.getEditorFlags();
    if (accept) {
      // Accepting needs a pending invitation, shown by an 'n' or 's' editor flag. Otherwise the
      // request fails with NO_INVITATION.
      if (flags == null || (flags.indexOf('n') == -1 && flags.indexOf('s') == -1)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_INVITATION);
        return;
      }
      // Strips the 'd', 'n' and 's' flags from the membership.
      String newflags = Flags.remove(
                       Flags.remove(
                       Flags.remove(flags, 'd'),
                                          'n'),
                                          's');
      if (!flags.equals(newflags)) changedMembership = true;
      mfg.setEditorFlags(newflags);
      userManager.remove(member.getId());
      if (welcomeEmail) {
        try {
          Member inviter = req.getAuthenticatedMember();
          Emails.sendMembershipComplete(db, mfg,
              inviter.getId().equals(member.getId())? null : inviter, Emails.getNotifyAsyncParameter(req));
        } catch (EmailException ex) {
          // A failed welcome email does not abort the update. It is reported by the
          // welcome-email-failed field in the output.
          welcomeEmailFailed = true;
          req.getLogger(this).error("Failed to send new member email", ex);
        }
      }
    }
    // Deregistering clears the editor status, replaces all editor flags with exactly "d" and
    // removes moderator status.
    if (deregister) {
      if (mfg.getModerator() != null) Memberships.removeAsModerator(mfg, db);
      // This counts as a change if the member was an editor or the flags were anything other than
      // exactly "d".
      if (mfg.getEditor() || !"d".equals(mfg.getEditorFlags())) changedMembership = true;
      mfg.setEditor(Boolean.FALSE);
      mfg.setEditorFlags("d");
      userManager.remove(member.getId());
    }

    Notification notification = Notification.forType(notify);
    // When forType gives null, the stored notification setting is left as it is.
    if (notification != null) {
      if (notification != Notification.forType(mfg.getNotification())) changedMembership = true;
      mfg.setNotification(notification.type());
    }
    if (listed != null) {
      // Any value other than "true" unlists the member; for example, "yes" sets listed to false.
      if ("true".equals(listed) != mfg.getListed().booleanValue()) changedMembership = true;
      mfg.setListed("true".equals(listed));
    }

    boolean admin = false;
    Member self = req.getAuthenticatedMember();
    if (self != null) {
      // admin reflects the authenticated requester, not the edited member, and it is passed on to
      // the details update.
      UserDetails userdetails = userManager.get(db, self.getId());
      admin = MemberRule.isAdministrator(userdetails.flags());
    }

    if (config != null) {
      List<String> fields = MemberGroupDetailsRule.toFieldValues(req);
      MemberGroupDetails mgd = MemberGroupDetailsRule.updateDetails(db, member, fields, group, mfg, admin);
      mfg.setMemberGroupDetails(mgd);
      // A details update is always counted as a membership change, whatever the field values were.
      changedMembership = true;
    }

    // The commit comes before the notifications and the cache invalidation, so both see the saved
    // state.
    req.getTransaction().commit();

    // A member-level change also triggers a membership notification, but not the reverse.
    if (changedMember) ChangesManager.getInstance().modifyMember(db, member);
    if (changedMember || changedMembership) ChangesManager.getInstance().modifyMembership(db, mfg);

    // invalidate memberships cache
    new MembershipCache().remove(member.getId());

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("membership-modification");
    if (welcomeEmailFailed) out.field("welcome-email-failed", true);
    // The membership is written at MEMBER visibility, using the group's details config when there
    // is one.
    out.writeMembership(new Membership(mfg), config, MemberDetailsConfig.Visibility.MEMBER, db);
    out.endObject();
    out.flush();
  }

}
