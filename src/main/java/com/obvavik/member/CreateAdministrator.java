package com.obvavik.member;

import com.obvavik.base.FoundationException;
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
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.IdentityConfig;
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
import com.obvavik.db.util.Flags;
import com.obvavik.group.Groups;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This generator creates a new administrator or add an existing member as an administrator.
 *
 * <p>If no member exists with the specified email or username then a new account is created.
 *
 * <p>In this case, the field <code>member-created</code> is also present with the value <code>true</code>.
 *
 * <p>This call requires database access.
 *
 * <p>Request parameters:
 * <pre>{@code
 *   email=[   OPTIONAL]      <--- optional: email is used if username absent
 *   username=[   OPTIONAL]
 *   password=[   OPTIONAL]   <--- optional: auto generate password
 *   firstname=[   OPTIONAL]
 *   surname=[   OPTIONAL]
 *   send-email=[   OPTIONAL] [true]
 *   auto-activate=[OPTIONAL] [false]
 * }</pre>
 */
@Output(types= {OutputType.JSON, OutputType.XML})
@Requires(database=true)
@PublicAPI
public final class CreateAdministrator implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    String email = req.getParameter(StandardParameters.email, "");
    String username = req.getParameter(StandardParameters.member_username);
    String password = req.getParameter(StandardParameters.member_password);
    String firstName = req.getParameter(StandardParameters.firstname, "Member");
    String timestamp = Long.toString(new Date().getTime());
    // Default surname is the last four digits of the current epoch milliseconds, e.g.
    // 1700000001234 gives "1234", so unnamed members still get a distinct-looking surname.
    String surname = req.getParameter(StandardParameters.surname, timestamp.substring(timestamp.length()-4));
    boolean sendNotification = req.getParameter(StandardParameters.send_email, true);
    boolean autoActivate = req.getParameter(StandardParameters.auto_activate, false);

    Database db = req.getDatabase();

    // --- the administrators group
    Group group = DatabaseQuery.getAdminGroup(db);

    // The group used for the notification emails
    Group emailGroup = Groups.getGroup(req);

    // Check if the member already exists
    Member mem = null;

    // Check if a member associated to that email or username already exists
    if (!email.isEmpty()) {
      mem = DatabaseQuery.getMemberByEmail(db, email);
      // An email match wins over the username, so a username that names a different account than
      // the email is rejected rather than silently ignored.
      if (mem != null && username != null && !username.equals(mem.getUsername())) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_EMAIL_DO_NOT_MATCH);
        return;
      }
    } else if (username != null) {
      mem = DatabaseQuery.getMemberByUsername(db, username);
    }

    boolean memberCreated = false;

    // Only a brand new account goes through the rule checks, the member quota and password
    // handling; an existing member is only added to the group.
    if (mem == null) {

      // check extra rules
      if (!Members.checkEmailUsername(email, username, null, true, req.getDatabase(), res)) return;

      // The "members" setting is either "unlimited" or a number; any other text makes
      // Integer.parseInt throw NumberFormatException.
      String maxMembers = GlobalSettings.getString("members", "unlimited");
      if (!"unlimited".equals(maxMembers)) {
        long nbMembers = DatabaseQuery.getNumberMembers(db);
        // The quota is reached when the count equals the limit, so a limit of 50 allows at most 50
        // members.
        if (nbMembers >= Integer.parseInt(maxMembers)) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MORE_MEMBERS);
          return;
        }
      }

      // Create the new member; if the password is not specified, generate one.
      mem = Member.create(db);
      mem.setCreated(new Date());
      mem.setFirstName(firstName);
      mem.setSurname(surname);
      // With no email the address is stored as the text "No Email" and the username falls back to
      // the empty email only when a username is also absent.
      mem.setEmail(Strings.isEmpty(email)?"No Email":email);
      mem.setUsername(Strings.isEmpty(username)? email : username);

      String memflags = "";
      if (password != null) {
        if (!Members.checkPassword(password, true, res)) return;
      } else {
        // A generated password is marked with the "p" flag so it can be recognised as one the
        // member never chose.
        password = RuleUtils.generatePassword(12);
        memflags += "p";
      }

      // If the username & password matches, can't create
      if (mem.getUsername().equals(password)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_CREDENTIALS);
        return;
      }

      try {
        mem.setPassword(SecurityUtils.encodeAndSaltPassword(password));
      } catch (FoundationException e) {
        throw new GeneratorException(e);
      }
      if (!autoActivate) {
        // The "u" flag marks the account as not yet activated; with auto-activate the activation
        // date is set instead.
        memflags += "u";
      } else {
        mem.setActivated(new Date());
      }
      mem.setSubmitPref(memflags);
      mem = mem.insert(db);

      memberCreated = true;
    }

    // The MFG association between member and group
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), mem.getId());
    // A deleted association is reused and revived rather than duplicated; a live one means the
    // member is already an administrator.
    if (mfg != null) {
      if (!MemberForGroupRule.isDeletedMember(mfg)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_ALREADY_IN_GROUP, "Member is already an administrator.");
        return;
      }
    } else {
      mfg = MemberForGroup.create(db);
    }

    // Make the member an editor of the administrators group
    mfg.setListed(Boolean.TRUE);
    mfg.setNotification("None");
    mfg.setMember(mem);
    mfg.setEditor(Boolean.TRUE);
    group.addMembersForGroup(mfg);
    // insert new mfg
    mfg.insert(db);

    // Only notify if the identity config allows a password for that email
    IdentityConfig identityConfig = SecurityUtils.getIdentityConfig();
    // Accounts whose email cannot use a password get no notification, which also avoids the
    // no-email error below.
    if (!identityConfig.allowsPasswordForEmail(mem.getEmail())) {
      sendNotification = false;
    }

    // Check if member has email if send notification is set to true
    if (sendNotification && !MemberRule.hasEmail(mem)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_HAS_NO_EMAIL, "If send-email is true, member must have an email address.");
      return;
    }

    try {
      // The password is always replaced by a fresh random one, so any password supplied or
      // generated earlier no longer works and the member must go through activation or the reset
      // email.
      String newPwd = RuleUtils.generatePassword(12);
      if (!MemberRule.isMemberActivated(mem)) {
        // An inactive member gets the "p" flag added and a new-member email; an active one gets a
        // forced password reset email.
        mem.setSubmitPref(Flags.add(mem.getSubmitPref(), 'p'));
        if (sendNotification) {
          // send new user notification
          Emails.sendNewMember(db, mem, emailGroup, req.getAuthenticatedMember(), Emails.getNotifyAsyncParameter(req));
        }
      } else {
        if (sendNotification) {
          String useragent = req.getHeader("User-Agent");
          // else send reset password
          Emails.sendResetPasswordEmail(db, emailGroup, mem, Emails.ResetReason.FORCED, useragent, Emails.getNotifyAsyncParameter(req));
        }
      }
      // Runs after the email is sent, so a failed email leaves the stored password unchanged.
      mem.setPassword(SecurityUtils.encodeAndSaltPassword(newPwd));
    } catch (EmailException e) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to send reset password/activate email to the member: " + e.getMessage());
      return;
    } catch (FoundationException ex) {
      LOGGER.error("Failed to encode new password", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to encode new password: " + ex.getMessage());
      return;
    }

    // Write response
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("administrator-creation");
    if (memberCreated) {
      out.field("member-created", true);
    }
    out.writeMember(mem, true);
    out.endObject();
    out.flush();

    // clear id from cache
    new UserDetailsManager().remove(mem.getId());

    // Log the creation
    if (memberCreated) {
      SecurityLog.info(SecurityLog.EventType.OTHER, "Created new administrator member: "+mem.getUsername()+ " ("+mem.getId()+")");
    } else {
      SecurityLog.info(SecurityLog.EventType.OTHER, "Added member to administrators: "+mem.getUsername()+ " ("+mem.getId()+")");
    }
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(CreateAdministrator.class);

}
