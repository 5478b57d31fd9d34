package com.obvavik.member;

import com.obvavik.TestServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.server.SMTPServer;

/**
 * The SMTP server that the test server sends its mail to (TestServer.smtpPort), started once for
 * the member tests; it keeps each message as its recipient and raw data.
 */
final class MailTrap {

  private static final List<String[]> RECEIVED = new CopyOnWriteArrayList<>();

  private static boolean started = false;

  private MailTrap() {
  }

  /**
   * Starts the server unless started.
   */
  static synchronized void start(TestServer server) {
    if (started) return;
    SMTPServer smtp = SMTPServer.port(server.smtpPort).bindAddress(InetAddress.getLoopbackAddress())
        .messageHandlerFactory(ctx -> new MessageHandler() {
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
    smtp.start();
    started = true;
  }

  /**
   * Waits a little for a message to the address.
   *
   * @return the raw message, or null if none came
   */
  static String waitFor(String to) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      for (String[] m : RECEIVED) {
        if (m[0].equalsIgnoreCase(to)) {
          RECEIVED.remove(m);
          return m[1];
        }
      }
      Thread.sleep(50);
    }
    return null;
  }
}
