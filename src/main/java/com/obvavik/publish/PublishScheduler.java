package com.obvavik.publish;

import com.obvavik.base.FoundationException;
import com.obvavik.base.util.XMLHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The publish scheduler
 *
 */
public final class PublishScheduler {

  /**
   * The single instance of the Publish Scheduler.
   */
  private static final PublishScheduler INSTANCE = new PublishScheduler();

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PublishScheduler.class);

  /**
   * The scheduler thread.
   */
  private PublishSchedulerThread thread = null;

  /**
   * The list of events.
   */
  private final List<PublishEvent> events = new CopyOnWriteArrayList<>();

  /**
   * @return the single instance of the publish scheduler.
   */
  public static PublishScheduler getInstance() {
    return INSTANCE;
  }

  /**
   * The thread object is created here but not started; callers run the Runnable from getThread().
   */
  private PublishScheduler() {
    /* Create the thread. */
    this.thread = new PublishSchedulerThread(this);
  }

  /**
   * Adds the schedule and populates the default parameters.
   *
   * @param project      The project for the event to be added.
   * @param scheduleFile The file for the schedule.
   */
  public void addSchedule(String project, File scheduleFile) {
    Iterator<PublishEvent> loaded = null;
    FileInputStream in = null;
    try {
      LOGGER.debug("Adding schedule {} with project {} ", scheduleFile, project);
      in = new FileInputStream(scheduleFile);
      PublishScheduleHandler handler = new PublishScheduleHandler(project);
      XMLHelpers.parse(in, handler);
      loaded = handler.getEvents();
    } catch (FoundationException ex) {
      LOGGER.warn("Failed to parse publish scheduler file {}", scheduleFile.getAbsolutePath(), ex);
      return;
    } catch (IOException ex) {
      LOGGER.error("Failed to load publish scheduler file {}", scheduleFile.getAbsolutePath(), ex);
      return;
    } finally {
      // The stream is closed whatever the parse outcome; a failed parse leaves the event list
      // unchanged.
      IOUtils.closeQuietly(in);
    }

    if (!loaded.hasNext()) {
      LOGGER.debug("No events found");
    }

    while (loaded.hasNext()) {
      PublishEvent event = loaded.next();
      // only events with a description are added
      if (event.getDescription() == null) {
        LOGGER.error("Invalid event has no description");
      } else {
        this.events.add(event);
        LOGGER.debug("Found new event {}", event.getDescription());
      }
    }
  }

  /**
   * @return the collection of events loaded.
   */
  public Collection<PublishEvent> getEvents() {
    return this.events;
  }

  /**
   * @return the thread this scheduler is running with.
   */
  public Runnable getThread() {
    return this.thread;
  }

  /**
   * Sets the status of the specified event.
   *
   * @param eventID The event ID.
   * @param status  The status for this event.
   */
  public void setEventStatus(String eventID, String status) {
    if (eventID == null) return;
    // Only the first event with a matching process ID is updated.
    for (PublishEvent event : this.events) {
      if (eventID.equals(event.getProcessID())) {
        event.setLastStatus(status);
        break;
      }
    }
  }

  public static void reloadAllEvents(File webInf) {
    // Events are cleared first, so a reload replaces the list instead of adding duplicates.
    INSTANCE.events.clear();

    // go through all project templates
    File templateDirs = new File(webInf, "config" + File.separator + "template");
    if (templateDirs.exists() && templateDirs.isDirectory()) {
      for (File templateDir : templateDirs.listFiles()) {
        if (templateDir.isDirectory()) {
          File scheduleFile = new File(templateDir, "publish/schedule-config.xml");
          if (scheduleFile.exists()) {
            String project = templateDir.getName();
            // The project name is the template folder name up to the first dot, e.g. "acme.v2"
            // gives "acme".
            if (project.indexOf('.') != -1) {
              project = project.substring(0, project.indexOf('.'));
            }
            INSTANCE.addSchedule(project, scheduleFile);
          }
        }
      }
    }
  }
}
