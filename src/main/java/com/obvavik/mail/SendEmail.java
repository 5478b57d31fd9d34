package com.obvavik.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.EmailSender;
import com.obvavik.base.mail.EmailTemplate;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.comment.CommentErrorID;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Expected parameters:
 * <ul>
 *   <li>Required: @template, @content</li>
 *   <li>Optional: @subject, @notify, @from, @recipients, @groups, @attachments, @internal, @default</li>
 * </ul>
 *
 */
@Requires(group=true, member=true, parameters={"template", "content"})
public class SendEmail implements Generator, SingleCheck {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(SendEmail.class);

  /**
   * Who to notify.
   */
  private enum Notify {

    /**
     * Notify members in group with immediate notification.
     */
    NORMAL,

    /**
     * Notify all members in group.
     */
    ANNOUNCE,

    /**
     * Notify current member.
     */
    SELF,

    /**
     * Notify explicit recipients.
     */
    RECIPIENTS;

    static @Nullable Notify fromString(String str) {
      for (Notify notification : values()) {
        // Matching is case-sensitive against the lower-case name: "self" matches, "Self" does not.
        // A null argument returns null.
        if (notification.name().toLowerCase().equals(str)) return notification;
      }
      return null;
    }

  }

  /**
   * The email 'from' header.
   */
  private enum From {

    /**
     * Content from member.
     */
    MEMBER,

    /**
     * Content from group.
     */
    GROUP,

    /**
     * Content from the ObvaVik domain.
     */
    OBVAVIK,

    /**
     * Content from the system domain.
     */
    SYSTEM;

    static @Nullable From fromString(String str) {
      for (From fromvalue : values()) {
        // This uses the same case-sensitive lower-case matching as Notify.fromString.
        if (fromvalue.name().toLowerCase().equals(str)) return fromvalue;
      }
      return null;
    }

  }

  /**
   * Plain external emails require access to the member and the group,
   * all other emails require the account management permission.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    assert group != null;
    Notify notifyKind = Notify.fromString(req.getParameter(StandardParameters.notify, "normal"));
    // Only plain external emails get the lighter check. They must not go to explicit recipients,
    // must use the external template (or none), and must have no from, internal or attachments
    // parameter. An unrecognised notify value gives null here, which also qualifies; process
    // rejects it later.
    if (notifyKind != Notify.RECIPIENTS && "external".equals(req.getParameter(StandardParameters.template, "external"))
        && req.getParameter(StandardParameters.from ) == null
        && req.getParameter(StandardParameters.internal) == null
        && req.getParameter(StandardParameters.attachments) == null) {
      // For external emails, this is allowed if you can view and edit the group
      PermissionCheck check = new EditURICheck(group);
      // Sending to self only needs view access to the group's members rather than edit access to
      // the group.
      if (notifyKind == Notify.SELF) {
        check = new ViewMembersCheck(group);
      }
      return new ViewMemberCheck(req.getMember(), check);
    }
    // Anything else needs account management permission.
    return new ManageAccountCheck();
  }

  /**
   * Send email.
   * The list of recipients is compiled from the specified 'notify' kind.
   * If 'attachments' is not specified, we use no attachments.
   * If the 'from' is not specified, we use the default 'member' as the 'from' header.
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Ensure emails are not disabled
    if (Emails.areDisabled()) {
      // This is checked first, before any parameter validation or database access.
      res.setError(GeneratorStatus.BAD_REQUEST, "Emails are disabled on this server.");
      return;
    }

    // Determine group and member
    Member member = req.getMember();
    Group group = req.getGroup();
    Database db = req.getDatabase();
    // Assertions are only checked when enabled with -ea.
    assert group != null && member != null;

    // Get all parameters
    String content = req.getParameter(StandardParameters.content);
    String templateName = req.getParameter(StandardParameters.template);
    String notify = req.getParameter(StandardParameters.notify, "normal");
    String from = req.getParameter(StandardParameters.from, "member");
    String recipients = req.getParameter(StandardParameters.recipients);
    String groups = req.getParameter(StandardParameters.groups);
    String attachments = req.getParameter(StandardParameters.attachments);
    String subject = req.getParameter(StandardParameters.subject, "ObvaVik Email");
    boolean defaultTemplates = req.getParameter(StandardParameters.default_, false);
    assert content != null && templateName != null;

    // Validate parameters
    EmailTemplate template = EmailTemplate.forFilename(templateName);
    if (template == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Unknown template: "+templateName);
      return;
    }
    Notify notifyKind = Notify.fromString(notify);
    if (notifyKind == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid notify parameter "+notify+": only 'normal', 'announce', 'self' and 'recipients' are supported");
      return;
    }
    if (notifyKind == Notify.RECIPIENTS && recipients == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing parameter 'recipients'");
      return;
    }
    From fromKind = From.fromString(from);
    if (fromKind == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid from parameter "+from+": only 'member', 'group', 'obvavik' and 'system' are supported");
      return;
    }

    // Determine group list
    UserDetails userdetails = new UserDetailsManager().get(db, member.getId(), false);
    Collection<Group> groupList = new ArrayList<>();
    // The request group is always first. A member in several groups is therefore added with the
    // earliest group in this list.
    groupList.add(group);
    if (groups != null) {
      // Names are not trimmed, so "a, b" looks up " b". Each extra group must exist and the member
      // must contribute to it, or the request fails before anything is sent.
      String[] groupNames = groups.split(",");
      for (String groupName : groupNames) {
        Group gr = DatabaseQuery.getGroupByName(db, groupName);
        if (gr == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Invalid group name: "+groupName);
          return;
        } else if (!MemberRule.isContributorForGroup(userdetails, groupName)) {
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Not a contributor of group: "+groupName);
          return;
        } else {
          groupList.add(gr);
        }
      }
    }

    // Initialise email builder
    EmailSender sender = new EmailSender(template, !req.getParameter(StandardParameters.internal, false));
    boolean staticContent = true;
    // External content that is not already a notification document is given a notification named
    // "external" and is not treated as static.
    if (template == EmailTemplate.EXTERNAL && !content.startsWith("<notification")) {
      sender.setNotificationAttributes(Collections.singletonMap("name", "external"));
      staticContent = false;
    }
    sender.setXMLSource(content, staticContent, defaultTemplates);
    try {
      sender.createContent(null, group);
    } catch (FoundationException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create email content ("+ex.getMessage()+")");
      return;
    } catch (TransformerException ex) {
      LOGGER.error("Failed to create email content", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Invalid XSLT template ("+ex.getMessageAndLocation()+")");
      return;
    }

    // Set headers and footer
    if (template == EmailTemplate .EXTERNAL) {
      if (fromKind == From.SYSTEM) {
        sender.setFromSystem();
      } else if (fromKind == From.OBVAVIK) {
        sender.setFromObvaVik();
      } else if (fromKind == From.GROUP) {
        sender.setFromGroup();
      } else {
        sender.setFromMember(member);
      }
    } else {
      sender.setFromTemplate(template, member);
    }

    // Set default subject (to group) and default recipient list
    if (notifyKind == Notify.SELF) {
      sender.setDefaultSubject(group.getName(), subject);
      sender.addRecipient(member, group);
    } else if (notifyKind == Notify.RECIPIENTS) {
      sender.setDefaultSubject(group.getName(), subject);
      // Addresses are split on commas without trimming or duplicate checks.
      for (String email : recipients.split(",")) {
        sender.addRecipient(email, null, group);
      }
    } else {
      Collection<String> emailsAdded = new ArrayList<>();
      for (Group targetGroup : groupList) {
        // This is called once per group, before that group's members are added.
        sender.setDefaultSubject(targetGroup.getName(), subject);
        // Get member list
        Collection<Member> members;
        if (notifyKind == Notify.ANNOUNCE) {
          members = DatabaseQuery.getMembersByGroupId(db, targetGroup.getId());
        } else {
          members = DatabaseQuery.getMembersByGroupIdNotification(db, targetGroup.getId(), "Immediate");
        }
        for (Member mem : members) {
          // Skip members without email or on vacation
          if (!MemberRule.hasEmail(mem) || MemberRule.onVacation(mem)) continue;
          // Duplicates are detected by exact email string, so addresses differing in case count as
          // distinct.
          if (emailsAdded.contains(mem.getEmail())) {
            // Members in several of the selected groups only get one email
          } else {
            sender.addRecipient(mem, targetGroup);
            emailsAdded.add(mem.getEmail());
          }
        }
      }
    }

    if (attachments != null) {
      for (String url : attachments.split(",")) {
        // Get filename
        int index = url.lastIndexOf('/');
        // The filename is the text after the last '/', so "files/report.pdf" gives "report.pdf".
        // Any query string is kept.
        String filename = index == -1? url : url.substring(index+1);
        // Get data
        byte[] data = retrieveAttachment(url, res);
        // One failed download aborts the whole request and no email is sent. The error is already
        // set on the response.
        if (data == null) return;
        // Add data as attachment
        sender.addAttachment(filename, data);
      }
    }

    // Actually send email
    boolean delayed = false;
    // With no recipients nothing is sent, and the response still reports delayed="false".
    if (!sender.getRecipientTos().isEmpty()) {
      try {
        // A false result from sendEmail is reported as delayed.
        delayed = !Emails.sendEmail(sender, member.getUsername(), group, db, Emails.getNotifyAsyncParameter(req));
      } catch (EmailException ex) {
        LOGGER.error("Failed to send email", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to send email ("+ex.getMessage()+")");
        return;
      }
    }

    // Return XML indicating whether the email was delayed
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("email-notification");
    xml.attribute("delayed", String.valueOf(delayed));
    xml.closeElement();
  }

  /**
   * Download attachment from the specified URL.
   *
   * @param url The URL to download the attachment from.
   * @param res The response to report errors to.
   *
   * @return the content of the attachment as a byte array, or {@code null} if unable to retrieve it.
   *
   */
  private byte @Nullable [] retrieveAttachment(String url, GeneratorResponse res) {
    HttpURLConnection connection;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      // Both timeouts are 20,000 ms, so up to 20 seconds to connect and 20 seconds to read.
      connection.setConnectTimeout(20_000);
      connection.setReadTimeout(20_000);
      connection.connect();
    } catch (MalformedURLException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid attachment URL "+url+" ("+ex.getMessage()+")");
      return null;
    } catch (IOException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to connect to "+url+" ("+ex.getMessage()+")");
      return null;
    }

    // Read the response
    try {
      int status = connection.getResponseCode();
      // Only status 200 counts as success. Any other code sets an error and returns null.
      if (status == 200) {
        try (InputStream in = connection.getInputStream()) {
          return IOUtils.toByteArray(in);
        }
      }
      res.setError(GeneratorStatus.SERVER_ERROR, "HTTP error when downloading attachment "+url+" ("+connection.getResponseMessage()+")");
      try (InputStream in = connection.getErrorStream()) {
        // an error without a body has no stream
        if (in != null) {
          String response = IOUtils.toString(in, connection.getContentEncoding());
          LOGGER.error("Failed to download attachment {}, response was: {}", url, response);
        }
      }
    } catch (IOException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to download attachment "+url+" ("+ex.getMessage()+")");
    }
    return null;
  }

}
