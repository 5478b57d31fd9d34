package com.obvavik.system;

import com.obvavik.base.logback.RecentLogs;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emails the errors of the log to an administrator address.
 *
 * <p>Every {@code errorLogReportInterval} minutes (default 60), the errors logged since the last
 * report (as kept by the recent log) are sent to the global setting {@code errorLogReportAddress};
 * without that address, or with emails disabled, nothing is sent.
 */
public final class ErrorLogReporter {

  private static final Logger LOGGER = LoggerFactory.getLogger(ErrorLogReporter.class);

  private static ErrorLogReporter instance = null;

  private final Thread thread;

  /**
   * The first report covers only errors logged after the reporter was created.
   */
  private volatile long lastReport = System.currentTimeMillis();

  private ErrorLogReporter() {
    this.thread = new Thread(this::loop, "ps-error-log-reporter");
    this.thread.setDaemon(true);
    this.thread.start();
  }

  /**
   * @return the reporter, created and started on first call.
   */
  public static synchronized ErrorLogReporter singleton() {
    if (instance == null) instance = new ErrorLogReporter();
    return instance;
  }

  /**
   * Stops the reporter.
   */
  public void destroy() {
    this.thread.interrupt();
    synchronized (ErrorLogReporter.class) {
      if (instance == this) instance = null;
    }
  }

  private void loop() {
    try {
      while (!Thread.currentThread().isInterrupted()) {
        // The interval is read again before every wait, so a changed setting applies from the next
        // one; values below 1 are raised to 1 minute.
        Thread.sleep(TimeUnit.MINUTES.toMillis(Math.max(1, GlobalSettings.getLong("errorLogReportInterval", 60))));
        report();
      }
    } catch (InterruptedException ex) {
      // Keeps the interrupt flag set; an interrupt is how destroy ends this loop.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Sends the errors logged since the last report, if any.
   *
   * @return the number of errors reported
   */
  int report() {
    String address = GlobalSettings.getString("errorLogReportAddress", "");
    long since = this.lastReport;
    List<String> errors = RecentLogs.newInstance().errorsSince(since);
    // The report time moves only when a send is attempted, so errors kept while the address is
    // missing or emails are disabled are asked for again next time.
    if (errors.isEmpty() || !Emails.isAddress(address) || Emails.areDisabled()) return 0;
    // Set before sending, so errors of a failed send are not sent again.
    this.lastReport = System.currentTimeMillis();
    try (Database db = Database.open()) {
      Emails.sendErrorReport(db, address, null, errors.size() + " error(s) on "
          + GlobalSettings.getWebsiteAddress() + ":\n\n" + String.join("\n", errors), null, false);
      return errors.size();
    } catch (EmailException | DatabaseException ex) {
      LOGGER.warn("Unable to send the error log report: {}", ex.getMessage());
      return 0;
    }
  }

}
