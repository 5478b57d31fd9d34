/*
 * Updates one member's details from the request parameters. getPermissionCheck picks the check
 * from which parameters are present. process then loads the member, validates an optional
 * activation token and checks every supplied field. Only after that does it apply the fields that
 * were actually sent, so absent parameters leave values unchanged. Vacation, disabled,
 * email-attachment and activation changes are made through the member's submit preference flags. A
 * password or email change may send a notification or confirmation email. Everything is committed
 * in the request's transaction, cached data for the member is dropped, and the updated member is
 * written as JSON or XML.
 */
package com.obvavik.member;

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
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.util.Flags;

import java.io.IOException;
import java.util.Date;

/**
 * A Web services to edit a member.
 *
 */

@Output(types = { OutputType.JSON, OutputType.XML })
@Requires(database = true)
@PublicAPI
public final  class EditMember implements Generator, SingleCheck {

  // The check depends on which parameters are sent. ManageAccountCheck applies when a new password
  // comes with neither the current password nor a token, or when disabled is present,
  // force_email_change is true or password_email is false. Because password_email defaults to
  // true, only an explicit false escalates. Example: member_password plus current_password, with
  // nothing else, falls through to ViewMemberCheck.
  @Override
  @ContentPermission(ViewMemberCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    String token = req.getParameter(StandardParameters.token);
    String password = req.getParameter(StandardParameters.member_password);
    String currentpwd = req.getParameter(StandardParameters.current_password);
    if ((password != null && currentpwd == null && token == null) ||
        req.getParameter(StandardParameters.disabled) != null ||
        req.getParameter(StandardParameters.force_email_change, false) ||
        !req.getParameter(StandardParameters.password_email, true)) {
      return new ManageAccountCheck();
    }
    Member mem = Members.getMember(req);
    // A token with a found member skips the check here; process rejects the request before any
    // change unless the token is for this member, unexpired and for activation.
    if (token != null && mem != null)
      return new NoCheck();
    return new ViewMemberCheck(mem);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException,
      IOException {
    Database db = req.getDatabase();

    Member member;
    // A database failure while loading becomes a server error response instead of propagating.
    try {
      member = Members.getMember(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load member from DB");
      return;
    }
    if (member == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }
    String tokenString = req.getParameter(StandardParameters.token);
    PersistentToken token = null;
    if (tokenString != null) {
      // The token is looked up against this member. A failure is logged as a security event and
      // rejected before any field is validated or touched.
      token = OAuthQuery.getPersistentToken(db, tokenString, member);
      if (token == null || !token.hasPurpose(PersistentToken.Purpose.ACTIVATE_MEMBER) || token.hasExpired()) {
        SecurityLog.warn(SecurityLog.EventType.ACCOUNT_CHANGE, "Invalid token used to update details of member {} ({})",
            member.getUsername(), member.getId());
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID);
        return;
      }
    }

    // Null string parameters mean "leave unchanged". Only the two booleans have defaults.
    String firstname = req.getParameter(StandardParameters.firstname);
    String surname = req.getParameter(StandardParameters.surname);
    String email = req.getParameter(StandardParameters.email);
    String username = req.getParameter(StandardParameters.member_username);
    String password = req.getParameter(StandardParameters.member_password);
    String currentpwd = req.getParameter(StandardParameters.current_password);
    String onvacation = req.getParameter(StandardParameters.on_vacation);
    String disabled = req.getParameter(StandardParameters.disabled);
    String emailattach = req.getParameter(StandardParameters.email_attachments);
    boolean pwdemail = req.getParameter(StandardParameters.password_email, true);
    boolean forceEmail = req.getParameter(StandardParameters.force_email_change, false);
    // The admin flag describes the target member, not the caller, and is passed into the
    // email/username and password checks below.
    boolean admin = MemberRule.isAdministrator(db, member);

    // Each check writes its own error to res and returns false, so returning here leaves the
    // member unmodified.
    if (!Members.checkNames(firstname, surname, res)) return;
    if (!Members.checkEmailUsername(email, username, member, admin, db, res)) return;
    if (!Members.checkPassword(password, admin, res)) return;
    try {
      // The current password is verified only when both passwords are sent. A new password alone
      // passes here, which getPermissionCheck covers by demanding ManageAccountCheck unless a
      // token is present.
      if (password != null && currentpwd != null && !SecurityUtils.checkPassword(currentpwd, member.getPassword())) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INCORRECT_PASSWORD);
        return;
      }
    } catch (FoundationException e) {
      throw new GeneratorException(e);
    }
    // Callers cannot disable their own account, though they can still re-enable it.
    if ("true".equals(disabled) && member.equals(req.getAuthenticatedMember())) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Can't disable yourself");
      return;
    }

    // An empty name is rejected, whereas a missing one is simply skipped.
    if ((firstname != null && firstname.isEmpty()) || (surname != null && surname.isEmpty())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.FIRSTNAME_SURNAME_REQUIRED);
      return;
    }

    // Holds the address a confirmation email went to, so the response can report it.
    String emailChangeConfirmEmailSentTo = null;
    if (firstname != null)
      member.setFirstName(firstname);
    if (surname != null)
      member.setSurname(surname);
    if (email != null) {
      // An empty email becomes the "No Email" placeholder. The comparison ignores case, so a
      // change of case alone does nothing.
      if (email.isEmpty())
        email = "No Email";
      if (!email.equalsIgnoreCase(member.getEmail())) {
        // A forced change stores the address at once. Otherwise only a confirmation email is sent
        // and the stored email stays as it was, so clearing an email requires force_email_change.
        if (forceEmail) {
          String previousEmail = member.getEmail();
          member.setEmail(email);
          SecurityLog.info(SecurityLog.EventType.EMAIL_CHANGE, "Email address changed by admin from {} to {}",
              previousEmail, member.getEmail());
        } else {
          if ("No Email".equals(email)) {
            res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_EMAIL);
            return;
          }
          try {
            Emails.sendChangeEmail(db, req.getGroup(), member, email, Emails.getNotifyAsyncParameter(req));
            emailChangeConfirmEmailSentTo = email;
          } catch (EmailException ex) {
            res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_SEND_EMAIL_CONFIRM);
            return;
          }
        }
      }
    }
    if (username != null) {
      // An empty username falls back to the current email, including one just forced above.
      // Example: username="" with a forced email "a@x" gives username "a@x".
      String newUsername = username.length() > 0 ? username : member.getEmail();
      member.setUsername(newUsername);
    }
    if (password != null) {
      // When the 'p' flag is set, no password-change email is sent, and the flag is cleared below.
      if (member.hasSubmitPref('p'))
        pwdemail = false;
      try {
        member.setPassword(SecurityUtils.encodeAndSaltPassword(password));
        member.setLastPasswordChange(new Date());
        member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'p')); // just in case it was set
      } catch (FoundationException e) {
        throw new GeneratorException(e);
      }
      // If the notification email fails, the method returns before the commit further down.
      if (pwdemail) {
        try {
          Emails.sendPasswordChangeEmail(db, member, req.getGroup(), Emails.getNotifyAsyncParameter(req));
        } catch (EmailException ex) {
          res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_SEND_PASSWORD_CONFIRM);
          return;
        }
      }
      // The log says "by admin" whenever no current password was given, which includes token-based
      // changes.
      SecurityLog.info(SecurityLog.EventType.PASSWORD_CHANGE, "Password changed {}for {}",
          currentpwd == null ? "by admin " : "",
              MemberRule.hasEmail(member) ? member.getEmail() : member.getUsername());
    }
    if (onvacation != null) {
      // Only "true" adds 'v'. Any other value removes it and resets the bounce count to zero.
      if ("true".equals(onvacation)) {
        member.setSubmitPref(Flags.add(member.getSubmitPref(), 'v'));
        SecurityLog.info(SecurityLog.EventType.ACCOUNT_CHANGE, "Member {} ({}) was set on vacation", member.getUsername(),
            member.getId());
      } else {
        member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'v'));
        member.setBounceReceived(0);
        SecurityLog.info(SecurityLog.EventType.ACCOUNT_CHANGE, "Member {} ({}) was taken off vacation", member.getUsername(),
            member.getId());
      }
    }
    if (disabled != null) {
      // Disabling also drops the member's cached user details and revokes the member's access
      // tokens. Any value other than "true" re-enables the account.
      if ("true".equals(disabled)) {
        member.setSubmitPref(Flags.add(member.getSubmitPref(), 'd'));
        new UserDetailsManager().remove(member.getId());
        AccessTokenManager.singleton().revokeForMember(member.getId());
        SecurityLog.warn(SecurityLog.EventType.ACCOUNT_CHANGE, "Member {} ({}) was disabled", member.getUsername(),
            member.getId());
      } else {
        member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'd'));
        SecurityLog.warn(SecurityLog.EventType.ACCOUNT_CHANGE, "Member {} ({}) was enabled", member.getUsername(),
            member.getId());
      }
    }
    if (emailattach != null) {
      if ("true".equals(emailattach)) {
        member.setSubmitPref(Flags.add(member.getSubmitPref(), 't'));
      } else {
        member.setSubmitPref(Flags.remove(member.getSubmitPref(), 't'));
      }
    }
    // A valid activation token clears 'u', stamps the activation date, logs the request in as this
    // member and deletes the token so it cannot be used again.
    if (token != null) {
      member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'u'));
      member.setActivated(new Date());
      SecurityUtils.login(db, member.getUsername(), req.getHttpServletRequest());
      token.delete(db);
      SecurityLog.info(SecurityLog.EventType.ACCOUNT_CHANGE, "Member {} ({}) was activated", member.getUsername(),
          member.getId());
    }
    // The commit happens before the change notification and cache removals, so those follow the
    // committed state.
    req.getTransaction().commit();
    ChangesManager.getInstance().modifyMember(db, member);
    new MembershipCache().remove(member.getId());
    // The profile picture cache is cleared only when a name was sent.
    if (firstname != null || surname != null) {
      ProfilePictureServlet.clearCache(member.getId());
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("member-modification");
    // This field appears only when a confirmation was sent. The member written after it still
    // carries the old address.
    if (emailChangeConfirmEmailSentTo != null) {
      out.field("email-change-confirm-sent-to", email);
    }
    out.writeMember(member, true);

    out.endObject();
    out.flush();
  }
}
