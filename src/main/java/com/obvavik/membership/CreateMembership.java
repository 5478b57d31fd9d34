/*
 * Creates a new member account and adds it to the request's group within the request transaction.
 * process reads parameters with defaults and checks names, credentials, the group type, uniqueness
 * and the site member limit. It then inserts the Member, optionally a personal group, and a
 * MemberForGroup carrying role, notification, moderator and invitation flags. The commit comes
 * after the welcome email attempt; only after it are change notifications raised and the
 * membership printed. Permission depends on the group: an admin group needs AdminSystemCheck, any
 * other group ManageAccountCheck.
 */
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
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Notification;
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
 * Creates and adds a new member to a group.
 *
 */
@Requires(database=true, group=true)
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class CreateMembership implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    if (group != null && GroupRule.isAdminGroup(group.getName()))
      return new AdminSystemCheck();
    return new ManageAccountCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    // Get defaults
    String firstName = req.getParameter(StandardParameters.firstname, "Member");
    // The default surname is the last four digits of the current epoch milliseconds, e.g.
    // 1700000001234 gives "1234".
    String timestamp = Long.toString(new Date().getTime());
    String surname = req.getParameter(StandardParameters.surname, timestamp.substring(timestamp.length()-4));
    String email = req.getParameter(StandardParameters.email, "");
    String password = req.getParameter(StandardParameters.member_password);
    String username = req.getParameter(StandardParameters.member_username, "");
    String notification = req.getParameter(StandardParameters.notification);
    String role = req.getParameter(StandardParameters.role);
    boolean listed = req.getParameter(StandardParameters.listed, false);
    boolean sendNewMemberNotification = req.getParameter(StandardParameters.welcome_email, true);
    boolean createPersonalGroup = req.getParameter(StandardParameters.personal_group, false);
    boolean autoActivate = req.getParameter(StandardParameters.auto_activate, false);

    // Get group
    Group group = req.getGroup();
    Database db = req.getDatabase();
    assert group != null;
    boolean admin = GroupRule.isAdminGroup(group.getName());

    // Check firstname and surname
    if (!Members.checkNames(firstName, surname, res)) return;

    // Username or email
    if (!Members.checkEmailUsername(email, username, null, admin, req.getDatabase(), res)) return;
    // Once checkEmailUsername passes, an empty username falls back to the email, so the login
    // becomes the email address.
    if (username.isEmpty()) username = email;

    // Password
    if (password != null && !Members.checkPassword(password, admin, res)) return;
    // A null password never matches, because equals(null) is false; the generated one is not
    // compared.
    if (username.equals(password)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_CREDENTIALS);
      return;
    }

    // Check group
    if (GroupRule.isPersonalGroup(group.getName())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_IN_PERSONAL_GROUP);
      return;
    }

    // Check the user doesn't already exist!
    Member mem = DatabaseQuery.getMemberByUsername(db, username);
    if (mem == null && !email.isEmpty()) {
      mem = DatabaseQuery.getMemberByEmail(db, email);
    }

    if (mem != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USER_EXISTS);
      return;
    }

    // Configure form details
    MemberDetailsConfig config = null;
    // Without a details form, config stays null: the details step below is skipped and
    // writeMembership receives null.
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_CONFIGURE_MEMBER_DETAILS);
        return;
      }
    }

    // Check limit on number of members
    String maxMembers = GlobalSettings.getString("members", "unlimited");
    // The "members" setting is either "unlimited" or a count; with 100 and 100 existing members,
    // creation is refused. A non-numeric value makes parseInt throw NumberFormatException.
    if (!"unlimited".equals(maxMembers)) {
      long nbMembers = DatabaseQuery.getNumberMembers(db);
      if (nbMembers >= Integer.parseInt(maxMembers)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MORE_MEMBERS);
        return;
      }
    }

    // Is password generated?
    String memflags = "";
    // For a generated password, the group named "admin" uses generatePassword(12) and others the
    // no-argument form, and "p" is appended to the submit-preference flags.
    if (password == null) {
      if ("admin".equals(group.getName())) {
        password = RuleUtils.generatePassword(12);
      } else {
        password = RuleUtils.generatePassword();
      }
      memflags += "p";
    }

    // Check role
    Role psrole = Role.forAttribute(role);
    if (psrole == null)
      psrole = Role.forTitle(role);

    // With no role parameter, the default is CONTRIBUTOR if the group has flag 't', else REVIEWER.
    // A role matching neither attribute nor title is rejected.
    if (role == null) {
      if (group.hasFlag('t')) {
        psrole = Role.CONTRIBUTOR;
      } else {
        psrole = Role.REVIEWER;
      }
    } else if (psrole == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.ILLEGAL_ROLE);
      return;
    }

    // Create the member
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
    // Without auto_activate, "u" is appended and no activation date is set, e.g. a generated
    // password then gives "pu". With it, activation is stamped with the creation time.
    if (!autoActivate) {
      memflags += "u";
    } else {
      mem.setActivated(now);
    }
    mem.setSubmitPref(memflags);
    // The member returned by insert is kept, so the membership below references the stored record.
    mem = mem.insert(db);

    // Create personal group
    if (createPersonalGroup) {
      Group members     = GroupRule.getMemberProject(db);
      // The personal group is built on a personal project created under the member project.
      GroupRule.createMemberPersonalGroup(db, mem, GroupRule.createMemberPersonalProject(db, mem, members), null);
    }

    // Now add as a member
    Notification notify = Notification.forType(notification);
    // A missing or unknown notification type falls back to one derived from the group's flags.
    if (notify == null) {
      String flags = group.getFlags();
      notify = Notification.forFlags(flags);
    }

    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setNotification(notify.type());
    mfg.setListed(listed);
    mfg.setMember(mem);

    // Editor flags
    String editorFlags = psrole.getFlags();
    if (editorFlags != null)
      mfg.setEditorFlags(editorFlags);
    mfg.setEditor(psrole.isEditor());

    // Assign as moderator (when appropriate)
    if (psrole == Role.MODERATOR || psrole == Role.MODERATOR_AND_APPROVER) {
      MemberForGroup moderator = Memberships.findModerator(group, db);
      if (moderator != null && !moderator.getId().equals(mfg.getId()))
        Memberships.removeAsModerator(moderator, db);
      if (mfg.getModerator() == null)
        Memberships.setAsModerator(mfg, db);
    }

    group.addMembersForGroup(mfg);

    // Store member details
    if (config != null) {
      // Member details are stored only when the group has a details form, using the field values
      // from the request.
      List<String> fields = MemberGroupDetailsRule.toFieldValues(req);
      MemberGroupDetails mgd = MemberGroupDetailsRule.updateDetails(db, mem, fields, group, mfg, true);
      mfg.setMemberGroupDetails(mgd);
    }

    // Set accept invitation
    boolean acceptInvitationRequired = GroupRule.acceptInvitationRequired(db, group);
    // The group's default can be overridden by an explicit "invitation" parameter; when acceptance
    // is required, 'd' and 'n' are added to the editor flags.
    if (req.getParameter(StandardParameters.invitation) != null)
      acceptInvitationRequired = req.getParameter(StandardParameters.invitation, acceptInvitationRequired);
    if (acceptInvitationRequired)
      mfg.setEditorFlags(Flags.add(Flags.add(mfg.getEditorFlags(), 'd'), 'n'));

    // Inserted only after every flag and detail is set, including the invitation flags just added.
    mfg.insert(db);

    // Now send notification
    boolean welcomeEmailFailed = false;
    // A mail failure does not abort creation: it is logged and reported as "welcome-email-failed"
    // in the output.
    if (sendNewMemberNotification) {
      try {
        Member creator = req.getAuthenticatedMember();
        Emails.sendNewMembershipMember(db, mfg, creator, Emails.getNotifyAsyncParameter(req));
      } catch (EmailException ex) {
        welcomeEmailFailed = true;
        req.getLogger(this).error("Failed to send new member email", ex);
      }
    }

    // Commit transaction
    req.getTransaction().commit();

    // Notify changes manager
    ChangesManager.getInstance().createMember(db, mem);
    // Changes are reported only after the commit, so they never describe uncommitted data.
    ChangesManager.getInstance().createMembership(db, mfg);

    // return a pretty membership
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("membership-creation");
    if (welcomeEmailFailed) out.field("welcome-email-failed", true);
    out.writeMembership(new Membership(mfg), config, MemberDetailsConfig.Visibility.MANAGER, db);
    out.endObject();
    out.flush();
  }

}
