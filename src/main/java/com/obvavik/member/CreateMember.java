package com.obvavik.member;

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
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.Date;

/**
 * Creates a new member.
 *
 * <p>If no password is specified, one is generated automatically.
 *
 * <p>This call requires database access.
 *
 * <p>Request parameters:
 * <pre>{@code
 *   firstname=[  OPTIONAL]
 *   surname=[  OPTIONAL]
 *   username=[OPTIONAL] <--- optional: email is used if username absent
 *   email=[  REQUIRED to send email]
 *   password=[OPTIONAL] <--- optional: by default auto-generated password
 *   welcome-email=[true]
 *   auto-activate=[false]
 *   personal-group=[false]
 * }</pre>
 */
@Output(types = {OutputType.JSON, OutputType.XML})
@Requires(database = true)
@PublicAPI
public final class CreateMember implements Generator, SingleCheck {

  /** Only user with manage account can create a new member */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageAccountCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    String firstName = req.getParameter(StandardParameters.firstname, "Member");
    String timestamp = Long.toString(new Date().getTime());
    String surname = req.getParameter(StandardParameters.surname, timestamp.substring(timestamp.length()-4));
    String email = req.getParameter(StandardParameters.email, "");
    String password = req.getParameter(StandardParameters.member_password);
    // Username defaults to empty here, unlike CreateAdministrator, so the equals check below never
    // sees null.
    String username = req.getParameter(StandardParameters.member_username, "");
    boolean sendNewMemberNotification = req.getParameter(StandardParameters.welcome_email, true);
    boolean createPersonalGroup = req.getParameter(StandardParameters.personal_group, false);
    boolean autoActivate = req.getParameter(StandardParameters.auto_activate, false);

    Database db = req.getDatabase();
    // --- first check parameters

    // check names
    if (!Members.checkNames(firstName, surname, res)) return;

    // check extra rules
    if (!Members.checkEmailUsername(email, username, null, false, req.getDatabase(), res)) return;

    // With no email, the username stays as given and the address becomes the placeholder "No
    // Email".
    if (email.isEmpty()) {
      email = "No Email";
    } else if(username.isEmpty()) {
      // Set the username to be the email
      username = email;
    }

    // check password
    if (password != null && !Members.checkPassword(password, false, res)) return;

    // If the username & password match, can't create
    if (username.equals(password)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_CREDENTIALS);
      return;
    }

    Member mem = DatabaseQuery.getMemberByUsername(db, username);
    // The email lookup is skipped for the placeholder so members without email do not clash with
    // each other.
    if (mem == null && !"No Email".equals(email)) {
      mem = DatabaseQuery.getMemberByEmail(db, email);
    }

    // check that this user does not already exist
    if (mem != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USER_EXISTS);
      return;
    }

    String maxMembers = GlobalSettings.getString("members", "unlimited");
    if (!"unlimited".equals(maxMembers)) {
      long nbMembers = DatabaseQuery.getNumberMembers(db);
      // The quota is full once the count equals the limit; a non-numeric setting other than
      // "unlimited" throws NumberFormatException.
      if (nbMembers >= Integer.parseInt(maxMembers)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MORE_MEMBERS);
        return;
      }
    }

    // If the password is not specified, generate one.
    String flags = "";
    if (password == null) {
      // Generated passwords get the "p" flag so they can be told apart from chosen ones.
      password = RuleUtils.generatePassword();
      flags += "p";
    }

    // With the autoActivate option, the member is active by default

    // create the member
    mem = Member.create(db);
    Date now = new Date();
    mem.setCreated(now);
    mem.setFirstName(firstName);
    mem.setSurname(surname);
    mem.setEmail(email);
    mem.setUsername(username);
    try {
      mem.setPassword(SecurityUtils.encodeAndSaltPassword(password));
    } catch (FoundationException e) {
      throw new GeneratorException(e);
    }
    // The "u" flag marks the member as unactivated; with auto-activate the creation time doubles
    // as the activation time.
    if (!autoActivate) { // flag the member as not yet activated
      flags += "u";
    } else {
      mem.setActivated(now);
    }
    mem.setSubmitPref(flags);
    mem = mem.insert(db);
    // Recorded only after insert so the change refers to the stored member with its id.
    ChangesManager.getInstance().createMember(db, mem);

    // create the personal group for this mem
    if (createPersonalGroup) {
      // The group of members
      Group members = GroupRule.getMemberProject(db);
      // Create the personal project the new member
      Group membersProject = GroupRule.createMemberPersonalProject(db, mem, members);
      // Create their personal group
      GroupRule.createMemberPersonalGroup(db, mem, membersProject, null);
    }

    // notification email
    boolean welcomeEmailFailed = false;
    // A failed welcome email does not undo the creation; it is logged and reported in the response
    // as welcome-email-failed.
    if (sendNewMemberNotification) {
      try {
        Member creator = req.getAuthenticatedMember();
        Emails.sendNewMember(db, mem, req.getGroup(), creator, Emails.getNotifyAsyncParameter(req));
      } catch (EmailException ex) {
        welcomeEmailFailed = true;
        req.getLogger(this).error("Failed to write new member email", ex);
      }
    }

    // Write out response
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("member-creation");
    if (welcomeEmailFailed) {
      out.field("welcome-email-failed", true);
    }
    out.writeMember(mem, true);
    out.endObject();
    out.flush();
  }
}
