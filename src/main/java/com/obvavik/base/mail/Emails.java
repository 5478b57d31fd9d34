package com.obvavik.base.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.SecurityConfig;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.UnsubscribeToken;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.oauth.PersistentToken;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.xml.transform.TransformerException;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The emails the application sends, each built from a small notification XML and its
 * {@link EmailTemplate}.
 *
 * <p>An email is sent at once, or, when asked asynchronously and the notification thread runs,
 * queued for it ({@link #take(long)}). Emails are off when the global setting
 * {@code emailsDisabled} is true or no SMTP server is set.
 */
public final class Emails {

  private static final Logger LOGGER = LoggerFactory.getLogger(Emails.class);

  /** The emails queued for the notification thread. */
  private static final BlockingQueue<EmailSender> QUEUE = new LinkedBlockingQueue<>();

  /**
   * One shared generator for all tokens; SecureRandom is thread-safe.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  /** Whether a notification thread takes from the queue. */
  private static volatile boolean queueConsumer = false;

  /**
   * Why a password reset email is sent.
   */
  public enum ResetReason {
    /** The member asked for it. */
    MEMBER,
    /** An administrator asked for it. */
    ADMIN,
    /** The password must be changed. */
    FORCED
  }

  private Emails() {
  }

  /**
   * @return whether emails are off on this server.
   */
  public static boolean areDisabled() {
    // Either condition turns emails off; dispatch() then throws, and sendNewURI() returns at once.
    return GlobalSettings.getBoolean("emailsDisabled", false)
        || GlobalSettings.getString("smtpServerAddress", "").isEmpty();
  }

  /**
   * @param email a string
   *
   * @return whether it is a single valid email address.
   */
  public static boolean isAddress(@Nullable String email) {
    // Cheap rejection before parsing: an '@' is required, and not as the first character, so
    // "@x.org" fails here.
    if (email == null || email.isEmpty() || email.indexOf('@') <= 0) return false;
    try {
      new InternetAddress(email, true).validate();
      return true;
    } catch (AddressException ex) {
      return false;
    }
  }

  /**
   * @param req the request
   *
   * @return the "notify_async" parameter: whether the emails of this request may be queued
   *         (default: global setting notifyAsync, true).
   */
  public static boolean getNotifyAsyncParameter(GeneratorRequest req) {
    return req.getParameter("notify_async", GlobalSettings.getBoolean("notifyAsync", true));
  }

  /**
   * Sends an email built by a caller.
   *
   * @param sender   the email, with its content and recipients
   * @param username the member sending it, for the log
   * @param group    the group it is sent in
   * @param db       the database
   * @param async    whether it may be queued
   *
   * @return true if sent now, false if queued.
   *
   * @throws EmailException if it cannot be sent
   */
  public static boolean sendEmail(EmailSender sender, @Nullable String username, Group group, Database db, boolean async)
      throws EmailException {
    // Sets Subject and From from the content title or defaults, unless the caller set a subject
    // first.
    if (sender.getHeaders().get("Subject") == null) sender.setHeadersFromContent(null);
    LOGGER.debug("Email from {} in group {}", username, group.getName());
    return dispatch(sender, async);
  }

  /**
   * Welcome email to a new member.
   *
   * @param db      the database
   * @param member  the new member
   * @param group   the group the member was created in, if any
   * @param creator the member who created the account, if any
   * @param async   whether it may be queued
   *
   * @throws EmailException if it cannot be sent
   */
  public static void sendNewMember(Database db, Member member, @Nullable Group group, @Nullable Member creator,
      boolean async) throws EmailException {
    Xml xml = new Xml(EmailTemplate.NEW_MEMBER);
    // the token that activates the account (EditMember, GetMember)
    if (!MemberRule.isMemberActivated(member)) xml.attribute("token", token(db, member, PersistentToken.Purpose.ACTIVATE_MEMBER, null));
    xml.member("member", member).member("creator", creator).group(group);
    toMember(db, EmailTemplate.NEW_MEMBER, xml, member, group, async);
  }

  /**
   * Password reset email.
   *
   * @param db        the database
   * @param group     the group of the request, if any
   * @param member    the member
   * @param reason    why the reset is sent
   * @param userAgent the browser that asked for it, if known
   * @param async     whether it may be queued
   *
   * @throws EmailException if it cannot be sent
   */
  public static void sendResetPasswordEmail(Database db, @Nullable Group group, Member member, ResetReason reason,
      @Nullable String userAgent, boolean async) throws EmailException {
    // The reason goes in lower case, for example "forced"; a null user agent leaves out its
    // attribute.
    Xml xml = new Xml(EmailTemplate.RESET_PASSWORD).attribute("reason", reason.name().toLowerCase())
        .attribute("useragent", userAgent).attribute("token", token(db, member, PersistentToken.Purpose.RESET_PASSWORD, null))
        .member("member", member).group(group);
    toMember(db, EmailTemplate.RESET_PASSWORD, xml, member, group, async);
  }

  /**
   * Notice that the password changed.
   *
   * @param db     the database
   * @param member the member
   * @param group  the group of the request, if any
   * @param async  whether it may be queued
   *
   * @throws EmailException if it cannot be sent
   */
  public static void sendPasswordChangeEmail(Database db, Member member, @Nullable Group group, boolean async)
      throws EmailException {
    Xml xml = new Xml(EmailTemplate.PASSWORD_CHANGE).member("member", member).group(group);
    toMember(db, EmailTemplate.PASSWORD_CHANGE, xml, member, group, async);
  }

  /**
   * Asks the member to confirm a new email address, sent to that address.
   *
   * @param db     the database
   * @param group  the group of the request, if any
   * @param member the member
   * @param email  the new address
   * @param async  whether it may be queued
   *
   * @throws EmailException if it cannot be sent
   */
  public static void sendChangeEmail(Database db, @Nullable Group group, Member member, String email, boolean async)
      throws EmailException {
    Xml xml = new Xml(EmailTemplate.CHANGE_EMAIL).attribute("email", email)
        .attribute("token", token(db, member, PersistentToken.Purpose.CHANGE_EMAIL, email)).member("member", member).group(group);
    // Sent to the new address, not the member's current one, and the token is stored with that new
    // address.
    toAddress(db, EmailTemplate.CHANGE_EMAIL, xml, email, member, group, async);
  }

  /**
   * Tells the previous address that the email address changed.
   *
   * @param db            the database
   * @param member        the member
   * @param previousEmail the previous address
   * @param group         the group of the request, if any
   * @param async         whether it may be queued
   *
   * @throws EmailException if it cannot be sent
   */
  public static void sendEmailChangeEmail(Database db, Member member, String previousEmail, @Nullable Group group,
      boolean async) throws EmailException {
    Xml xml = new Xml(EmailTemplate.EMAIL_CHANGE).attribute("previous", previousEmail).member("member", member).group(group);
    // Sent to the previous address, which the member no longer uses for their account.
    toAddress(db, EmailTemplate.EMAIL_CHANGE, xml, previousEmail, member, group, async);
  }

  /**
   * Asks a member to confirm a membership.
   *
   * @param db      the database
   * @param mfg     the membership
   * @param inviter who invited the member, if anyone
   * @param async   whether it may be queued
   *
   * @throws EmailException if it cannot be sent
   */
  public static void sendMembershipConfirm(Database db, MemberForGroup mfg, @Nullable Member inviter, boolean async)
      throws EmailException {
    membership(db, EmailTemplate.MEMBERSHIP_CONFIRM, mfg, inviter, false, async);
  }

  /**
   * Asks the moderator of the group to accept a membership.
   *
   * @param db    the database
   * @param mfg   the membership
   * @param async whether it may be queued
   *
   * @throws EmailException if it cannot be sent
   */
  public static void sendMembershipAccept(Database db, MemberForGroup mfg, boolean async) throws EmailException {
    membership(db, EmailTemplate.MEMBERSHIP_ACCEPT, mfg, null, true, async);
  }

  /**
   * Tells a member that a membership is complete.
   *
   * @param db      the database
   * @param mfg     the membership
   * @param inviter who invited the member, if anyone
   * @param async   whether it may be queued
   *
   * @throws EmailException if it cannot be sent
   */
  public static void sendMembershipComplete(Database db, MemberForGroup mfg, @Nullable Member inviter, boolean async)
      throws EmailException {
    membership(db, EmailTemplate.MEMBERSHIP_COMPLETE, mfg, inviter, false, async);
  }

  /**
   * Tells a member that they were added to a group.
   *
   * @param db      the database
   * @param mfg     the membership
   * @param inviter who added the member, if anyone
   * @param async   whether it may be queued
   *
   * @throws EmailException if it cannot be sent
   */
  public static void sendNewMembershipMember(Database db, MemberForGroup mfg, @Nullable Member inviter, boolean async)
      throws EmailException {
    membership(db, EmailTemplate.NEW_MEMBERSHIP_MEMBER, mfg, inviter, false, async);
  }

  /**
   * Tells the members of a group about new or changed documents, comments or workflows: to every
   * member when announced, else to the members with immediate notification; members without
   * email or on vacation are skipped.
   *
   * @param db       the database
   * @param author   the member who made the change, if known
   * @param subject  the subject
   * @param message  the message
   * @param role     what happened, for example "File Upload"
   * @param labels   labels, if any
   * @param uris     the documents concerned
   * @param group    the group
   * @param announce true to notify every member
   * @param async    whether it may be queued
   *
   * @throws EmailException if it cannot be sent
   */
  public static void sendNewURI(Database db, @Nullable Member author, String subject, String message, String role,
      String @Nullable [] labels, Collection<URI> uris, Group group, boolean announce, boolean async)
      throws EmailException {
    // Returns silently rather than throwing, and without querying the members.
    if (areDisabled()) return;
    List<Member> members;
    try {
      members = announce ? DatabaseQuery.getMembersByGroupId(db, group.getId())
          : DatabaseQuery.getMembersByGroupIdNotification(db, group.getId(), "Immediate");
    } catch (DatabaseException ex) {
      throw new EmailException("Unable to find the members to notify: " + ex.getMessage(), ex);
    }
    // One email per member: its unsubscribe link carries the token for that member and group
    for (Member m : members) {
      // Only members with an email who are not on vacation are notified.
      if (!MemberRule.hasEmail(m) || MemberRule.onVacation(m)) continue;
      Xml xml = new Xml(EmailTemplate.NEW_URI).attribute("subject", subject).attribute("role", role)
          .attribute("unsubscribe", UnsubscribeToken.create(m.getEmail(), group.getId()).toString())
          .member("author", author).group(group).element("message", message);
      // For example, labels {"a", "b"} give "a,b".
      if (labels != null) xml.element("labels", String.join(",", labels));
      for (URI uri : uris) {
        // One empty uri element per document, in the order of the collection.
        xml.open("uri").attribute("id", String.valueOf(uri.getId())).attribute("path", uri.getDecodedPath())
            .attribute("title", uri.getDisplayTitle()).close();
      }
      EmailSender sender = build(EmailTemplate.NEW_URI, xml, m, group);
      sender.setDefaultSubject(group.getName(), subject);
      // A null author gives the system address as sender.
      sender.setFromTemplate(EmailTemplate.NEW_URI, author);
      sender.setDefaultHeaders(db, group);
      sender.addRecipient(m, group);
      // No email is sent when the address of the member is not valid.
      if (sender.getRecipientTos().isEmpty()) continue;
      // The given subject wins over the title of the content.
      sender.setHeadersFromContent(subject);
      // A failure for one member throws and stops the emails to the members after it.
      dispatch(sender, async);
    }
  }

  /**
   * Sends an error report to an address.
   *
   * @param db       the database
   * @param address  the address
   * @param group    the group of the request, if any
   * @param content  the report
   * @param reporter the member reporting, if known
   * @param async    whether it may be queued
   *
   * @throws EmailException if it cannot be sent
   */
  public static void sendErrorReport(Database db, String address, @Nullable Group group, String content,
      @Nullable Member reporter, boolean async) throws EmailException {
    Xml xml = new Xml(EmailTemplate.ERROR_REPORT).member("reporter", reporter).group(group).element("report", content);
    toAddress(db, EmailTemplate.ERROR_REPORT, xml, address, reporter, group, async);
  }

  /**
   * Waits for a queued email; used by the notification thread, which becomes the consumer.
   *
   * @param timeout how long to wait, in milliseconds
   *
   * @return the email, or null if none came.
   *
   * @throws InterruptedException if interrupted while waiting
   */
  public static @Nullable EmailSender take(long timeout) throws InterruptedException {
    // Returns null after the timeout; only a queued email ends the wait sooner.
    return QUEUE.poll(timeout, TimeUnit.MILLISECONDS);
  }

  /**
   * @param consuming whether a notification thread takes the queued emails
   */
  public static void setQueueConsumer(boolean consuming) {
    queueConsumer = consuming;
  }

  // private helpers
  // ----------------------------------------------------------------------------------------------

  /**
   * Makes the token that the email carries for the member, kept until it expires (the duration of
   * its type in the organization's security configuration).
   *
   * @param data what the token confirms (the new email address), if anything
   *
   * @return the token
   */
  private static String token(Database db, Member member, PersistentToken.Purpose purpose, @Nullable String data)
      throws EmailException {
    // 24 random bytes give 32 URL-safe Base64 characters without padding (24 × 4 / 3 = 32).
    byte[] bytes = new byte[24];
    RANDOM.nextBytes(bytes);
    String value = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    // Each purpose needs a TokenType of the same name; otherwise valueOf() throws
    // IllegalArgumentException.
    SecurityConfig.TokenType type = SecurityConfig.TokenType.valueOf(purpose.name());
    Duration duration = OrganizationManager.instance().getSecurityConfig().getTokenExpirations()
        .getOrDefault(type, type.defaultExpiration());
    try {
      PersistentToken token = PersistentToken.create(db);
      token.setToken(value);
      token.setPurpose(purpose.name());
      token.setMember(member);
      token.setData(data);
      Date now = new Date();
      token.setCreated(now);
      // For example, a duration of 24 hours expires 86,400,000 ms after creation.
      token.setExpires(new Date(now.getTime() + duration.toMillis()));
      // The token is stored before the email is built, so the link is valid as soon as it arrives.
      token.insert(db);
    } catch (DatabaseException ex) {
      throw new EmailException("Unable to make the " + type + " token: " + ex.getMessage(), ex);
    }
    return value;
  }

  private static boolean dispatch(EmailSender sender, boolean async) throws EmailException {
    if (areDisabled()) throw new EmailException("Emails are disabled on this server");
    // Queued only when queueing is allowed and a consumer runs; otherwise sent now on the calling
    // thread. A false result means queued, not failed.
    if (async && queueConsumer) {
      QUEUE.add(sender);
      return false;
    }
    sender.send();
    return true;
  }

  private static void membership(Database db, EmailTemplate template, MemberForGroup mfg, @Nullable Member inviter,
      boolean toModerator, boolean async) throws EmailException {
    Member member = mfg.getMember();
    Group group = mfg.getGroup();
    // Checked before any XML is built or the moderator is looked up.
    if (member == null || group == null) throw new EmailException("Invalid membership");
    Xml xml = new Xml(template).attribute("membership", String.valueOf(mfg.getId())).member("member", member)
        .member("inviter", inviter).group(group);
    Member to = member;
    if (toModerator) {
      try {
        MemberForGroup moderator = DatabaseQuery.getModeratorByGroupId(db, group.getId());
        // When asking for acceptance, the moderator receives the email, not the member.
        to = moderator == null ? null : moderator.getMember();
      } catch (DatabaseException ex) {
        throw new EmailException("Unable to find the moderator: " + ex.getMessage(), ex);
      }
      if (to == null) throw new EmailException("The group " + group.getName() + " has no moderator");
    }
    toMember(db, template, xml, to, group, async);
  }

  private static void toMember(Database db, EmailTemplate template, Xml xml, Member to, @Nullable Group group,
      boolean async) throws EmailException {
    // The member must have a valid address; toAddress() checks it again.
    if (!isAddress(to.getEmail())) throw new EmailException("The member has no valid email address");
    toAddress(db, template, xml, to.getEmail(), to, group, async);
  }

  private static void toAddress(Database db, EmailTemplate template, Xml xml, @Nullable String email,
      @Nullable Member member, @Nullable Group group, boolean async) throws EmailException {
    if (!isAddress(email)) throw new EmailException("Invalid email address: " + email);
    Group g = group;
    // With no group, the email is sent in the admin group, which must exist.
    if (g == null) {
      try {
        g = DatabaseQuery.getAdminGroup(db);
      } catch (DatabaseException ex) {
        throw new EmailException("Unable to load the admin group: " + ex.getMessage(), ex);
      }
      if (g == null) throw new EmailException("No group to send the email in");
    }
    EmailSender sender = build(template, xml, member, g);
    // For NEW_URI and ERROR_REPORT with a member, the member is the sender.
    sender.setFromTemplate(template, member);
    sender.setDefaultHeaders(db, g);
    // No display name is given, so the recipient shows as the bare address.
    sender.addRecipient(email, null, g);
    sender.setHeadersFromContent(null);
    dispatch(sender, async);
  }

  private static EmailSender build(EmailTemplate template, Xml xml, @Nullable Member recipient, Group group)
      throws EmailException {
    // External, so a member sender may appear with their own address.
    EmailSender sender = new EmailSender(template, true);
    // The XML is already a complete notification, and the global template may be used.
    sender.setXMLSource(xml.toString(), true, false);
    try {
      sender.createContent(recipient, group);
    } catch (FoundationException | TransformerException ex) {
      throw new EmailException("Unable to create the " + template.filename() + " email: " + ex.getMessage(), ex);
    }
    return sender;
  }

  /**
   * A small builder of notification XML: attributes go on the element opened last.
   */
  private static final class Xml {

    private final StringBuilder xml = new StringBuilder();

    /**
     * The builder starts inside the start tag of the notification, so its first attributes land
     * there.
     */
    private boolean inTag = true;

    private final List<String> open = new ArrayList<>();

    Xml(EmailTemplate template) {
      this.xml.append("<notification");
      this.open.add("notification");
      attribute("name", template.filename());
    }

    Xml attribute(String name, @Nullable String value) {
      // Null values are skipped. Once content follows the start tag, attributes are dropped
      // without error.
      if (value != null && this.inTag) {
        this.xml.append(' ').append(name).append("=\"").append(escape(value).replace("\"", "&quot;")).append('"');
      }
      return this;
    }

    Xml open(String name) {
      endTag();
      this.xml.append('<').append(name);
      this.open.add(name);
      this.inTag = true;
      return this;
    }

    /**
     * An element with nothing written inside closes as "<x/>". Closing more elements than were
     * opened throws NoSuchElementException.
     */
    Xml close() {
      String name = this.open.removeLast();
      if (this.inTag) {
        this.xml.append("/>");
        this.inTag = false;
      } else {
        this.xml.append("</").append(name).append('>');
      }
      return this;
    }

    /**
     * A null text adds nothing, and an empty one gives "<x></x>". The element is closed at once,
     * so nothing can be added to it.
     */
    Xml element(String name, @Nullable String text) {
      if (text == null) return this;
      open(name);
      endTag();
      this.xml.append(escape(text));
      this.inTag = false;
      String n = this.open.removeLast();
      this.xml.append("</").append(n).append('>');
      return this;
    }

    Xml member(String name, @Nullable Member member) {
      if (member == null) return this;
      return open(name).attribute("id", String.valueOf(member.getId())).attribute("username", member.getUsername())
          .attribute("firstname", member.getFirstName()).attribute("surname", member.getSurname())
          .attribute("email", member.getEmail()).close();
    }

    Xml group(@Nullable Group group) {
      if (group == null) return this;
      return open("group").attribute("id", String.valueOf(group.getId())).attribute("name", group.getName())
          .attribute("title", group.getTitle()).close();
    }

    private void endTag() {
      if (this.inTag) {
        this.xml.append('>');
        this.inTag = false;
      }
    }

    @Override
    public String toString() {
      StringBuilder copy = new StringBuilder(this.xml);
      // toString() works on a copy and closes every open element, so it can be called halfway
      // through. For example, after open("uri") it ends with "<uri></uri></notification>".
      if (this.inTag) copy.append('>');
      for (int i = this.open.size() - 1; i >= 0; i--) copy.append("</").append(this.open.get(i)).append('>');
      return copy.toString();
    }

    private static String escape(String s) {
      // '&' goes first so that the entities added after it are not escaped again.
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
  }

}
