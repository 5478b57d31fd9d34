package com.obvavik.member;

import com.obvavik.TestServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.server.SMTPServer;

/**
 * The SMTP server that the test server sends its mail to (TestServer.smtpPort), started once for
 * the member tests; it keeps each message as its recipient and raw data.
 */
public final class MailTrap {

  /**
   * The SMTP handler adds to this list while test threads read and remove from it. A copy-on-write
   * list lets both happen without locking. Each entry is {recipient, raw message}.
   */
  private static final List<String[]> RECEIVED = new CopyOnWriteArrayList<>();

  /**
   * Read and written only inside the synchronized start.
   */
  private static boolean started = false;

  private MailTrap() {
  }

  /**
   * Starts the server unless started.
   */
  public static synchronized void start(TestServer server) {
    // Several test classes call this. The port can be bound only once, so later calls return here.
    if (started) return;
    SMTPServer smtp = SMTPServer.port(server.smtpPort).bindAddress(InetAddress.getLoopbackAddress())
        .messageHandlerFactory(ctx -> new MessageHandler() {
          private String to = "";

          @Override
          public void from(String from) {
          }

          @Override
          public void recipient(String recipient) {
            // Only the last recipient is kept, so a message sent to several addresses is filed
            // under the last one.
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
    smtp.start();
    started = true;
  }

  /**
   * Waits a little for a message to the address.
   *
   * @return the raw message, or null if none came
   */
  public static String waitFor(String to) throws InterruptedException {
    // At most 100 tries at 50 ms each, about five seconds.
    for (int i = 0; i < 100; i++) {
      for (String[] m : RECEIVED) {
        // Recipients are matched ignoring case.
        if (m[0].equalsIgnoreCase(to)) {
          // The match is removed so a later wait for the same address does not get it again. The
          // oldest match is returned first.
          RECEIVED.remove(m);
          return m[1];
        }
      }
      Thread.sleep(50);
    }
    return null;
  }

  /**
   * @param raw a message as received
   *
   * @return the confirmation code in its text, or null if none
   */
  static String token(String raw) throws IOException, MessagingException {
    MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()),
        new java.io.ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8)));
    StringBuilder text = new StringBuilder();
    collect(message.getContent(), text);
    // Takes the code either as plain text or right after <b> in an HTML part. Letters, digits,
    // underscore and hyphen only.
    Matcher m = Pattern.compile("confirmation code: (?:<b>)?([A-Za-z0-9_-]+)").matcher(text);
    return m.find() ? m.group(1) : null;
  }

  /**
   * Walks nested multiparts depth first, appending each leaf part's content followed by a newline.
   */
  private static void collect(Object content, StringBuilder text) throws IOException, MessagingException {
    if (content instanceof Multipart multipart) {
      for (int i = 0; i < multipart.getCount(); i++) {
        BodyPart part = multipart.getBodyPart(i);
        collect(part.getContent(), text);
      }
    } else {
      text.append(content).append('\n');
    }
  }
}
