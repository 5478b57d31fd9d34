package com.obvavik.member;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Role;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The rules of member details (names, email, username, password), the member a request is about,
 * and the import of members from CSV data.
 */
public final class Members {

  private static final Logger LOGGER = LoggerFactory.getLogger(Members.class);

  /**
   * A username: letters, numbers, '.', '_' and '-', not only numbers (which would read as a member
   * ID).
   */
  public static final Pattern USERNAME = Pattern.compile("(?!\\d+$)[\\p{L}\\p{N}._-]+");

  /** An email address (checked loosely: one '@', no space, a dot in the domain). */
  private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");

  /** The email of members who have none. */
  private static final String NO_EMAIL = "No Email";

  /** The columns of imported CSV data, in the order assumed when it has no header. */
  private static final List<String> COLUMNS = List.of("firstname", "surname", "email", "username", "password");

  private Members() {
  }

  /**
   * The member that a request is about: the one that the "member" parameter names by ID, email or
   * username, else the one named in its path.
   *
   * @param req the request
   *
   * @return the member, null if none is named or found
   *
   * @throws DatabaseException if the member cannot be loaded
   */
  public static @Nullable Member getMember(GeneratorRequest req) throws DatabaseException {
    String value = req.getNonEmptyParameter(StandardParameters.member);
    if (value == null) return req.getMember();
    value = value.trim();
    // Usernames cannot be all digits, so an all-digit value is always an ID.
    if (value.matches("\\d+")) {
      try {
        return DatabaseQuery.getMemberById(req.getDatabase(), Long.valueOf(value));
      } catch (NumberFormatException ex) {
        // The digits are too many for a long, for example 20 of them.
        return null;
      }
    }
    // An '@' after the first character makes the value an email; otherwise it is a username.
    return value.indexOf('@') > 0 ? DatabaseQuery.getMemberByEmail(req.getDatabase(), value)
        : DatabaseQuery.getMemberByUsername(req.getDatabase(), value);
  }

  /**
   * Checks the first name and surname; a null value is not being changed and passes.
   *
   * @param firstname the first name, may be null
   * @param surname   the surname, may be null
   * @param res       receives the error
   *
   * @return true if they are acceptable, false if an error was set
   */
  public static boolean checkNames(@Nullable String firstname, @Nullable String surname, GeneratorResponse res) {
    return report(namesError(firstname, surname), res);
  }

  /**
   * Checks the email and username of a new member, or those changed for a member: at least one is
   * given; the email is an email address, of a domain of the organization unless for an
   * administrator; the username is a {@link #USERNAME} or the email itself; neither is used by
   * another member. A null value is not being changed and passes.
   *
   * @param email    the email, may be null or empty
   * @param username the username, may be null or empty
   * @param member   the member changed, null for a new member
   * @param admin    whether the member is an administrator
   * @param db       the database
   * @param res      receives the error
   *
   * @return true if they are acceptable, false if an error was set
   *
   * @throws DatabaseException if the members using them cannot be looked up
   */
  public static boolean checkEmailUsername(@Nullable String email, @Nullable String username, @Nullable Member member,
      boolean admin, Database db, GeneratorResponse res) throws DatabaseException {
    return report(emailUsernameError(email, username, member, admin, db), res);
  }

  /**
   * Checks that a password is as strong as the password settings require (more for an
   * administrator); a null password is not being changed and passes.
   *
   * @param password the password, may be null
   * @param admin    whether it is the password of an administrator
   * @param res      receives the error
   *
   * @return true if it is acceptable, false if an error was set
   */
  public static boolean checkPassword(@Nullable String password, boolean admin, GeneratorResponse res) {
    return report(passwordError(password, admin), res);
  }

  /**
   * Imports members from CSV data with the columns "firstname", "surname", "email", "username" and
   * "password" (a first row naming them, in any order and case, is a header; without a header the
   * columns are in that order). A member whose username or email is found is existing, others are
   * created (not activated, with a generated password when none is given). Each member is added to
   * the group when one is given. Each line is committed on its own.
   *
   * @param db             the database
   * @param tr             the transaction, committed after each member
   * @param data           the CSV data
   * @param createPersonal whether created members get a personal group
   * @param group          the group to add the members to, null for none
   * @param role           their role in the group (default from the group's flags)
   * @param notify         their notification in the group (default from the group's flags)
   * @param listed         whether they are listed in the group
   * @param created        receives the members created
   * @param existing       receives the members that existed already
   * @param failed         receives the lines that could not be imported, with the reason
   *
   * @throws DatabaseException if the database cannot be read or written
   * @throws IOException       if the data cannot be read
   */
  public static void importMembers(Database db, Transaction tr, String data, boolean createPersonal, @Nullable Group group,
      @Nullable Role role, @Nullable Notification notify, boolean listed, List<MemberDetails> created,
      List<MemberDetails> existing, List<MemberDetails> failed) throws DatabaseException, IOException {
    List<CSVRecord> records;
    // Empty lines are skipped and cells trimmed; record numbers count records, not lines, starting
    // from 1 with the header included.
    try (CSVParser parser = CSVFormat.DEFAULT.builder().setIgnoreEmptyLines(true).setTrim(true).get()
        .parse(new StringReader(data))) {
      records = parser.getRecords();
    } catch (IllegalStateException | java.io.UncheckedIOException ex) {
      // Malformed CSV surfaces as an unchecked exception, turned into the declared IOException.
      throw new IOException("Invalid CSV data: " + ex.getMessage(), ex);
    }
    if (records.isEmpty()) return;
    List<String> columns = COLUMNS;
    int start = 0;
    List<String> header = new ArrayList<>();
    // "First Name", "first_name" and "FIRST-NAME" all become "firstname".
    for (String h : records.getFirst()) header.add(h.toLowerCase(Locale.ROOT).replaceAll("[\\s_-]", ""));
    // The first row is a header if any cell names a known column; otherwise it is imported as
    // data.
    if (header.stream().anyMatch(COLUMNS::contains)) {
      columns = header;
      start = 1;
    }
    // Members of an administrators' group get the stricter password rules and no email domain
    // limit.
    boolean admin = group != null && GroupRule.isAdminGroup(group.getName());
    for (int i = start; i < records.size(); i++) {
      CSVRecord row = records.get(i);
      MemberDetails md = new MemberDetails((int) row.getRecordNumber(), value(row, columns, "firstname"),
          value(row, columns, "surname"), value(row, columns, "email"), value(row, columns, "username"));
      String password = value(row, columns, "password");
      importMember(db, md, password, createPersonal, group, role, notify, listed, admin, created, existing, failed);
      // Committed per row, so a failure on a later row leaves earlier rows imported.
      tr.commitAndStart();
    }
  }

  private static void importMember(Database db, MemberDetails md, @Nullable String password, boolean createPersonal,
      @Nullable Group group, @Nullable Role role, @Nullable Notification notify, boolean listed, boolean admin,
      List<MemberDetails> created, List<MemberDetails> existing, List<MemberDetails> failed) throws DatabaseException {
    // existing member?
    Member mem = md.username.isEmpty() ? null : DatabaseQuery.getMemberByUsername(db, md.username);
    // The username is looked up first, then the email.
    if (mem == null && !md.email.isEmpty()) mem = DatabaseQuery.getMemberByEmail(db, md.email);
    if (mem != null) {
      md.member = mem;
      // An existing member is neither checked nor changed, only added to the group.
      if (group != null) addToGroup(db, mem, group, role, notify, listed);
      existing.add(md);
      return;
    }
    // check the details
    RuleError error = namesError(md.firstname, md.surname);
    // Unlike checkNames, an import needs both names to be non-empty.
    if (error == null && (md.firstname.isEmpty() || md.surname.isEmpty())) {
      error = new RuleError(MemberErrorID.FIRSTNAME_SURNAME_REQUIRED, null);
    }
    if (error == null) error = emailUsernameError(md.email, md.username, null, admin, db);
    if (error == null && password != null && !password.isEmpty()) error = passwordError(password, admin);
    // The password may not equal the username, or the email when there is no username; an empty
    // password is never refused here.
    if (error == null && (md.username.isEmpty() ? md.email : md.username).equals(password)) {
      error = new RuleError(MemberErrorID.INVALID_CREDENTIALS, "The password cannot be the username");
    }
    // Checked for each row against the current count, which includes the members already created
    // by earlier rows.
    if (error == null) error = quotaError(db);
    if (error != null) {
      md.message = error.message();
      failed.add(md);
      return;
    }
    // create
    String flags = "u";
    String pwd = password;
    if (pwd == null || pwd.isEmpty()) {
      pwd = admin ? RuleUtils.generatePassword(12) : RuleUtils.generatePassword();
      // "p" is added only when the password was generated.
      flags += "p";
    }
    mem = Member.create(db);
    mem.setCreated(new Date());
    mem.setFirstName(md.firstname);
    mem.setSurname(md.surname);
    mem.setEmail(md.email.isEmpty() ? NO_EMAIL : md.email);
    // emailUsernameError has made sure that at least one of them is non-empty.
    mem.setUsername(md.username.isEmpty() ? md.email : md.username);
    try {
      mem.setPassword(SecurityUtils.encodeAndSaltPassword(pwd));
    } catch (FoundationException ex) {
      md.message = ex.getMessage();
      failed.add(md);
      return;
    }
    mem.setSubmitPref(flags);
    // Later calls use the member returned by insert.
    mem = mem.insert(db);
    ChangesManager.getInstance().createMember(db, mem);
    if (createPersonal) {
      Group project = GroupRule.createMemberPersonalProject(db, mem, GroupRule.getMemberProject(db));
      GroupRule.createMemberPersonalGroup(db, mem, project, null);
    }
    if (group != null) addToGroup(db, mem, group, role, notify, listed);
    md.member = mem;
    created.add(md);
  }

  /** Makes the member a member of the group, unless already one. */
  private static void addToGroup(Database db, Member mem, Group group, @Nullable Role role, @Nullable Notification notify,
      boolean listed) throws DatabaseException {
    // Adding a member already in the group does nothing, so importing the same member twice is
    // harmless.
    if (DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), mem.getId()) != null) return;
    // With no role given, a group flagged 't' gives contributors, other groups reviewers.
    Role r = role != null ? role : group.hasFlag('t') ? Role.CONTRIBUTOR : Role.REVIEWER;
    Notification n = notify != null ? notify : Notification.forFlags(group.getFlags());
    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setNotification(n.type());
    mfg.setListed(listed);
    mfg.setMember(mem);
    if (r.getFlags() != null) mfg.setEditorFlags(r.getFlags());
    mfg.setEditor(r.isEditor());
    group.addMembersForGroup(mfg);
    mfg = mfg.insert(db);
    ChangesManager.getInstance().createMembership(db, mfg);
  }

  private static String value(CSVRecord row, List<String> columns, String name) {
    int index = columns.indexOf(name);
    // A missing column or a short row gives "", so the details are never null.
    return index >= 0 && index < row.size() ? row.get(index).trim() : "";
  }

  // Rules
  // ----------------------------------------------------------------------------------------------

  /** A refused value: the error and, if any, a message more precise than the error's. */
  private record RuleError(MemberErrorID id, @Nullable String detail) {
    String message() {
      return this.detail != null ? this.detail : this.id.message();
    }
  }

  private static boolean report(@Nullable RuleError error, GeneratorResponse res) {
    if (error == null) return true;
    // The detail is only passed when set, so the error's own message is used otherwise.
    if (error.detail() != null) res.setError(GeneratorStatus.BAD_REQUEST, error.id(), error.detail());
    else res.setError(GeneratorStatus.BAD_REQUEST, error.id());
    return false;
  }

  private static @Nullable RuleError namesError(@Nullable String firstname, @Nullable String surname) {
    // The && bind before ||: null passes, while "" or "  " for either name fails.
    if (firstname != null && firstname.isBlank() || surname != null && surname.isBlank()) {
      return new RuleError(MemberErrorID.FIRSTNAME_SURNAME_REQUIRED, null);
    }
    return null;
  }

  private static @Nullable RuleError emailUsernameError(@Nullable String email, @Nullable String username,
      @Nullable Member member, boolean admin, Database db) throws DatabaseException {
    // "No Email" counts as no email.
    boolean noEmail = email == null || email.isEmpty() || NO_EMAIL.equals(email);
    boolean noUsername = username == null || username.isEmpty();
    if (member == null && noEmail && noUsername) return new RuleError(MemberErrorID.USERNAME_OR_EMAIL_REQUIRED, null);
    // For an existing member, null means unchanged; only clearing both to "" is refused.
    if (member != null && email != null && email.isEmpty() && username != null && username.isEmpty()) {
      return new RuleError(MemberErrorID.USERNAME_OR_EMAIL_REQUIRED, null);
    }
    if (!noEmail) {
      if (!EMAIL.matcher(email).matches()) return new RuleError(MemberErrorID.INVALID_EMAIL, "Invalid email address: " + email);
      if (!admin && !allowedDomain(email)) return new RuleError(MemberErrorID.EXTERNAL_EMAIL_DOMAIN, null);
    }
    if (!noUsername) {
      if (username.indexOf('@') >= 0) {
        // an email as username must be the member's email
        String memberEmail = noEmail && member != null ? member.getEmail() : email;
        if (!username.equalsIgnoreCase(memberEmail)) return new RuleError(MemberErrorID.USERNAME_EMAIL_DO_NOT_MATCH, null);
      } else if (!USERNAME.matcher(username).matches()) {
        return new RuleError(MemberErrorID.INVALID_CREDENTIALS,
            "A username allows letters, numbers, '.', '_', '-' (can't be all numbers)");
      }
    }
    // used by another member?
    if (!noUsername) {
      Member other = DatabaseQuery.getMemberByUsername(db, username);
      if (other != null && !sameMember(other, member)) return new RuleError(MemberErrorID.USER_EXISTS, null);
    }
    if (!noEmail) {
      Member other = DatabaseQuery.getMemberByEmail(db, email);
      if (other != null && !sameMember(other, member)) return new RuleError(MemberErrorID.USER_EXISTS, null);
    }
    return null;
  }

  private static boolean sameMember(Member a, @Nullable Member b) {
    // A new member (null) is never the same as an existing one.
    return b != null && Objects.equals(a.getId(), b.getId());
  }

  /** Whether the email is in a domain of the organization's members (any when none is set). */
  private static boolean allowedDomain(String email) {
    List<String> domains;
    try {
      domains = OrganizationManager.instance().getSecurityConfig().getEmailDomains();
    } catch (RuntimeException ex) {
      LOGGER.warn("Unable to read the email domains of the organization", ex);
      // If the settings cannot be read, every domain is allowed.
      return true;
    }
    if (domains.isEmpty()) return true;
    String domain = email.substring(email.lastIndexOf('@') + 1).toLowerCase(Locale.ROOT);
    for (String d : domains) {
      String allowed = d.trim().toLowerCase(Locale.ROOT);
      // Subdomains are allowed: "mail.example.org" passes for "example.org", but "badexample.org"
      // does not, since a dot is needed.
      if (domain.equals(allowed) || domain.endsWith("." + allowed)) return true;
    }
    return false;
  }

  private static @Nullable RuleError passwordError(@Nullable String password, boolean admin) {
    // A null password is not being changed.
    if (password == null) return null;
    if (!SecurityUtils.isPasswordStrongEnough(password, admin)) {
      return new RuleError(MemberErrorID.INVALID_CREDENTIALS, "The password is not strong enough");
    }
    return null;
  }

  private static @Nullable RuleError quotaError(Database db) throws DatabaseException {
    String maxMembers = GlobalSettings.getString("members", "unlimited");
    if ("unlimited".equals(maxMembers)) return null;
    try {
      // With "members" set to 100 and 100 members, the next creation is refused.
      if (DatabaseQuery.getNumberMembers(db) >= Long.parseLong(maxMembers.trim())) {
        return new RuleError(MemberErrorID.NO_MORE_MEMBERS, null);
      }
    } catch (NumberFormatException ex) {
      LOGGER.warn("Invalid global setting members: {}", maxMembers);
      // A setting that is not a number refuses every creation until it is corrected.
      return new RuleError(MemberErrorID.NO_MORE_MEMBERS, "Invalid global setting members: " + maxMembers);
    }
    return null;
  }

  /**
   * A line of imported member data, with the member it names once found or created, or the
   * reason it could not be imported.
   */
  public static final class MemberDetails {

    private final int line;

    private final String firstname;

    private final String surname;

    private final String email;

    private final String username;

    private @Nullable Member member = null;

    private @Nullable String message = null;

    MemberDetails(int line, String firstname, String surname, String email, String username) {
      this.line = line;
      this.firstname = firstname;
      this.surname = surname;
      this.email = email;
      this.username = username;
    }

    /**
     * Writes the line and what became of it.
     *
     * @param out    where to write
     * @param status "created", "existing" or "error"
     */
    public void toUniversal(UniversalPrinter out, String status) {
      out.startObject("member-import");
      out.field("status", status);
      out.field("line", this.line);
      // Written only once a member has been found or created.
      if (this.member != null && this.member.getId() != null) out.field("id", this.member.getId().longValue());
      // Once a member is known, its stored details are written instead of those read from the
      // line.
      out.field("firstname", this.member != null ? this.member.getFirstName() : this.firstname);
      out.field("surname", this.member != null ? this.member.getSurname() : this.surname);
      out.field("email", this.member != null ? this.member.getEmail() : this.email);
      out.field("username", this.member != null ? this.member.getUsername() : this.username);
      if (this.message != null) out.field("message", this.message);
      out.endObject();
    }
  }
}
