/*
 * Starts an in-process SMTP server on a free loopback port and builds a throwaway web application
 * whose settings point at it, with copies of the shipped email templates. Settings is then
 * initialised from a proxy ServletContext over that folder. Each test builds a message with
 * EmailSender in order: XML source, content, sender, subject, recipients and headers, then send.
 * The server's handler stores each message in a shared list, which the test polls because delivery
 * can finish after send returns.
 */
package com.obvavik.base.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.server.SMTPServer;

class EmailSenderTest {

  /** The messages received: envelope recipient, then raw data. */
  static final List<String[]> RECEIVED = new CopyOnWriteArrayList<>();

  /**
   * Started once for the whole class and stopped after all tests.
   */
  static SMTPServer server;

  @TempDir
  static Path webapp;

  @BeforeAll
  static void startServer() throws IOException {
    // Port 0 lets the system choose a free port, which getPortAllocated reads back for the
    // settings file.
    server = SMTPServer.port(0).bindAddress(java.net.InetAddress.getLoopbackAddress())
        .messageHandlerFactory(ctx -> new MessageHandler() {
          // Set by recipient before data runs, so each stored entry pairs the raw message with its
          // envelope recipient. With several recipients, only the last would be kept.
          private String to = "";

          @Override
          public void from(String from) {
          }

          @Override
          public void recipient(String recipient) {
            this.to = recipient;
          }

          @Override
          public String data(InputStream data) throws IOException {
            RECEIVED.add(new String[] {this.to, new String(data.readAllBytes(), StandardCharsets.UTF_8)});
            return null;
          }

          @Override
          public void done() {
          }
        }).build();
    server.start();
    // A web application with the SMTP settings and the email templates
    Path config = Files.createDirectories(webapp.resolve("WEB-INF/config"));
    Files.writeString(config.resolve("global.properties"), "smtpServerAddress=localhost\nsmtpServerPort="
        + server.getPortAllocated() + "\nemailDomain=example.test\nwebSiteAddress=localhost\n");
    Path email = Files.createDirectories(webapp.resolve("WEB-INF/template/default/email"));
    // Copies the real template files from the source tree, so the test must run from the project
    // root.
    try (Stream<Path> files = Files.list(Path.of("src/main/webapp/WEB-INF/template/default/email"))) {
      for (Path f : files.toList()) Files.copy(f, email.resolve(f.getFileName()));
    }
    // The proxy answers only getRealPath, with the temporary folder for any argument, and
    // getContextPath. Every other method returns null.
    ServletContext context = (ServletContext) Proxy.newProxyInstance(EmailSenderTest.class.getClassLoader(),
        new Class<?>[] {ServletContext.class}, (proxy, method, args) -> switch (method.getName()) {
          case "getRealPath" -> webapp.toString();
          case "getContextPath" -> "/ps";
          default -> null;
        });
    // Must run before any EmailSender is built so the SMTP host, port and email domain are in
    // place.
    Settings.init(context, false);
  }

  @AfterAll
  static void stopServer() {
    server.stop();
  }

  private static Group group() {
    Group g = new Group();
    g.setName("acme-dev");
    return g;
  }

  @Test
  void reachesTheServer() throws Exception {
    EmailSender sender = new EmailSender(EmailTemplate.EXTERNAL);
    sender.setNotificationAttributes(java.util.Map.of("name", "external"));
    // The text holds markup characters, and the received message must show them escaped as
    // entities.
    sender.setXMLSource("Hello <team> & all", false, true);
    sender.createContent(null, group());
    sender.setFromSystem();
    sender.setDefaultSubject("acme-dev", "Greetings");
    sender.addRecipient("someone@example.test", null, group());
    sender.setHeadersFromContent(null);
    // The subject gets the group name in square brackets as a prefix.
    assertEquals("[acme-dev] Greetings", sender.getHeaders().get("Subject"));
    assertTrue(sender.getTextContent().contains("Hello <team> & all"));
    sender.send();
    // Waits up to about two seconds, 100 tries of 20 ms, for the server to hand over the message.
    for (int i = 0; i < 100 && RECEIVED.isEmpty(); i++) Thread.sleep(20);
    assertEquals(1, RECEIVED.size());
    assertEquals("someone@example.test", RECEIVED.getFirst()[0]);
    String data = RECEIVED.getFirst()[1];
    assertTrue(data.contains("Subject: [acme-dev] Greetings"), data);
    // setFromSystem gives a sender address in the email domain written to the settings file.
    assertTrue(data.contains("system@example.test"), data);
    assertTrue(data.contains("Hello &lt;team&gt; &amp; all"), data);
  }

  @Test
  void everyTemplateTransforms() throws Exception {
    // Each template is run against a minimal notification naming its own file and must produce
    // HTML content.
    for (EmailTemplate t : EmailTemplate.values()) {
      EmailSender sender = new EmailSender(t);
      sender.setXMLSource("<notification name=\"" + t.filename() + "\"><member username=\"jo\" firstname=\"Jo\" surname=\"Doe\"/>"
          + "<group name=\"acme-dev\"/></notification>", true, true);
      sender.createContent(null, group());
      assertNotNull(sender.getHTMLContent(), t.filename());
    }
  }

  @Test
  void refusesWithoutRecipientOrTemplate() throws Exception {
    EmailSender sender = new EmailSender(EmailTemplate.EXTERNAL);
    sender.setXMLSource("<notification name=\"external\"><content>x</content></notification>", true, true);
    sender.createContent(null, group());
    // No recipient has been added yet, so send refuses with EmailException.
    assertThrows(EmailException.class, sender::send);
    // An invalid address is dropped without an exception and without being added.
    sender.addRecipient("not an address", null, group());
    assertTrue(sender.getRecipientTos().isEmpty());
    assertNull(EmailTemplate.forFilename("unknown"));
    // forFilename matches the full file name including its extension, and an unknown name gives
    // null.
    assertEquals(EmailTemplate.NEW_URI, EmailTemplate.forFilename("new-uri.xsl"));
    assertTrue(Emails.isAddress("a@example.test"));
    assertTrue(!Emails.isAddress("a@") && !Emails.isAddress(null));
  }

}
