/*
 * Runs until its thread is interrupted: it sleeps until the configured hour, sends reminders, then
 * works out the next wait. sendReminders asks the database for cross-links due in a window that
 * starts today. It drops those that are not workflows, are archived or are closed, and builds one
 * XML fragment per assignee. send wraps each fragment in a notification document and emails it
 * with the reminder template. All of this happens inside one transaction that is committed after
 * the emails are sent, or aborted if anything fails.
 */
package com.obvavik.comment;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.EmailSender;
import com.obvavik.base.mail.EmailTemplate;
import com.obvavik.base.mail.Emails;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background thread that emails each member, once a day, the open workflows assigned to them that
 * are due within the next days.
 *
 * <p>Global settings: {@code reminderHour}, the hour of the day the reminders go (default 7), and
 * {@code reminderDays}, how many days ahead a due date counts (default 1). Workflows whose status
 * is one of {@value #CLOSED_STATUSES} get no reminder.
 */
public final class ReminderThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReminderThread.class);

  /** The workflow statuses that need no reminder. */
  private static final String CLOSED_STATUSES = "Closed,Resolved,Terminated,Approved,Cancelled";

  @Override
  public void run() {
    LOGGER.info("Reminder thread started");
    try {
      while (!Thread.currentThread().isInterrupted()) {
        // The wait is worked out again on each loop, so a changed reminderHour applies from the
        // next run, and an interrupt during the sleep ends the loop.
        Thread.sleep(untilNextRun().toMillis());
        sendReminders();
      }
    } catch (InterruptedException ex) {
      // Sets the interrupt flag again, since catching the exception from sleep cleared it.
      Thread.currentThread().interrupt();
    }
    LOGGER.info("Reminder thread stopped");
  }

  private static Duration untilNextRun() {
    // Clamped because atTime accepts only hours 0 to 23, so a setting of 30 becomes 23 and -2
    // becomes 0.
    int hour = Math.max(0, Math.min(23, GlobalSettings.getInt("reminderHour", 7)));
    LocalDateTime now = LocalDateTime.now();
    LocalDateTime next = now.toLocalDate().atTime(hour, 0);
    // When the hour has already come, including exactly now, the run moves to tomorrow. At
    // 07:00:00 with hour 7, the next run is at 07:00 the next day.
    if (!next.isAfter(now)) next = next.plusDays(1);
    return Duration.between(now, next);
  }

  /**
   * Sends the reminders of today.
   *
   * @return the number of emails sent
   */
  static int sendReminders() {
    if (Emails.areDisabled()) return 0;
    int days = Math.max(1, GlobalSettings.getInt("reminderDays", 1));
    ZoneId zone = ZoneId.systemDefault();
    Date from = Date.from(LocalDate.now().atStartOfDay(zone).toInstant());
    // The window runs from the start of today to the start of today plus days + 1. With days = 1
    // it covers all of today and tomorrow, including items due earlier today.
    Date to = Date.from(LocalDate.now().plusDays(days + 1L).atStartOfDay(zone).toInstant());
    Set<String> closed = Set.of(CLOSED_STATUSES.split(","));
    int sent = 0;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      try {
        Query<XLink> q = db.getPersistenceManager().newQuery(XLink.class,
            "this.dueDate != null && this.dueDate >= :from && this.dueDate < :to && this.assignedTo != null");
        q.setOrdering("this.dueDate ascending");
        @SuppressWarnings("unchecked")
        Collection<XLink> due = (Collection<XLink>) q.execute(from, to);
        Map<Member, StringBuilder> byMember = new LinkedHashMap<>();
        for (XLink xl : due) {
          // Statuses must match a listed name exactly, including case. A null status is kept and
          // appears as "null" in the XML.
          if (!XLinks.isWorkflow(xl) || XLinks.isArchived(xl) || (xl.getStatus() != null && closed.contains(xl.getStatus()))) continue;
          Member m = xl.getAssignedTo();
          if (m == null || !Emails.isAddress(m.getEmail())) continue;
          // The title comes from the URI's display title, then the content title, then the
          // fallback "Workflow " plus the id.
          String title = xl.getUri() != null && xl.getUri().getDisplayTitle() != null ? xl.getUri().getDisplayTitle()
              : xl.getContentTitle() != null ? xl.getContentTitle() : "Workflow " + xl.getId();
          // Members keep the order they were first seen in, so since the query sorts by due date,
          // emails go out by each member's earliest due workflow. Title and status are escaped
          // because they go into XML attributes.
          byMember.computeIfAbsent(m, k -> new StringBuilder()).append("<workflow id=\"").append(xl.getId())
              .append("\" title=\"").append(escape(title)).append("\" status=\"").append(escape(String.valueOf(xl.getStatus())))
              .append("\" due=\"").append(xl.getDueDate().toInstant().atZone(zone).toLocalDate()).append("\"/>");
        }
        Group admin = DatabaseQuery.getAdminGroup(db);
        for (Map.Entry<Member, StringBuilder> e : byMember.entrySet()) {
          // With no admin group, nothing is sent, yet the transaction still commits and 0 is
          // returned.
          if (admin == null) break;
          if (send(e.getKey(), e.getValue().toString(), admin)) sent++;
        }
        // Commits only after every email has been attempted, because send failures are caught
        // inside send and only count as not sent.
        tr.commit();
      } catch (DatabaseException | RuntimeException ex) {
        // A RuntimeException in any member's send aborts the whole run, but emails already sent
        // stay sent and are not counted in the result.
        tr.abort();
        LOGGER.error("Failed to send workflow reminders", ex);
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to open the database for workflow reminders", ex);
    }
    if (sent > 0) LOGGER.info("Sent {} workflow reminder(s)", sent);
    return sent;
  }

  private static boolean send(Member member, String workflows, Group group) {
    Member m = member;
    String xml = "<notification name=\"reminder\"><member username=\"" + escape(String.valueOf(m.getUsername()))
        + "\" firstname=\"" + escape(m.getFirstName() == null ? "" : m.getFirstName()) + "\" surname=\""
        + escape(m.getSurname() == null ? "" : m.getSurname()) + "\"/>" + workflows + "</notification>";
    try {
      EmailSender sender = new EmailSender(EmailTemplate.REMINDER, true);
      // Each email's content is rendered from this XML through the template, so a
      // TransformerException means that member gets no reminder.
      sender.setXMLSource(xml, true, false);
      sender.createContent(m, group);
      sender.setFromSystem();
      sender.addRecipient(m, group);
      sender.setHeadersFromContent(null);
      sender.send();
      return true;
    } catch (com.obvavik.base.FoundationException | javax.xml.transform.TransformerException ex) {
      LOGGER.warn("Failed to send a workflow reminder to {}: {}", m.getUsername(), ex.getMessage());
      return false;
    }
  }

  private static String escape(String s) {
    // Ampersands are replaced first, so the entities added by the later replacements are not
    // escaped a second time.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

}
