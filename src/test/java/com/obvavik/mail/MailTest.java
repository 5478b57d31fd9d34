/*
 * Exercises outgoing mail, previews, samples, permalinks and incoming mail against the shared test
 * server. An in-process SMTP server, listening on the server's SMTP port, catches whatever the
 * application sends. Each received message is stored as a recipient and raw-text pair in a static
 * list. Tests clear that list before sending and then poll it through await, so delivery by a
 * background thread is waited for rather than assumed. Incoming mail goes the other way: a message
 * is sent through JavaMail to the server's own mail port, and the test expects it to be passed on
 * to a group member.
 */
package com.obvavik.mail;

import static com.obvavik.MiscFixtures.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.MiscFixtures;
import com.obvavik.TestServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.server.SMTPServer;

/**
 * mail out (sent by the API, at once or by the notification thread), previews, samples,
 * permalinks and mail in.
 */
class MailTest {

  /** Recipient and raw message of each email received by the SMTP server. */
  private static final List<String[]> RECEIVED = new CopyOnWriteArrayList<>();

  /**
   * Started once before all tests and stopped after them, so it is shared by the whole class;
   * RECEIVED can hold mail from an earlier test until a test clears it.
   */
  private static SMTPServer smtp;

  private final TestServer server = TestServer.get();

  @BeforeAll
  static void startSmtp() {
    // Bound to the loopback address on the port the test server uses for its outgoing mail, so the
    // application's messages land here.
    smtp = SMTPServer.port(TestServer.get().smtpPort).bindAddress(InetAddress.getLoopbackAddress())
        .messageHandlerFactory(ctx -> new MessageHandler() {
          // A new handler is made for each SMTP session, so this list holds the recipient
          // addresses of one message only.
          private final List<String> to = new CopyOnWriteArrayList<>();

          @Override
          public void from(String from) {
          }

          @Override
          public void recipient(String recipient) {
            // Each recipient command adds one address; a message to two recipients later yields
            // two entries in RECEIVED that share the same raw text.
            this.to.add(recipient);
          }

          @Override
          public String data(InputStream data) throws java.io.IOException {
            // The whole DATA section, headers included, is kept as UTF-8 text so a test can parse
            // it back into a MimeMessage.
            String message = new String(data.readAllBytes(), StandardCharsets.UTF_8);
            // One entry per recipient lets await match on the address alone.
            for (String t : this.to) RECEIVED.add(new String[] {t, message});
            // Returning null accepts the message without a custom reply.
            return null;
          }

          @Override
          public void done() {
          }
        }).build();
    smtp.start();
  }

  @AfterAll
  static void stopSmtp() {
    smtp.stop();
  }

  @Test
  void sendNowAndThroughTheNotificationThread() throws InterruptedException {
    // Loads the shared group fixture before any request is made against that group.
    MiscFixtures.acme(this.server);
    // Cleared after the fixture is loaded, so only mail caused by the requests below can match.
    RECEIVED.clear();
    // With notify-async false and an explicit recipient list, the server sends at once, and the
    // reply reports delayed="false".
    String res = ok(this.server.admin("POST", "/members/admin/groups/acme-docs/send-email.xml", "template", "external",
        "content", "<p>Release 2 is out.</p>", "subject", "Release", "notify", "recipients", "notify-async", "false",
        "recipients", "ann@example.org,bob@example.org")).body();
    assertTrue(res.contains("delayed=\"false\""), res);
    // The two recipients arrive as separate entries, so each one is awaited on its own.
    await(m -> m[0].equals("ann@example.org") && m[1].contains("Release 2 is out"));
    await(m -> m[0].equals("bob@example.org"));

    // Without notify-async false, the mail to the sender is queued for the notification thread;
    // the reply says delayed="true", and await polls until that thread delivers it.
    res = ok(this.server.admin("POST", "/members/admin/groups/acme-docs/send-email.xml", "template", "external",
        "content", "<p>Queued for later.</p>", "notify", "self")).body();
    assertTrue(res.contains("delayed=\"true\""), res);
    await(m -> m[0].equals("admin@localhost") && m[1].contains("Queued for later"));

    // An unknown notify value and an unknown template name are each rejected with 400.
    assertEquals(400, this.server.admin("POST", "/members/admin/groups/acme-docs/send-email.xml", "template", "external",
        "content", "<p>x</p>", "notify", "everyone").statusCode());
    assertEquals(400, this.server.admin("POST", "/members/admin/groups/acme-docs/send-email.xml", "template", "no-such-template",
        "content", "<p>x</p>").statusCode());
  }

  @Test
  void errorReport() throws InterruptedException {
    MiscFixtures.acme(this.server);
    RECEIVED.clear();
    // Reporting fails with 503 while the project has no error report address; the next call writes
    // that address into the project properties.
    assertEquals(503, this.server.admin("POST", "/report-error.xml", "content", "No address yet").statusCode());
    ok(this.server.admin("POST", "/groups/acme-docs/put-project-file.xml", "location", "/WEB-INF/config/template/acme/config/project.properties",
        "overwrite", "true", "content", "errorReportAddress=support@example.org\n"));
    // Once the address is set, the group-scoped report is sent, and the JSON reply carries
    // report-sent true.
    String res = ok(this.server.admin("POST", "/groups/acme-docs/report-error.json", "content", "The table of contents is empty")).body();
    assertTrue(res.contains("\"report-sent\":\"true\""), res);
    await(m -> m[0].equals("support@example.org") && m[1].contains("The table of contents is empty"));
  }

  @Test
  void previewAndSample() {
    MiscFixtures.acme(this.server);
    // The sample is notification XML for the external template; its email domain attribute must
    // match the test server's host.
    String sample = ok(this.server.admin("GET", "/sample-xml.xml", "name", "external")).body();
    assertTrue(sample.startsWith("<notification") && sample.contains("emaildomain=\"localhost\""), sample);
    assertEquals(404, this.server.admin("GET", "/sample-xml.xml", "name", "nothing").statusCode());

    // The sample is fed back as the preview content, so the preview needs no real notification
    // data.
    String preview = ok(this.server.admin("GET", "/groups/acme-docs/preview-email.xml", "template", "external",
        "content", sample, "subject", "Preview")).body();
    // The preview is rendered as HTML and includes text from the template; an unknown template
    // gives 400.
    assertTrue(preview.contains("<email-preview") && preview.contains("ready for review") && preview.contains("format=\"html\""), preview);
    assertEquals(400, this.server.admin("GET", "/groups/acme-docs/preview-email.xml", "template", "nothing", "content", sample).statusCode());
  }

  @Test
  void permalinks() {
    // Permalinks are called without credentials and answer with a redirect into the UI. The
    // parameters shape the target: comment 12 with fragment 3 becomes
    // discussions/12.html#fragment-3.
    HttpResponse<String> res = this.server.call("GET", "/email/comment", null, "group", "acme-docs", "comment", "12", "fragment", "3");
    assertEquals(302, res.statusCode());
    assertTrue(res.headers().firstValue("Location").orElse("").endsWith("/ps/ui/g/acme-docs/discussions/12.html#fragment-3"),
        res.headers().toString());
    // The permalink's query parameters are carried over to the redirect target.
    res = this.server.call("GET", "/email/mytasks", null, "sort", "due");
    assertTrue(res.headers().firstValue("Location").orElse("").endsWith("/ps/ui/account/tasks.html?sort=due"), res.headers().toString());
    assertEquals(404, this.server.call("GET", "/email/nothing", null).statusCode());
  }

  @Test
  void mailInIsSentOnToTheGroup() throws Exception {
    MiscFixtures.acme(this.server);
    // a member who gets the group's emails at once (the creator of a group gets none)
    this.server.admin("POST", "/groups/acme-docs/create-membership.xml", "username", "carol", "email", "carol@example.org",
        "firstname", "Carol", "surname", "Reader", "password", "C4rol!Reads#Docs", "auto-activate", "true",
        "notification", "immediate", "welcome-email", "false");
    // Cleared after the membership is created, so only mail passed on from the message below
    // counts.
    RECEIVED.clear();
    // This JavaMail session points at the server's incoming mail port, not at the capture server.
    Properties props = new Properties();
    props.put("mail.smtp.host", "localhost");
    props.put("mail.smtp.port", String.valueOf(this.server.mailPort));
    Session session = Session.getInstance(props);
    MimeMessage message = new MimeMessage(session);
    message.setFrom(new InternetAddress("admin@localhost"));
    message.setRecipient(Message.RecipientType.TO, new InternetAddress("acme-docs@localhost"));
    message.setSubject("Minutes");
    // The text is set as UTF-8 with a non-ASCII signature, so the test can check that the charset
    // survives the trip through the server.
    message.setText("The minutes of the meeting are attached.\nThanks, Benny Ødegård", "UTF-8");
    // Mail to the group's address is passed on to members with immediate notification; the group's
    // creator gets none.
    Transport.send(message);
    String raw = await(m -> m[0].equals("carol@example.org") && m[1].contains("Minutes"));
    // its text reads as written, and carries carol's link to stop the notifications of the group
    MimeMessage mail = new MimeMessage(session, new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8)));
    // The forwarded mail is multipart, and its first body part is the plain text.
    String text = (String) ((Multipart) mail.getContent()).getBodyPart(0).getContent();
    // SMTP line ends are CRLF, so carriage returns are removed before the signature line is
    // compared.
    assertTrue(text.replace("\r", "").contains("Thanks, Benny Ødegård\n"), text);
    // Group 1 captures the service path without the /ps prefix and group 2 the token, so each can
    // be reused and compared on its own.
    Matcher link = Pattern.compile("/ps(/email/unsubscribe\\?group=acme-docs&token=)(\\S+)").matcher(text);
    assertTrue(link.find(), text);
    // Following the emailed link redirects to the UI unsubscribe page with the same token.
    HttpResponse<String> res = this.server.call("GET", link.group(1) + link.group(2), null);
    assertTrue(res.headers().firstValue("Location").orElse("").endsWith("/ps/ui/unsubscribe.html?group=acme-docs&token=" + link.group(2)),
        res.headers().toString());
    // The token alone, with no credentials, sets the member's notification to none; the reply
    // names the member's email and the new setting.
    String body = ok(this.server.call("POST", "/service/unsubscribe.xml", null, "group", "acme-docs", "token", link.group(2),
        "notification", "none")).body();
    // The body is lower-cased so the notification value matches in either case.
    assertTrue(body.contains("email=\"carol@example.org\"") && body.toLowerCase().contains("notification=\"none\""), body);

    // A message to a group that does not exist should be refused by the server with SMTP 550,
    // which Transport.send raises as a MessagingException.
    message.setRecipient(Message.RecipientType.TO, new InternetAddress("no-such-group@localhost"));
    MessagingException refused = null;
    try {
      Transport.send(message);
    } catch (MessagingException ex) {
      refused = ex;
    }
    // The 550 may show in the exception message or only in its string form, so both are checked.
    assertTrue(refused != null && String.valueOf(refused.getMessage()).contains("550") || refused != null && refused.toString().contains("550"),
        String.valueOf(refused));
  }

  /**
   * Polls RECEIVED up to 100 times, 100 ms apart (about ten seconds in all), and returns the raw
   * text of the first matching entry in arrival order.
   */
  private static String await(Predicate<String[]> match) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      for (String[] m : RECEIVED) if (match.test(m)) return m[1];
      Thread.sleep(100);
    }
    // On timeout, every received mail is listed, each cut to 400 characters, so the failure shows
    // what did arrive.
    StringBuilder got = new StringBuilder();
    for (String[] m : RECEIVED) got.append(m[0]).append(": ").append(m[1], 0, Math.min(m[1].length(), 400)).append("\n");
    throw new AssertionError("No such email; received:\n" + got);
  }

}
