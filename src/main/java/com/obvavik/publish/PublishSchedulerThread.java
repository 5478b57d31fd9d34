package com.obvavik.publish;

import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.util.Date;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The thread that runs checking for new events.
 *
 */
public final class PublishSchedulerThread implements Runnable {

  /**
   * The timeout of the scheduler in millis.
   */
  private static final long TIMEOUT_IN_MILLIS = 86400000; // one day

  /**
   * The delay between checks (in millis).
   */
  private static final long DELAY_IN_MILLIS = 5000; // 5 seconds

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PublishSchedulerThread.class);

  /**
   * The scheduler related to this thread.
   */
  private final PublishScheduler scheduler;

  /**
   * Create a new thread.
   *
   * @param dad the scheduler this thread belongs to.
   */
  public PublishSchedulerThread(PublishScheduler dad) {
    this.scheduler = dad;
  }

  /**
   * Run the scheduling thread.
   */
  @Override
  public void run() {
    LOGGER.info("Publish Scheduler Thread Started");
    scheduling:
    while (true) {
      // Each pass walks all events, then waits five seconds before the next pass.
      for (PublishEvent event : this.scheduler.getEvents()) {
        // Check the timeout to restart if necessary
        if (event.isCurrentlyRunning() && !event.isManual()) {
          // current running event started more than 24 hours ago
          if ((System.currentTimeMillis() - event.getLastStartedDate().getTime()) > TIMEOUT_IN_MILLIS) {
            // mark as timeout
            event.setCurrentlyRunning(false);
            event.setLastStatus("timeout expired");
          }
        }
        // Running events are polled every pass to check progress; others start only once their
        // next date has passed.
        if (event.isCurrentlyRunning() || (!event.isPaused() && !event.isExpired() && event.getNextDate().before(new Date()))) {
          publishEvent(event);
        }
        // check for interruption
        if (Thread.interrupted()) break scheduling; // stops the thread
      }
      try {
        // pause
        Thread.sleep(DELAY_IN_MILLIS);
      } catch (InterruptedException ex) {
        // stop the thread
        break;
      }
    }
    LOGGER.info("Publish Scheduler Thread Stopped");
  }

  /**
   * Publishes the specified event.
   *
   * @param event The event to be published.
   */
  public static void publishEvent(@Nullable PublishEvent event) {

    if (event == null) return;

    // An event already running is only checked, not published again.
    Publisher.PublisherAction action = event.isCurrentlyRunning()? Publisher.PublisherAction.CHECK : Publisher.PublisherAction.PUBLISH;

    // create a new publisher using default properties
    Publisher publisher = new Publisher(action);
    publisher.setProcessID(event.getProcessID());

    publisher.setConfigProjectName(event.getProject());
    publisher.setSourceType("schedule");
    publisher.setTarget(event.getTarget());
    // The start time is sent as a parameter and returned by the server as 'ps-started' in the
    // response.
    publisher.setParameter("ps-started", String.valueOf(System.currentTimeMillis()));

    // add parameters to publisher
    for (String paramname : event.getParameterNames()) {
      // default the name of the parameter
      String name = "ps-param-" + paramname;
      // No need to prefix some names
      if ("ps-log-level".equals(paramname)) {
        name = "log-level";
      } else if ("ps-download-working".equals(paramname)) {
        name = "download-working";
      }
      // then add parameter
      publisher.setParameter(name, event.getParameterValue(paramname));
    }

    // open the database
    final Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException e) {
      LOGGER.error("Failed to open database", e);
      return;
    }

    Transaction tr = null;
    try {
      tr = new Transaction(db);
      tr.begin();

      // set the group
      Group grp = DatabaseQuery.getGroupByName(db, event.getProject());
      if (grp == null) {
        event.setLastStatus("error");
        LOGGER.error("Could not publish event {} because there is no project with name {}", event.getDescription(), event.getProject());
        tr.abort();
        return;
      }
      publisher.setGroup(grp);

      // For a scheduled run the start time is set to the planned date, not the actual time, so the
      // next date follows the schedule.
      if (!event.isCurrentlyRunning() && !event.isManual()) {
        // set the last started to the next date
        event.setLastStartedDate(event.getNextDate());
      }
      if (action == Publisher.PublisherAction.PUBLISH) {
        event.setLastStatus("in-progress");
      }

      // associate the publisher with specified user
      String username = event.getUsername();
      // A user token is issued only when a run starts, not when checking a run already in
      // progress.
      if (!event.isCurrentlyRunning() && !Strings.isEmpty(username)) {
        Member member = DatabaseQuery.getMemberByUsername(db, username);
        if (member == null) {
          event.setLastStatus("error");
          LOGGER.error("Could not publish event {} because there is no member with username {}", event.getDescription(), username);
          tr.abort();
          return;
        }
        AccessToken token = AccessTokenManager.singleton().issueInternal("publisher", member.getId(), 24L);
        publisher.setUsername(member.getUsername());
        publisher.setUserID(member.getId().toString());
        publisher.setUserFirstname(member.getFirstName());
        publisher.setUserSurname(member.getSurname());
        publisher.setUserToken(token.token());
      }

      // run the publish
      publisher.run();

      // now we can determine status
      event.setCurrentlyRunning(PublishJobs.hasJob(publisher.getProcessID()));
      tr.commit();

    } catch(Exception ex) {
      event.setLastStatus("error");
      LOGGER.error("Error when publishing event {}", event.getDescription(), ex);
      tr.abort();
    } finally {
      db.close();
    }
  }

}
