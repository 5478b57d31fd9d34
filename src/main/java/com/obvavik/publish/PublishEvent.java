package com.obvavik.publish;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.MD5;
import com.obvavik.common.util.Strings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A scheduled publish event. Its settings are fixed once completeInitialisation has assigned a
 * process ID; after that only the pause, running, status and last-started state still change.
 */
public final class PublishEvent implements XMLWritable, UniversallyPrintable {

  private static final long HOUR = 3600000;

  public enum Repeat {
    /**
     * Factors are in milliseconds, so toDelayMs(3) on HOURS gives 10800000.
     */
    DAYS(24 * HOUR), HOURS(HOUR), MINUTES(60*1000);

    private final long factor;

    Repeat(long factor) {
      this.factor = factor;
    }

    /**
     * The product is a long, so large counts do not overflow int; a zero or negative count gives a
     * delay of zero or less, which computeNextDate treats as no repeat.
     */
    public long toDelayMs(int count) {
      return this.factor * count;
    }
  }

  /**
   * The project ID in the psml server of this event
   */
  private final String project;

  /**
   * The description of this event
   */
  private @Nullable String description = null;

  /**
   * The repetition type
   */
  private Repeat repeatType = Repeat.HOURS;

  /**
   * The event repeatDelay
   */
  private int repeatDelay = 0;

  /**
   * The start date of this event
   */
  private @Nullable Date startDate = null;

  /**
   * The end date of this event
   */
  private @Nullable Date endDate = null;

  /**
   * The next date for starting the event
   */
  private @Nullable Date nextDate = null;

  /**
   * The last date this event was started
   */
  private @Nullable Date lastStartedDate = null;

  /**
   * The days of the week that apply to the event
   */
  private @Nullable String daysOfWeek = null;

  /**
   * The days of the month that apply to the event
   */
  private @Nullable List<Integer> daysOfMonth = null;

  /**
   * The id of the target for this event
   */
  private @Nullable String target = null;

  /**
   * The username to use to run this event as
   */
  private @Nullable String username = null;

  /**
   * Whether this event is paused or not.
   * <p>When this is set to {@code true}, the event is not run until it is set to {@code false}}.
   */
  private boolean paused = false;

  /**
   * Whether this event is currently running or not.
   * @see #processID
   */
  private boolean currentlyRunning = false;

  /**
   * The id of the process for the event.
   *
   * <p>This is regenerated every time the event stops running
   */
  private @Nullable String processID = null;

  /**
   * The unique id of this event
   */
  private final String eventID;

  /**
   * The latest status for this event
   */
  private @Nullable String lastStatus = null;

  /**
   * Whether this is a manual event, for example launched via a webservice or the GUI
   */
  private boolean manual = false;

  /**
   * Custom parameters for this event
   */
  private final Map<String, String> parameters = new ConcurrentHashMap<>();

  /**
   * The event ID is derived from the current nano time, so two events created at once can still
   * get distinct IDs, but it does not depend on the project.
   */
  public PublishEvent(String project) {
    this.project = project;
    this.eventID = MD5.hash("id-"+System.nanoTime()).toLowerCase();
  }

  /**
   * Set the description for this event.
   *
   * @param description The description for this event
   */
  public void setDescription(String description) {
    // Every setter guarded this way silently ignores the call once a process ID exists, that is
    // after completeInitialisation.
    if (this.processID != null) return;
    this.description = description;
  }

  /**
   * Set the repeatDelay repetition for thie event
   *
   * @param delay  The delay value
   * @param repeat The unit for the repeatDelay
   */
  public void setRepeat(int delay, Repeat repeat) {
    if (this.processID != null) return;
    this.repeatDelay = delay;
    this.repeatType = repeat;
  }

  /**
   * Set the days of week to run this event
   *
   * @param days Days of week, comma separated
   */
  public void setDaysOfWeek(@Nullable String days) {
    if (this.processID != null) return;
    this.daysOfWeek = days;
  }

  /**
   * Set the days of month to run the event
   * @param days Days of month, comma separated
   */
  public void setDaysOfMonth(@Nullable String days) {
    if (this.processID != null) return;
    if (days == null) {
      this.daysOfMonth = null;
      return;
    }
    // Each comma-separated entry must be an integer with no spaces, or parseInt throws
    // NumberFormatException; the resulting list is unmodifiable.
    this.daysOfMonth = Stream.of(days.split(",")).map(Integer::parseInt).toList();
  }

  /**
   * Set the target name for this event
   *
   * @param target The target for this event
   */
  public void setTarget(String target) {
    if (this.processID != null) return;
    this.target = target;
  }

  /**
   * Set the username to run this event as.
   *
   * @param username The username to be used for accessing the server.
   */
  public void setUsername(String username) {
    if (this.processID != null) return;
    this.username = username;
  }

  /**
   * Set the start date for this event.
   *
   * @param start The start date of this event.
   */
  public void setStartDate(Date start) {
    if (this.processID != null) return;
    this.startDate = start;
  }

  /**
   * Set the end date of this event.
   *
   * @param end The end date for this event
   */
  public void setEndDate(Date end) {
    if (this.processID != null) return;
    this.endDate = end;
  }

  /**
   * Sets the latest status message for this event
   * @param lastStatus Last status for this event
   */
  public void setLastStatus(String lastStatus) {
    this.lastStatus = lastStatus;
  }

  /**
   * Add a custom parameter for this event
   * @param name Parameter name
   * @param value Parameter value
   */
  public void addParameter(String name, String value) {
    if (this.processID != null) return;
    this.parameters.put(name, value);
  }

  /**
   * @return The process ID of this event, which changes every time it is executed
   */
  public @Nullable String getProcessID() {
    return this.processID;
  }

  /**
   * @return The project id of this event
   */
  public String getProject() {
    return this.project;
  }

  /**
   * @return The latest status for this event or {@code null}
   */
  public @Nullable String getLastStatus() {
    return this.lastStatus;
  }

  /**
   * @return The custom parameters names for this event
   */
  @SuppressWarnings("null")
  public Collection<String> getParameterNames() {
    return this.parameters.keySet();
  }

  /**
   * Returns the value of a parameter, given its name.
   *
   * @param param The name of the parameter
   *
   * @return the value of the parameter or {@code null} if that parameter name is not found
   */
  public @Nullable String getParameterValue(String param) {
    return this.parameters.get(param);
  }

  /**
   * @return The event ID, it is used to retrieve the event elsewhere in the module.
   */
  public String getID() {
    return this.eventID;
  }

  /**
   * @return The description of the event
   */
  public @Nullable String getDescription() {
    return this.description;
  }

  /**
   * @return The target for the event
   */
  public @Nullable String getTarget() {
    return this.target;
  }

  /**
   * @return The username to log in the project server with
   */
  public @Nullable String getUsername() {
    return this.username;
  }

  /**
   * @return The days of the week that the event occurs on
   */
  public @Nullable String getDaysOfWeek() {
    return this.daysOfWeek;
  }

  /**
   * @return The start date of the event
   */
  public @Nullable Date getStartDate() {
    return this.startDate;
  }

  /**
   * An event is expired once its next run would fall on or after the end date; with no end date it
   * never expires.
   */
  public boolean isExpired() {
      return this.endDate != null && this.nextDate != null && !this.endDate.after(this.nextDate);
  }

  /**
   * @return The next date the event could run on as a suggestion
   */
  public @Nullable Date getNextDate() {
      return this.nextDate;
  }

  /**
   * @return The end date of the event
   */
  public @Nullable Date getEndDate() {
    return this.endDate;
  }

  /**
   * @return The date this event was last run
   */
  public @Nullable Date getLastStartedDate() {
    return this.lastStartedDate;
  }

  /**
   * Pause/Resume this event
   * @param paused  {@code true} to pause this event, {@code false} to resume
   */
  public void setPaused(boolean paused) {
    // Resuming recomputes the next date so that runs missed while paused are skipped rather than
    // replayed.
    this.paused = paused;
    if (!this.paused) {
        // recompute the next date when resuming
        computeNextDate();
    }
  }

  /**
   * Set the date when this event was last launched.
   * @param lastStartedDate THe last started date
   */
  public void setLastStartedDate(Date lastStartedDate) {
      this.lastStartedDate = lastStartedDate;
      computeNextDate();
  }

  /**
   * Updates the next and/or end date of the event.
   */
  private void computeNextDate() {
      assert (this.startDate != null && this.description != null && this.target != null);

      // update the "nextDate"
      if (this.nextDate == null) {
          // The first call only seeds nextDate with the start date; later calls step forward from
          // lastStartedDate.
          this.nextDate = this.startDate;
      } else if (this.repeatDelay <= 0) {
          // no repeat
          this.endDate = this.startDate;
      }
      if (this.repeatDelay <= 0) return;

      // Validate days of week
      if (this.daysOfWeek != null
              && !(this.daysOfWeek.contains("mon") || this.daysOfWeek.contains("tue")
              || this.daysOfWeek.contains("wed") || this.daysOfWeek.contains("thu")
              || this.daysOfWeek.contains("fri") || this.daysOfWeek.contains("sat")
              || this.daysOfWeek.contains("sun"))) {
          throw new IllegalStateException("Event daysOfWeek is invalid: " + this.daysOfWeek);
      }

      // compute the different values
      final long dayMillis     = 24*HOUR;
      final long repeatMillis  = this.repeatType.toDelayMs(this.repeatDelay);

      // Candidates are lastStartedDate plus 1, 2, 3 and so on repeat intervals; e.g. a 6 hour
      // repeat tries +6h, +12h and so on.
      int        nbtimes       = 1;

      // Advance until the next date is in the future and matches the day filters
      SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.ENGLISH);
      String dayOfWeek = dayFormat.format(this.nextDate).toLowerCase().substring(0, 3);
      int dayOfMonth = dayOfMonth(this.nextDate);

      // lastStartedDate must be set before this point; completeInitialisation sets it before
      // calling in.
      final boolean lastInDaylightSaving = TimeZone.getDefault().inDaylightTime(this.lastStartedDate);

      while (this.nextDate.getTime() < System.currentTimeMillis()
          || (this.daysOfWeek != null && repeatMillis <= dayMillis && !this.daysOfWeek.contains(dayOfWeek))
          || (this.daysOfMonth != null && !this.daysOfMonth.isEmpty() && repeatMillis <= dayMillis && !this.daysOfMonth.contains(dayOfMonth))) {

        final long delay = (nbtimes++) * repeatMillis;
        this.nextDate = new Date(this.lastStartedDate.getTime() + delay);
        final boolean nextInDayLightSaving = TimeZone.getDefault().inDaylightTime(this.nextDate);
        // This shifts by one hour across a daylight saving change, so a daily run stays at the
        // same wall-clock time, e.g. 09:00 before and after the change.
        if (lastInDaylightSaving && !nextInDayLightSaving) {
            this.nextDate = new Date(this.nextDate.getTime() + HOUR);
        } else if (!lastInDaylightSaving && nextInDayLightSaving) {
            this.nextDate = new Date(this.nextDate.getTime() - HOUR);
        }

        dayOfWeek = dayFormat.format(this.nextDate).toLowerCase().substring(0, 3);
        dayOfMonth = dayOfMonth(this.nextDate);
      }

  }

  private static int dayOfMonth(Date date) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      return cal.get(Calendar.DAY_OF_MONTH);
  }

  /**
   * Set based on the status of the publishing task.
   *
   * @param currentlyRunning  Whether the event is currently running or not
   */
  public void setCurrentlyRunning(boolean currentlyRunning) {
    if (!currentlyRunning) {
      // When a run ends, a fresh process ID is generated so each run is told apart; description
      // must be non-null here.
      this.processID = "id-"+MD5.hash((this.description.hashCode()+"-"+System.nanoTime())).toLowerCase();
      this.manual = false; // reset that value
    }
    this.currentlyRunning = currentlyRunning;
  }

  /**
   * @return Whether the event is currently running or not
   */
  public boolean isCurrentlyRunning() {
    return this.currentlyRunning;
  }

  /**
   * @return Whether the event is currently paused or not
   */
  public boolean isPaused() {
    return this.paused;
  }

  /**
   * Does a few checks and generate the corresponding IDs, which are needed to
   * correctly identity the event and process details afterwards.
   *
   * <b>This must be called after setting the various properties of the event
   * and before the event is used by the scheduler, otherwise this will fail.</b>
   *
   * <p>You should never call this after the event has been used by the
   * scheduler.
   *
   * @return this PublishEvent, so that this function can be called as part of
   *         the construction chain.
   */
  public PublishEvent completeInitialisation() {

    if (this.startDate == null)
      throw new IllegalStateException("No start date specified.");

    if (this.description == null)
      throw new IllegalStateException("No description specified.");

    if (this.target == null)
      throw new IllegalStateException("No publish target specified.");

    // Seeds nextDate with the start date and moves it past now before the event can be scheduled.
    setLastStartedDate(startDate);

    // Assigning the process ID is the last step, because it freezes all the guarded setters.
    this.processID = "id-"+MD5.hash(this.description.hashCode()+"-"+System.nanoTime()).toLowerCase();
    return this;
  }

  @Override
  @Deprecated
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    // Assumes completeInitialisation has already run; startDate is dereferenced below.
    assert (this.startDate != null && this.description != null && this.target != null);

    out.startObject("event");
      out.field("id", this.eventID);
      if (this.processID != null) {
          out.field("process-id", this.processID);
      }
      if (this.currentlyRunning) {
          out.field("running", true);
      }
      if (isExpired()) {
          out.field("finished", true);
      }
      if (this.paused) {
          out.field("paused", true);
      }
      out.field("project", this.project, OutputPrinter.FieldOption.XML_ELEMENT);
      out.field("start", ISO8601.DATETIME.format(this.startDate.getTime()), OutputPrinter.FieldOption.XML_ELEMENT);
      if (this.nextDate != null) {
          out.field("next", ISO8601.DATETIME.format(this.nextDate.getTime()), OutputPrinter.FieldOption.XML_ELEMENT);
      }
      if (this.endDate != null) {
          out.field("end", ISO8601.DATETIME.format(this.endDate.getTime()), OutputPrinter.FieldOption.XML_ELEMENT);
      }
      if (this.lastStatus != null) {
        out.field("status", this.lastStatus, OutputPrinter.FieldOption.XML_ELEMENT);
      }

      out.startObject("target");
          out.field("name", this.target);
          if (!Strings.isEmpty(this.username)) {
              out.field("username", this.username);
          }
          out.field("description", this.description, OutputPrinter.FieldOption.XML_ELEMENT);

          // The params collection is only wrapped in the JSON output; in XML each param object
          // appears directly.
          out.startCollection("params", OutputPrinter.CollectionOption.JSON_ONLY);
          for (Map.Entry<String, String> param : this.parameters.entrySet()) {
              out.startObject("param");
                  out.field("name", param.getKey());
                  out.field("value", param.getValue());
              out.endObject();
          }
          out.endCollection();
      out.endObject();

    out.endObject();
  }

  /**
   * @return Whether this is a manual event, for example launched via a webservice or the GUI
   */
  public boolean isManual() {
    return this.manual;
  }

  /**
   * Set whether this is a manual event, for example launched via a webservice or the GUI
   * @param manual  Whether this is a manual event, for example launched via a webservice or the GUI
   */
  public void setManual(boolean manual) {
    this.manual = manual;
  }

}
