package com.obvavik;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.EmailSender;
import com.obvavik.base.mail.Emails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background thread that sends the emails queued asynchronously (see {@link Emails}), one at a
 * time, until interrupted; the emails still queued then are sent before it stops.
 */
public final class NotificationThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(NotificationThread.class);

  @Override
  public void run() {
    // Marked as the consumer for the whole loop and cleared in the finally block, so the mark
    // never outlives the thread.
    Emails.setQueueConsumer(true);
    LOGGER.info("Notification thread started");
    try {
      while (!Thread.currentThread().isInterrupted()) {
        // The wait is bounded, so a null result only means nothing came in time, and the loop then
        // checks the interrupt flag again.
        EmailSender email = Emails.take(1000);
        if (email != null) send(email);
      }
    } catch (InterruptedException ex) {
      // Restores the flag that the exception cleared, so the drain below and the caller still see
      // the interrupt.
      Thread.currentThread().interrupt();
    } finally {
      Emails.setQueueConsumer(false);
      // Send what is left rather than lose it
      try {
        // take(0) does not wait, so the drain stops at the first empty poll instead of blocking
        // shutdown.
        for (EmailSender email = Emails.take(0); email != null; email = Emails.take(0)) send(email);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
      LOGGER.info("Notification thread stopped");
    }
  }

  private static void send(EmailSender email) {
    // A failure is only logged, so one bad email cannot end the thread or stop the drain.
    try {
      email.send();
    } catch (EmailException | RuntimeException ex) {
      LOGGER.error("Failed to send queued {} email to {}", email.getTemplate().filename(), email.getRecipientTos(), ex);
    }
  }

}
