package com.obvavik.mail;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.EmailSender;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.RejectException;

/**
 * Handles one message received by the {@link IncomingMailServer}: an email sent by a member to
 * {@code <group name>@<email domain>} is sent on to the members of the group who get immediate
 * notifications, as a message from that member.
 *
 * <p>Recipients outside the accepted domains ({@link MailHosts}), unknown groups and senders who
 * are not members of the group are refused; while the server shuts down, every message is.
 */
public final class IncomingMailHandler implements MessageHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(IncomingMailHandler.class);

  /**
   * Volatile so that a change is seen at once by handlers running on other threads.
   */
  private static volatile boolean shutdown = false;

  static {
    // Runs once, when the class is loaded, before any message is handled.
    EmailSender.registerMailHandlers();
  }

  /**
   * Null until the MAIL FROM command gives the sender.
   */
  private @Nullable String from = null;

  /**
   * The recipients accepted in this transaction; cleared in done().
   */
  private final List<String> groups = new ArrayList<>();

  /**
   * @param value true while the server shuts down: messages are then refused
   */
  public static void setShutdown(boolean value) {
    shutdown = value;
  }

  @Override
  public void from(String address) throws RejectException {
    // 421 tells the client that the service is closing.
    if (shutdown) throw new RejectException(421, "Service shutting down");
    this.from = address;
  }

  @Override
  public void recipient(String recipient) throws RejectException {
    if (shutdown) throw new RejectException(421, "Service shutting down");
    // Lower-cased before the group name is taken, so the name looked up is always lower case.
    String address = recipient.trim().toLowerCase();
    int at = address.indexOf('@');
    // Refuses both an address without '@' and an empty local part, such as "@host".
    if (at <= 0) throw new RejectException(553, "Invalid recipient address");
    String groupName = address.substring(0, at);
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      try {
        if (!MailHosts.isValid(address, db)) throw new RejectException(550, "Recipient domain not accepted");
        Group group = DatabaseQuery.getGroupByName(db, groupName);
        if (group == null) throw new RejectException(550, "No such group " + groupName);
        Member member = DatabaseQuery.getMemberByEmail(db, this.from);
        if (member == null || DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), member.getId()) == null) {
          throw new RejectException(550, "Sender is not a member of " + groupName);
        }
      } finally {
        // The checks only read, so the transaction is aborted on every path.
        tr.abort();
      }
    } catch (DatabaseException ex) {
      LOGGER.warn("Incoming mail: database unavailable: {}", ex.getMessage());
      throw new RejectException(451, "Local error, try again later");
    }
    // Only reached once every check passed; a refused recipient leaves the list unchanged.
    this.groups.add(groupName);
  }

  @Override
  public @Nullable String data(InputStream data) throws RejectException, IOException {
    if (shutdown) throw new RejectException(421, "Service shutting down");
    // Parsed first, so invalid MIME is refused (554) even when no recipient was accepted.
    Received message = parse(data);
    // With no accepted recipient, the message is accepted and nothing is sent.
    if (this.groups.isEmpty()) return null;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      try {
        Member member = DatabaseQuery.getMemberByEmail(db, this.from);
        if (member == null) throw new RejectException(550, "Unknown sender");
        for (String name : this.groups) {
          Group group = DatabaseQuery.getGroupByName(db, name);
          // A group gone since it was accepted is skipped, as is every group when the sender has
          // no email.
          if (group == null || !MemberRule.hasEmail(member)) continue;
          Emails.sendNewURI(db, member, message.subject(), message.text(), "Email", null,
              Collections.emptyList(), group, false, true);
          LOGGER.info("Incoming mail from {} sent on to group {}", member.getUsername(), name);
        }
        tr.commit();
      } catch (EmailException ex) {
        tr.abort();
        LOGGER.warn("Incoming mail could not be sent on: {}", ex.getMessage());
        // 451 is a temporary failure, so the sending server may retry later.
        throw new RejectException(451, "Local error, try again later");
      }
    } catch (DatabaseException ex) {
      throw new RejectException(451, "Local error, try again later");
    }
    return null;
  }

  @Override
  public void done() {
    this.groups.clear();
  }

  /**
   * The parts of a received message that are sent on.
   *
   * @param from    the sender address of the message header, if any
   * @param subject the subject
   * @param text    the plain text body
   */
  record Received(@Nullable String from, String subject, String text) {
  }

  /**
   * Reads a MIME message: its From, Subject and first text/plain part.
   *
   * @param data the raw message
   *
   * @return what is sent on
   *
   * @throws RejectException if the message is not valid MIME
   * @throws IOException     if reading fails
   */
  static Received parse(InputStream data) throws RejectException, IOException {
    try {
      MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), data);
      // A missing Subject header gives "(no subject)".
      String subject = message.getSubject() == null ? "(no subject)" : message.getSubject();
      String text = text(message);
      // Only the first From address is kept, and only if it is an InternetAddress.
      String from = message.getFrom() != null && message.getFrom().length > 0 && message.getFrom()[0] instanceof InternetAddress a
          ? a.getAddress() : null;
      // A message without a text/plain part is sent on with an empty text.
      return new Received(from, subject, text == null ? "" : text.strip());
    } catch (MessagingException ex) {
      throw new RejectException(554, "Invalid message: " + ex.getMessage());
    }
  }

  private static @Nullable String text(Part part) throws MessagingException, IOException {
    if (part.isMimeType("text/plain")) return String.valueOf(part.getContent());
    // Depth first: the first text/plain part in part order wins, so an HTML-only message gives
    // null.
    if (part.isMimeType("multipart/*") && part.getContent() instanceof Multipart mp) {
      for (int i = 0; i < mp.getCount(); i++) {
        BodyPart bp = mp.getBodyPart(i);
        String t = text(bp);
        if (t != null) return t;
      }
    }
    return null;
  }

}
