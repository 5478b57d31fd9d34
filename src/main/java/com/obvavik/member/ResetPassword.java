package com.obvavik.member;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Generator;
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
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.security.IdentityConfig;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.util.Flags;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows users to reset their password by providing a valid username or email of a user.
 *
 */
@Requires(database=true)
@Output(types={OutputType.JSON, OutputType.XML})
@PublicAPI
public final class ResetPassword implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(ResetPassword.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only requests with admin=true require the manage-account check; everyone else can call this
    // without signing in.
    if (req.getParameter(StandardParameters.admin, false)) {
      return new ManageAccountCheck();
    }
    return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();

    String email = req.getParameter(StandardParameters.email, "");
    String username = req.getParameter(StandardParameters.member_username, "");
    String tokenString = req.getParameter(StandardParameters.token);  // mandatory when changing a password
    String password = req.getParameter(StandardParameters.member_password);
    boolean adminChangingAnotherMember = req.getParameter(StandardParameters.admin, false);

    if ((username.isEmpty()) && (email.isEmpty())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_OR_EMAIL_REQUIRED);
      return;
    }
    // If email specified, check that it's an actual email
    else if (!email.isEmpty()) {
      if (!Emails.isAddress(email)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_EMAIL);
        return;
      }
      IdentityConfig identityConfig = SecurityUtils.getIdentityConfig();
      if (!identityConfig.allowsPasswordForEmail(email)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.EXTERNAL_EMAIL_DOMAIN);
        return;
      }
    }
    // Query for the member
    final Collection<Member> members = DatabaseQuery.getMembersByUsernameEmailNameList(db, 1, 1, username, email, "", "");

    // Get the first and only one (if any)
    Member member = members.isEmpty() ? null : members.iterator().next();

    // No member found
    if (member == null) {
      logResetPassword(username, email);
      // An administrator changing another member's password is told that the account doesn't exist
      if (adminChangingAnotherMember)
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MATCHING_MEMBER);
      else
        // Otherwise it's another situation (so when a user tries to change their own password basically)
        badAccount(tokenString, res);
      return;
    }

    // API accounts
    if (SecurityUtils.checkApiAccount(member.getUsername())) {
      logResetPassword(member);
      if (adminChangingAnotherMember)
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.API_ACCOUNT);
      else
        badAccount(tokenString, res);
      return;
    }

    // If locked, do not allow to reset password if administrator is not changing another member's password
    if (!adminChangingAnotherMember && (AccountLockout.isResetPasswordLocked(member.getEmail())
                                     || AccountLockout.isResetPasswordLocked(member.getUsername()))) {
      logResetPassword(member);
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.RESET_PASSWORD_LOCKED);
      return;
    }

    // Member has no email?
    if ("No Email".equals(member.getEmail())) {
      logResetPassword(member);
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_HAS_NO_EMAIL);
      return;
    }

    // Initial request when neither a token nor a password was supplied
    if (tokenString == null && password == null) {
      logResetPassword(member);
      try {
        // Account never activated: set a temporary password and send the welcome email again
        if (!MemberRule.isMemberActivated(member)) {
          String newPwd = RuleUtils.generatePassword(12);
          // The 'p' flag is added together with the temporary password and removed again when a
          // real password is set below.
          member.setSubmitPref(Flags.add(member.getSubmitPref(), 'p'));
          member.setPassword(SecurityUtils.encodeAndSaltPassword(newPwd));
          Member from = adminChangingAnotherMember? req.getAuthenticatedMember() : null;
          // Send welcome email
          Emails.sendNewMember(db, member, req.getGroup(), from, Emails.getNotifyAsyncParameter(req));
        } else {
          // Email user
          HttpServletRequest hreq = req.getHttpServletRequest();
          Emails.ResetReason reason = adminChangingAnotherMember? Emails.ResetReason.ADMIN : Emails.ResetReason.MEMBER;
          Emails.sendResetPasswordEmail(db, req.getGroup(), member, reason, hreq == null ? null : hreq.getHeader("User-Agent"), Emails.getNotifyAsyncParameter(req));
        }
      } catch (EmailException ex) {
        LOGGER.error("Failed to send reset password confirmation email", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to send reset password confirmation email: " + ex.getMessage());
        return;
      } catch (FoundationException ex) {
        LOGGER.error("Failed to generate reset password key", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to generate reset password key: " + ex.getMessage());
        return;
      }
      printResponse(res, "request-successful");
      return;

    }

    // A token is required unless an administrator is changing another member's password
    PersistentToken token = null;
    // An administrator needs no token; everyone else must send a token for this member with the
    // RESET_PASSWORD purpose that has not expired.
    if (!adminChangingAnotherMember) {
      if (tokenString == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID, "Token must be specified");
        return;
      }
      // Get token
      token = OAuthQuery.getPersistentToken(db, tokenString, member);

      // Invalid token?
      if (token == null || !token.hasPurpose(PersistentToken.Purpose.RESET_PASSWORD) || token.hasExpired()) {
        // Only a token that is not found counts toward lockout; a wrong-purpose or expired token
        // is rejected without counting.
        if (token == null) {
          // token not found, so record a bad attempt for the member's username and email
          AccountLockout.badResetPassword(member.getUsername());
          AccountLockout.badResetPassword(member.getEmail());
        }
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID);
        return;
      }
    }

    // Check password complexity (or that it is specified for an administrator)
    if (!Members.checkPassword(password, MemberRule.isAdministrator(db, member), res)) {
      return;
    }

    // Set the new password (and resetting some other account information)
    try {
      member.setPassword(SecurityUtils.encodeAndSaltPassword(password));
      member.setLastPasswordChange(new Date());
      member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'p'));
    } catch (FoundationException ex) {
      LOGGER.error("Failed to encode new password", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to encode new password: " + ex.getMessage());
      return;
    }

    // Unlock user
    AccountLockout.unlockLogin(member.getUsername());
    AccountLockout.unlockLogin(member.getEmail());

    // Delete the token if it exists
    if (token != null)
      token.delete(db);

    // Email user
    try {
      Emails.sendPasswordChangeEmail(db, member, req.getGroup(), Emails.getNotifyAsyncParameter(req));
    } catch (EmailException ex) {
      // No retry needed, password was set
      LOGGER.error("Failed to send generate password changed email", ex);
      // The new password is already in place when this fails, so the error only reports that the
      // notification email was not sent.
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to send generate password changed email: " + ex.getMessage());
      return;
    }
    SecurityLog.info(SecurityLog.EventType.PASSWORD_CHANGE,
      "Password changed {}for {}", adminChangingAnotherMember ? "by admin " : "", MemberRule.hasEmail(member)? member.getEmail() : member.getUsername());

    printResponse(res, "password-changed");
    // The cached membership is cleared last, so the next request loads the updated member.
    MembershipCache cache = new MembershipCache();
    cache.remove(member.getId());
  }

  /**
   * Delays the response with a random pause before reporting a bad account.
   *
   * @param token the token that was supplied in the request (if any)
   * @param res the corresponding response to send a message to the user
   *
   * @throws IOException should any I/O error occur (while writing the result)
   */
  private void badAccount(@Nullable String token, GeneratorResponse res) throws IOException {
    try {
      // Delay response for at least 100-600ms
      Thread.sleep(100L + (long) (Math.random() * 500.0));
    } catch (InterruptedException ex) {
      // ignore
    }
    // cannot return success if a token was supplied (otherwise the failed login banner is not displayed)
    if (token != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID);
    } else {
      printResponse(res, "request-successful");
    }
  }

  /**
   * Prints the response.
   *
   * @param res    The generator response.
   * @param status The status to send back.
   *
   * @throws IOException should an I/O error occur.
   */
  private void printResponse(GeneratorResponse res, String status) throws IOException {
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("reset-password");
    out.field("status", status);
    out.endObject();
    out.flush();
  }

  /**
   * Log the reset password attempt.
   *
   * @param username The username attempted
   * @param email The email attempted
   */
  private static void logResetPassword(String username, @Nullable String email) {
    // The email is preferred when one was given; otherwise the username is logged.
    LOGGER.info("Reset password requested for {}", email == null || email.isEmpty() ? username : email);
  }

  /**
   * Log the reset password attempt.
   *
   * @param mem The member
   */
  private static void logResetPassword(Member mem) {
    final String user = "No Email".equals(mem.getEmail()) ? mem.getUsername() : mem.getEmail();
    LOGGER.info("Reset password requested for {}", user);
  }
}
