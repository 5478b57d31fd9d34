package com.obvavik.base.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.MailcapCommandMap;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.lucene.analysis.charfilter.HTMLStripCharFilter;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds an email from notification XML and an {@link EmailTemplate}, and sends it over SMTP.
 *
 * <p>The notification XML ({@code <notification name="..">...</notification>}) is transformed by
 * the template's XSLT into an HTML page; its {@code <title>} gives the subject and its text the
 * plain text part. The transformation gets the parameters {@code group}, {@code hosturl},
 * {@code emaildomain} and {@code recipient}.
 *
 * <p>SMTP settings (global): smtpServerAddress, smtpServerPort (25), smtpServerUsername,
 * smtpServerPassword, smtpServerSSL, smtpServerSTARTTLS. Sender addresses use the domain
 * emailSenderDomain, else emailDomain, else the website address.
 */
public final class EmailSender {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmailSender.class);

  /**
   * Reluctant and case-insensitive, so only the first title counts, its tag may carry attributes,
   * and its text may span lines.
   */
  private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

  /**
   * Greedy, so the match runs from the first body start tag to the last end tag.
   */
  private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

  /** Compiled templates by file path and date of last change. */
  private static final Map<String, Templates> CACHE = new ConcurrentHashMap<>();

  static {
    // Runs before any message of this class is built, so JavaMail's handlers are in place for the
    // first send.
    registerMailHandlers();
  }

  private final EmailTemplate template;

  private final boolean external;

  private @Nullable String xmlSource = null;

  private boolean staticContent = true;

  private boolean defaultTemplates = false;

  private final Map<String, String> notificationAttributes = new LinkedHashMap<>();

  private final Map<String, String> headers = new LinkedHashMap<>();

  private final List<InternetAddress> recipients = new ArrayList<>();

  private final Map<String, byte[]> attachments = new LinkedHashMap<>();

  private @Nullable Group group = null;

  private @Nullable InternetAddress from = null;

  private @Nullable String defaultSubject = null;

  private @Nullable String html = null;

  private @Nullable String text = null;

  private @Nullable String title = null;

  /**
   * An email that may go to any address.
   *
   * @param template the template
   */
  public EmailSender(EmailTemplate template) {
    this(template, true);
  }

  /**
   * @param template the template
   * @param external false for an internal email: it is marked as such and a member never appears
   *                 as its sender with their own address
   */
  public EmailSender(EmailTemplate template, boolean external) {
    this.template = template;
    this.external = external;
    // The marker goes in first, so it leads the other headers; send() writes it as a plain header.
    if (!external) this.headers.put("X-ObvaVik-Internal", "true");
  }

  /**
   * Makes JavaMail's own content handlers take precedence over those that other mail libraries on
   * the class path declare (the Jakarta Mail handlers, which JavaMail cannot use).
   */
  public static synchronized void registerMailHandlers() {
    // Only a MailcapCommandMap is replaced. Once our own subclass is installed, later calls change
    // nothing, and synchronized keeps two threads from installing it twice.
    if (CommandMap.getDefaultCommandMap() instanceof MailcapCommandMap map && !(map instanceof JavaMailCommandMap)) {
      JavaMailCommandMap mc = new JavaMailCommandMap();
      mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
      mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
      mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
      // The fallback entry is used for a multipart type only when no other handler matches it.
      mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed; x-java-fallback-entry=true");
      mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
      CommandMap.setDefaultCommandMap(mc);
    }
  }

  /** The command map set by {@link #registerMailHandlers()}. */
  private static final class JavaMailCommandMap extends MailcapCommandMap {
  }

  /**
   * Forgets the compiled templates, so that changed template files are read again.
   */
  public static void clearCache() {
    CACHE.clear();
  }

  /**
   * @param xml              the notification XML, or the content to wrap in one
   * @param staticContent    true if the XML is a complete notification; false to wrap it in a
   *                         {@code <notification>} with the notification attributes
   * @param defaultTemplates true to use the default template only
   */
  public void setXMLSource(String xml, boolean staticContent, boolean defaultTemplates) {
    // The source is not checked here; createContent() throws if it is still null.
    this.xmlSource = xml;
    this.staticContent = staticContent;
    this.defaultTemplates = defaultTemplates;
  }

  /**
   * @param attributes the attributes of the {@code <notification>} that wraps non-static content
   */
  public void setNotificationAttributes(Map<String, String> attributes) {
    // Merges into earlier attributes: a key given again replaces its value, and the other keys
    // stay.
    this.notificationAttributes.putAll(attributes);
  }

  /**
   * Transforms the XML source into the HTML and text content.
   *
   * @param recipient the member the content is for, if it is for one only
   * @param group     the group the email is sent in
   *
   * @throws FoundationException  if there is no source or the template file is missing
   * @throws TransformerException if the template fails
   */
  public void createContent(@Nullable Member recipient, Group group) throws FoundationException, TransformerException {
    // Kept before transforming, so setFromGroup() and the headers can use the group even if the
    // template then fails.
    this.group = group;
    String source = this.xmlSource;
    if (source == null) throw new FoundationException("No XML source for the email");
    // Wrapping happens after the null check and before the template is loaded.
    if (!this.staticContent) source = wrap(source);
    Templates xslt = templates();
    Transformer transformer = xslt.newTransformer();
    // A null or empty group name becomes "", so the stylesheet always gets a string for this
    // parameter.
    transformer.setParameter("group", Strings.isEmpty(group.getName()) ? "" : group.getName());
    transformer.setParameter("hosturl", GlobalSettings.getBaseUrl() + GlobalSettings.getSitePrefix());
    transformer.setParameter("emaildomain", senderDomain());
    // Without a recipient username the parameter is not set, and the stylesheet uses its own
    // default.
    if (recipient != null && recipient.getUsername() != null) transformer.setParameter("recipient", recipient.getUsername());
    StringWriter out = new StringWriter();
    transformer.transform(new StreamSource(new StringReader(source)), new StreamResult(out));
    String result = out.toString();
    Matcher t = TITLE.matcher(result);
    // Entities are decoded in the title. Without a title it is null, and the Subject falls back to
    // the default subject.
    this.title = t.find() ? htmlToText(t.group(1)).trim() : null;
    this.html = result;
    Matcher b = BODY.matcher(result);
    // Only the body becomes plain text, so the title and head do not repeat in it. Output without
    // a body element is converted whole.
    this.text = htmlToText(b.find() ? b.group(1) : result).strip();
  }

  /** The sender is the system address. */
  public void setFromSystem() {
    this.from = address("system@" + senderDomain(), "ObvaVik System");
  }

  /** The sender is the ObvaVik address. */
  public void setFromObvaVik() {
    this.from = address("obvavik@" + senderDomain(), "ObvaVik");
  }

  /** The sender is the address of the group (set by {@link #createContent}). */
  public void setFromGroup() {
    String name = this.group == null ? null : this.group.getName();
    // With no group, or a group without a name, the sender is the ObvaVik address.
    this.from = name == null ? address("obvavik@" + senderDomain(), "ObvaVik") : address(name + "@" + senderDomain(), name);
  }

  /**
   * The sender is the member: their own address for an external email, else the system address
   * with their name.
   *
   * @param member the member
   */
  public void setFromMember(Member member) {
    String name = fullName(member);
    // An internal email, or a member without a valid address, always goes out from the ObvaVik
    // address.
    if (this.external && Emails.isAddress(member.getEmail())) {
      this.from = address(member.getEmail(), name);
    } else {
      // For example, Ann Lee is sent as "Ann Lee via ObvaVik" at obvavik@ followed by the sender
      // domain.
      this.from = address("obvavik@" + senderDomain(), name + " via ObvaVik");
    }
  }

  /**
   * The sender the template calls for: the member for new documents and error reports, else the
   * system.
   *
   * @param template the template
   * @param member   the member who triggered the email, if any
   */
  public void setFromTemplate(EmailTemplate template, @Nullable Member member) {
    // Only these two templates use the member as sender; a null member always gives the system
    // address.
    if (member != null && (template == EmailTemplate.NEW_URI || template == EmailTemplate.ERROR_REPORT)) {
      setFromMember(member);
    } else {
      setFromSystem();
    }
  }

  /**
   * @param groupName the group name, put in brackets before the subject
   * @param subject   the subject used when the content has no title
   */
  public void setDefaultSubject(@Nullable String groupName, String subject) {
    // For example, group "docs" and subject "New file" give "[docs] New file".
    this.defaultSubject = groupName == null ? subject : "[" + groupName + "] " + subject;
  }

  /**
   * Sets the list headers of the group.
   *
   * @param db    the database (unused: the group is loaded)
   * @param group the group
   */
  public void setDefaultHeaders(Database db, Group group) {
    // No list headers are set for a group without a name. For group "docs" and domain example.org,
    // List-Id is "<docs.example.org>".
    if (group.getName() != null) {
      this.headers.put("List-Id", "<" + group.getName() + "." + senderDomain() + ">");
      this.headers.put("X-ObvaVik-Group", group.getName());
    }
  }

  /**
   * Sets the Subject (the given one, else the title of the content, else the default subject) and
   * the From header.
   *
   * @param subject the subject, or null
   */
  public void setHeadersFromContent(@Nullable String subject) {
    // Precedence: the given subject, then the content title, then the default subject, then
    // "ObvaVik". Empty strings are skipped like nulls.
    String s = !Strings.isEmpty(subject) ? subject : !Strings.isEmpty(this.title) ? this.title
        : this.defaultSubject != null ? this.defaultSubject : "ObvaVik";
    this.headers.put("Subject", s);
    // After this line the From header is always present.
    if (this.from == null) setFromSystem();
    // The map keeps the readable Unicode form. send() writes the From header from this.from
    // itself.
    this.headers.put("From", this.from.toUnicodeString());
  }

  /**
   * @param member the recipient; ignored without a valid email address
   * @param group  the group it is sent in
   */
  public void addRecipient(Member member, Group group) {
    if (Emails.isAddress(member.getEmail())) {
      InternetAddress a = address(member.getEmail(), fullName(member));
      // The same address added twice is kept only once.
      if (!this.recipients.contains(a)) this.recipients.add(a);
    }
    // The first group given is kept; later calls do not replace it.
    if (this.group == null) this.group = group;
  }

  /**
   * @param email the address; ignored if not valid
   * @param name  the name of the recipient, if known
   * @param group the group it is sent in
   */
  public void addRecipient(String email, @Nullable String name, Group group) {
    // The address is trimmed both for the check and for the stored address.
    if (Emails.isAddress(email.trim())) {
      InternetAddress a = address(email.trim(), name);
      if (!this.recipients.contains(a)) this.recipients.add(a);
    }
    if (this.group == null) this.group = group;
  }

  /**
   * @param filename the file name of the attachment
   * @param data     its content
   */
  public void addAttachment(String filename, byte[] data) {
    // An attachment with the same file name replaces the earlier data.
    this.attachments.put(filename, data);
  }

  /**
   * @return the email addresses of the recipients.
   */
  public Collection<String> getRecipientTos() {
    List<String> tos = new ArrayList<>();
    for (InternetAddress a : this.recipients) tos.add(a.getAddress());
    return tos;
  }

  /**
   * @return the headers set so far (From and Subject once {@link #setHeadersFromContent} ran).
   */
  public Map<String, String> getHeaders() {
    // This is the live map: changes made by a caller are sent with the email.
    return this.headers;
  }

  /**
   * @return the HTML content, null before {@link #createContent}.
   */
  public @Nullable String getHTMLContent() {
    return this.html;
  }

  /**
   * @return the text content, null before {@link #createContent}.
   */
  public @Nullable String getTextContent() {
    return this.text;
  }

  /**
   * @return the template of this email.
   */
  public EmailTemplate getTemplate() {
    return this.template;
  }

  /**
   * Sends this email, one message to all recipients, to the SMTP server of the global settings.
   *
   * @throws EmailException if there is no content or recipient, or the server refuses it
   */
  public void send() throws EmailException {
    // Both parts come from createContent(); an email is never sent with only one of them.
    if (this.html == null || this.text == null) throw new EmailException("The email has no content");
    if (this.recipients.isEmpty()) throw new EmailException("The email has no recipient");
    // This also sets From if no sender was chosen.
    if (!this.headers.containsKey("Subject")) setHeadersFromContent(null);
    String host = GlobalSettings.getString("smtpServerAddress", "");
    if (host.isEmpty()) throw new EmailException("No SMTP server: set smtpServerAddress");
    Properties props = new Properties();
    props.put("mail.smtp.host", host);
    // Port 25 unless smtpServerPort is set.
    props.put("mail.smtp.port", Integer.toString(GlobalSettings.getInt("smtpServerPort", 25)));
    // Timeouts are in milliseconds: 30 s to connect and 60 s for each read.
    props.put("mail.smtp.connectiontimeout", "30000");
    props.put("mail.smtp.timeout", "60000");
    String username = GlobalSettings.getString("smtpServerUsername", "");
    String password = GlobalSettings.getString("smtpServerPassword", "");
    // Authentication only when a username is set; an empty password is then sent as is.
    if (!username.isEmpty()) props.put("mail.smtp.auth", "true");
    if (GlobalSettings.getBoolean("smtpServerSSL", false)) props.put("mail.smtp.ssl.enable", "true");
    if (GlobalSettings.getBoolean("smtpServerSTARTTLS", false)) props.put("mail.smtp.starttls.enable", "true");
    // A new session for each send, so changed SMTP settings take effect on the next email.
    Session session = Session.getInstance(props);
    try {
      MimeMessage message = new MimeMessage(session);
      for (Map.Entry<String, String> h : this.headers.entrySet()) {
        // From and Subject are left out here. They are set below from the address object and as
        // UTF-8, not copied as raw header text.
        if (!"From".equals(h.getKey()) && !"Subject".equals(h.getKey())) message.setHeader(h.getKey(), h.getValue());
      }
      message.setFrom(this.from);
      message.setRecipients(Message.RecipientType.TO, this.recipients.toArray(new InternetAddress[0]));
      message.setSubject(this.headers.get("Subject"), "UTF-8");
      // In multipart/alternative the last part is the one preferred, so the text part must come
      // before the HTML part.
      MimeMultipart alternative = new MimeMultipart("alternative");
      MimeBodyPart textPart = new MimeBodyPart();
      textPart.setText(this.text, "UTF-8");
      alternative.addBodyPart(textPart);
      MimeBodyPart htmlPart = new MimeBodyPart();
      htmlPart.setContent(this.html, "text/html; charset=UTF-8");
      alternative.addBodyPart(htmlPart);
      // Without attachments the alternative part is the whole message. With attachments it becomes
      // the first part of a multipart/mixed.
      if (this.attachments.isEmpty()) {
        message.setContent(alternative);
      } else {
        MimeMultipart mixed = new MimeMultipart("mixed");
        MimeBodyPart body = new MimeBodyPart();
        body.setContent(alternative);
        mixed.addBodyPart(body);
        for (Map.Entry<String, byte[]> a : this.attachments.entrySet()) {
          MimeBodyPart part = new MimeBodyPart();
          // Every attachment is sent as application/octet-stream, whatever its file name.
          part.setDataHandler(new DataHandler(new ByteArrayDataSource(a.getValue(), "application/octet-stream")));
          part.setFileName(a.getKey());
          mixed.addBodyPart(part);
        }
        message.setContent(mixed);
      }
      message.saveChanges();
      if (username.isEmpty()) {
        Transport.send(message);
      } else {
        Transport.send(message, username, password);
      }
      LOGGER.debug("Sent {} email to {} recipient(s)", this.template.filename(), this.recipients.size());
    } catch (MessagingException ex) {
      // Every JavaMail failure, refusals by the server included, reaches the caller as an
      // EmailException.
      throw new EmailException("Unable to send email: " + ex.getMessage(), ex);
    }
  }

  /**
   * Attributes are written in insertion order, so those of setNotificationAttributes() come first.
   * A parse of the whole candidate decides whether the content is kept as markup or escaped as
   * text.
   */
  private String wrap(String content) {
    StringBuilder xml = new StringBuilder("<notification");
    Map<String, String> atts = new LinkedHashMap<>(this.notificationAttributes);
    // putIfAbsent keeps a name the caller set; otherwise it is the template's file name.
    atts.putIfAbsent("name", this.template.filename());
    for (Map.Entry<String, String> a : atts.entrySet()) {
      xml.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue(), true)).append('"');
    }
    xml.append("><content>");
    // Content that is not well-formed XML is taken as text
    String candidate = xml + content + "</content></notification>";
    try {
      javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser()
          .parse(new org.xml.sax.InputSource(new StringReader(candidate)), new org.xml.sax.helpers.DefaultHandler());
      return candidate;
    } catch (Exception ex) {
      return xml + escape(content, false) + "</content></notification>";
    }
  }

  private Templates templates() throws FoundationException, TransformerException {
    File webapp;
    try {
      // getContextPath() throws IllegalStateException before the settings are set up; here that
      // becomes a FoundationException.
      webapp = new File(Settings.getContextPath());
    } catch (IllegalStateException ex) {
      throw new FoundationException("Settings are not initialised: no email templates");
    }
    String global = GlobalSettings.getGlobalTemplate();
    // The default template is used when it is asked for or no global template is set.
    Template t = this.defaultTemplates || global == null ? Template.DEFAULT : new Template(global);
    File file = TemplateFiles.findFile(t, webapp, "/email/" + this.template.filename() + ".xsl");
    if (file == null) throw new FoundationException("Email template not found: email/" + this.template.filename() + ".xsl");
    String key = file.getAbsolutePath() + '@' + file.lastModified();
    Templates xslt = CACHE.get(key);
    // Get and put are separate steps, so two threads may compile the same file; either result
    // serves, and the last one stored stays. Compiled Templates can be shared between threads.
    if (xslt == null) {
      xslt = TransformerFactory.newInstance().newTemplates(new StreamSource(file));
      CACHE.put(key, xslt);
    }
    return xslt;
  }

  private static String senderDomain() {
    // emailSenderDomain first, then emailDomain, then the website address.
    String domain = GlobalSettings.getString("emailSenderDomain", GlobalSettings.getString("emailDomain", ""));
    return domain.isEmpty() || "pshosts".equals(domain) ? GlobalSettings.getWebsiteAddress() : domain;
  }

  private static String fullName(Member member) {
    // For example, first name "Ann" with no surname gives "Ann". With neither, the username is
    // used, or "" if there is none.
    String name = ((member.getFirstName() == null ? "" : member.getFirstName()) + " "
        + (member.getSurname() == null ? "" : member.getSurname())).trim();
    return name.isEmpty() && member.getUsername() != null ? member.getUsername() : name;
  }

  private static InternetAddress address(@Nullable String email, @Nullable String name) {
    try {
      // Strict parsing: a null email is parsed as "" and fails, so this method never returns an
      // empty address.
      InternetAddress a = new InternetAddress(email == null ? "" : email, true);
      // A display name is added only when not empty, and encoded as UTF-8 where the header needs
      // it.
      if (name != null && !name.isEmpty()) a.setPersonal(name, StandardCharsets.UTF_8.name());
      return a;
    } catch (AddressException | UnsupportedEncodingException ex) {
      // The exception is unchecked: sender addresses built from the domain setting throw here if
      // the domain gives no valid address.
      throw new IllegalArgumentException("Invalid email address: " + email, ex);
    }
  }

  /**
   * The text of HTML: Lucene's HTML filter drops the tags, turns line breaks and block elements
   * into new lines and decodes every character entity.
   */
  private static String htmlToText(String html) {
    StringWriter text = new StringWriter();
    try (Reader reader = new HTMLStripCharFilter(new StringReader(html))) {
      reader.transferTo(text);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    // Runs of spaces and tabs become one space, spaces around line breaks go, and at most one
    // blank line is kept. For example, "a \t b \n\n\n\n c" gives "a b\n\nc".
    return text.toString().replaceAll("[ \\t]+", " ").replaceAll(" *\n *", "\n").replaceAll("\n{3,}", "\n\n");
  }

  private static String escape(String s, boolean attribute) {
    // '&' goes first so that the entities added after it are not escaped again.
    String e = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    // Double quotes matter only inside attributes, which wrap() always puts in double quotes.
    return attribute ? e.replace("\"", "&quot;") : e;
  }

}
