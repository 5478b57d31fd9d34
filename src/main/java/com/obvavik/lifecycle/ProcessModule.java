/*
 * Starts and stops the application's background work. init registers the publication update queue
 * for change events and restores scheduled publish events from WEB-INF. It then starts the
 * publication, publish-scheduler and optional notification and reminder threads through the
 * background threads manager, and finally starts the file cleaners. stop tears down in a fixed
 * order: file cleaners first, then the process manager's threads, then the background threads
 * manager.
 */
package com.obvavik.lifecycle;

import com.obvavik.NotificationThread;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.publication.UpdateQueue;
import com.obvavik.base.publication.UpdateThread;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.comment.ReminderThread;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.publish.PublishScheduler;
import com.obvavik.publisher.utils.FilesCleanerThread;
import com.obvavik.thread.BackgroundThreadsManager;

import java.io.File;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles starting and stopping background processes.
 */
public final class ProcessModule implements LifeCycleTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessModule.class);

  @Override
  public String name() {
    return "process";
  }

  @Override
  public void init(final ServletContext context) {
    BackgroundThreadsManager bm = BackgroundThreadsManager.getInstance();

    // The UpdateQueue is notified on changes, and the UpdateThread is responsible for processing
    ChangesManager.registerListener(UpdateQueue.singleton());
    // The queue is registered before this thread starts, so the thread begins with change events
    // already feeding it.
    bm.start(new UpdateThread(), "ps-background-publication");

    // Restore any scheduled publication events
    PublishScheduler.reloadAllEvents(new File(context.getRealPath("/WEB-INF")));
    // Events are reloaded from disk first, so the scheduler thread starts with the restored events
    // in place.
    bm.start(PublishScheduler.getInstance().getThread(), "ps-background-publish-scheduler");

    // Should we do email notifications?
    boolean hasNotifications = GlobalSettings.getBoolean("notifyProcess", true);
    // This is on by default, so notifications run unless the setting is explicitly false.
    if (hasNotifications)
      bm.start(new NotificationThread(), "ps-background-notification");

    // Should we do email reminders?
    boolean hasReminders = GlobalSettings.getBoolean("reminderNotification", false);
    // This is off by default, so reminders run only when the setting is explicitly true.
    if (hasReminders)
      bm.start(new ReminderThread(), "ps-background-reminder");

    // Start cleaning files
    LOGGER.info("Publisher: Starting file cleaners");
    // The cleaners are started directly rather than through the background threads manager, which
    // is why stop halts them with their own call.
    FilesCleanerThread.startSessionFilesCleaner();
    FilesCleanerThread.startWorkingFilesCleaner();
  }

  @Override
  public void stop(final ServletContext context) {
    LOGGER.info("Stopping file cleaners");
    FilesCleanerThread.stopAllFilesCleaner();
    LOGGER.info("File cleaners stopped");

    LOGGER.info("Stopping process threads");
    ProcessManager.getInstance().shutdown();
    LOGGER.info("Process threads stopped");

    LOGGER.info("Stopping background threads");
    BackgroundThreadsManager.getInstance().shutdown();
    LOGGER.info("Background stopped");

  }

}
