package com.obvavik.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.subethamail.smtp.RejectException;

class IncomingMailHandlerTest {

  @AfterEach
  void reset() {
    IncomingMailHandler.setShutdown(false);
  }

  @Test
  void readsTheMessage() throws Exception {
    String raw = "From: Jo Doe <jo@example.test>\r\nTo: acme-dev@example.test\r\nSubject: Weekly notes\r\n"
        + "MIME-Version: 1.0\r\nContent-Type: multipart/alternative; boundary=b1\r\n\r\n"
        + "--b1\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nThe notes are ready.\r\n"
        + "--b1\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n<p>The notes are ready.</p>\r\n--b1--\r\n";
    IncomingMailHandler.Received r = IncomingMailHandler.parse(new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8)));
    assertEquals("jo@example.test", r.from());
    assertEquals("Weekly notes", r.subject());
    assertEquals("The notes are ready.", r.text());
  }

  @Test
  void refusesWhileShuttingDown() {
    IncomingMailHandler.setShutdown(true);
    RejectException ex = assertThrows(RejectException.class, () -> new IncomingMailHandler().from("jo@example.test"));
    assertEquals(421, ex.getCode());
  }

  @Test
  void refusesAnInvalidRecipient() throws Exception {
    IncomingMailHandler handler = new IncomingMailHandler();
    handler.from("jo@example.test");
    assertEquals(553, assertThrows(RejectException.class, () -> handler.recipient("no-domain")).getCode());
  }

}
