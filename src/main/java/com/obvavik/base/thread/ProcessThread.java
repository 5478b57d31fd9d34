package com.obvavik.base.thread;

import com.obvavik.base.logback.XLoggable;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A long job run in the background by the {@link ProcessManager}.
 *
 * <p>A thread goes through stages ({@link ProcessStage}), each with a status and a message, which
 * are also written to the process log. It can be cancelled: the process checks
 * {@link #wasCancelled()} and stops when it is set.
 */
public abstract class ProcessThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessThread.class);

  /** Sequence used to make the thread IDs unique within this server. */
  private static final AtomicLong SEQUENCE = new AtomicLong();

  private final String threadID;

  private final @Nullable String username;

  private String name;

  private final @Nullable Long groupID;

  private final @Nullable Group group;

  private final List<ProcessStage> stages = new ArrayList<>();

  private volatile ProcessStage current;

  private volatile boolean cancelled = false;

  private volatile boolean completed = false;

  private volatile boolean failed = false;

  private volatile boolean warning = false;

  private volatile boolean error = false;

  private final long created = System.currentTimeMillis();

  private volatile long started = -1;

  private volatile long finished = -1;

  /**
   * Creates a new process thread.
   *
   * @param username the username of the member who started it, null for the system
   * @param name     the name describing what the thread does
   * @param group    the group the thread works on, may be null
   */
  protected ProcessThread(@Nullable String username, String name, @Nullable Group group) {
    // The ID is the base-36 creation time plus a per-server counter; for example, 1000 ms and the
    // first thread give "rs-1". The counter keeps IDs distinct when two threads are created in the
    // same millisecond.
    this.threadID = Long.toString(System.currentTimeMillis(), 36) + "-" + SEQUENCE.incrementAndGet();
    this.username = username;
    this.name = name;
    this.groupID = group == null ? null : group.getId();
    this.group = group;
    // The first stage is added directly, not through updateStatus, so it is never written to the
    // process log.
    this.current = new ProcessStage(ProcessStage.Status.INITIALISED, "Created", this.created);
    this.stages.add(this.current);
  }

  /**
   * The work of this thread.
   */
  public abstract void process();

  /**
   * Writes the elements specific to this thread, such as its progress.
   *
   * @param out the printer to write to
   */
  public void writeThreadElements(OutputPrinter out) {
  }

  /**
   * Runs the process, then marks the thread completed if the process did not.
   */
  @Override
  public void run() {
    // Set before the cancel check, so a thread cancelled while queued still shows a start time.
    this.started = System.currentTimeMillis();
    // A thread cancelled while waiting never runs process() and is completed right away.
    if (this.cancelled) {
      complete("Cancelled before it started");
      return;
    }
    try {
      process();
    } catch (RuntimeException ex) {
      LOGGER.error("Process thread {} ({}) failed", this.threadID, this.name, ex);
      fail("Unexpected error: " + ex.getMessage());
    } finally {
      // Skipped when process() called complete() itself, so the final message it chose is kept.
      // After a failure this still runs and records a COMPLETED stage, while the failure stays the
      // current stage.
      if (!this.completed) {
        complete(this.cancelled ? "Cancelled" : "Done");
      }
    }
  }

  /**
   * Records a new stage and writes it to the process log.
   *
   * @param status  the status
   * @param message the message
   */
  public void updateStatus(ProcessStage.Status status, String message) {
    updateStatus(status, message, true);
  }

  /**
   * Records a new stage.
   *
   * @param status  the status
   * @param message the message
   * @param log     whether to write the stage to the process log
   */
  public void updateStatus(ProcessStage.Status status, String message, boolean log) {
    ProcessStage stage = new ProcessStage(status, message, System.currentTimeMillis());
    // The list is copied by getStages() from other threads. The current stage and the flags are
    // volatile instead.
    synchronized (this.stages) {
      this.stages.add(stage);
    }
    // The flags are only ever set, never cleared, so hasError() and hasWarning() report anything
    // seen during the run. FAILED sets error too.
    switch (status) {
      case WARNING -> this.warning = true;
      case ERROR -> this.error = true;
      case FAILED -> {
        this.failed = true;
        this.error = true;
      }
      default -> { }
    }
    // After a failure the failure stays the current status, so its message can be reported.
    if (!this.failed || status == ProcessStage.Status.FAILED) {
      this.current = stage;
    }
    if (log) {
      log(stage);
    }
  }

  /**
   * Records an error on one item; the thread goes on.
   *
   * @param message the error
   */
  public void error(String message) {
    updateStatus(ProcessStage.Status.ERROR, message);
  }

  /**
   * Marks this thread as failed.
   *
   * @param message why it failed
   */
  public void fail(String message) {
    updateStatus(ProcessStage.Status.FAILED, message);
  }

  /**
   * Marks this thread as completed; after a failure the thread stays failed.
   *
   * @param message the final message
   */
  public void complete(String message) {
    // The finish time is set before the stage is recorded and completed is set after it, so
    // isFinished() turns true only once the COMPLETED stage is in the list.
    this.finished = System.currentTimeMillis();
    updateStatus(ProcessStage.Status.COMPLETED, message);
    this.completed = true;
  }

  /**
   * Asks this thread to stop; the process stops at its next check of {@link #wasCancelled()}.
   */
  public void cancel() {
    // Only the first request on an unfinished thread counts. The WARNING stage it records also
    // makes hasWarning() true.
    if (!this.cancelled && !this.completed) {
      this.cancelled = true;
      updateStatus(ProcessStage.Status.WARNING, "Cancel requested");
    }
  }

  /**
   * @return whether this thread was cancelled.
   */
  public boolean wasCancelled() {
    return this.cancelled;
  }

  /**
   * @return whether this thread has completed, successfully or not.
   */
  public boolean isFinished() {
    return this.completed;
  }

  /**
   * @return whether this thread reported an error or failed.
   */
  public boolean hasError() {
    return this.error;
  }

  /**
   * @return whether this thread reported a warning.
   */
  public boolean hasWarning() {
    return this.warning;
  }

  /**
   * @return the current stage: the failure after a failure, else the last stage.
   */
  public ProcessStage getCurrentStatus() {
    return this.current;
  }

  /**
   * @return a copy of the stages so far.
   */
  public List<ProcessStage> getStages() {
    synchronized (this.stages) {
      return List.copyOf(this.stages);
    }
  }

  /**
   * @return the unique ID of this thread.
   */
  public String getThreadID() {
    return this.threadID;
  }

  /**
   * @return the username of the member who started this thread, null for the system.
   */
  public @Nullable String getUsername() {
    return this.username;
  }

  /**
   * @return the ID of the group this thread works on, may be null.
   */
  public @Nullable Long getGroupID() {
    return this.groupID;
  }

  /**
   * @return the group this thread works on, as given when it was created; may be null.
   */
  public @Nullable Group getGroup() {
    return this.group;
  }

  /**
   * @return the message of the failure if this thread failed, else null.
   */
  public @Nullable String getFailMessage() {
    // The field is read once, so the status checked and the message returned come from the same
    // stage.
    ProcessStage stage = this.current;
    return stage.status() == ProcessStage.Status.FAILED ? stage.message() : null;
  }

  /**
   * @return the name of this thread.
   */
  public String getName() {
    return this.name;
  }

  /**
   * @param name the new name of this thread
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Prints this thread: its ID, name, owner, status and current message, then its own elements.
   *
   * @param out the printer
   */
  public void print(UniversalPrinter out) {
    printThread(out);
  }

  /**
   * Writes this thread as XML.
   *
   * @param xml the XML writer
   *
   * @throws IOException if the writer fails
   */
  public void toXML(XMLWriter xml) throws IOException {
    printThread(new XMLOutputPrinter(xml));
  }

  private void printThread(OutputPrinter out) {
    // Read once, so both status fields and the message text describe one stage even if the thread
    // moves on while printing.
    ProcessStage stage = this.current;
    out.startObject("thread");
    out.field("id", this.threadID);
    out.field("name", this.name);
    if (this.username != null) out.field("username", this.username);
    if (this.groupID != null) out.field("groupid", this.groupID.longValue());
    out.field("status", stage.status().label());
    out.field("created", Instant.ofEpochMilli(this.created).toString());
    // -1 means not started, or not finished below, so the field is left out.
    if (this.started > 0) out.field("started", Instant.ofEpochMilli(this.started).toString());
    if (this.finished > 0) out.field("completed", Instant.ofEpochMilli(this.finished).toString());
    if (this.cancelled) out.field("cancelled", true);
    out.startObject("message");
    out.field("status", stage.status().label());
    out.field("text", stage.message());
    out.endObject();
    writeThreadElements(out);
    out.endObject();
  }

  private void log(ProcessStage stage) {
    ProcessLogMessage msg = new ProcessLogMessage(stage, this.threadID, this.username, this.name,
        this.groupID);
    // FAILED and ERROR go to the error level, WARNING to warn, and every other status to info.
    switch (stage.status()) {
      case FAILED, ERROR -> ProcessManager.getInstance().getLogger().error(msg);
      case WARNING -> ProcessManager.getInstance().getLogger().warn(msg);
      default -> ProcessManager.getInstance().getLogger().info(msg);
    }
  }

  /**
   * A stage as written to the process log.
   */
  private record ProcessLogMessage(ProcessStage stage, String ticket, @Nullable String user,
      String name, @Nullable Long groupID) implements XLoggable {

    @Override
    public String getTicket() {
      // The ticket is the thread ID, which ties together all log entries of one thread.
      return this.ticket;
    }

    @Override
    public @Nullable String getUser() {
      return this.user;
    }

    @Override
    public String getTitle() {
      return this.name;
    }

    @Override
    public @Nullable TYPE getType() {
      // Only these statuses mark the start and end of a process in the log; other stages have no
      // type.
      return switch (this.stage.status()) {
        case INITIALISED -> TYPE.START;
        case COMPLETED -> TYPE.END;
        default -> null;
      };
    }

    @Override
    public @Nullable Long getGroupID() {
      return this.groupID;
    }

    @Override
    public void toXMLLog(Appendable out) throws IOException {
      // The label is a lower-case constant name and needs no escaping; the message is free text
      // and is escaped.
      out.append("<process status=\"").append(this.stage.status().label()).append("\">");
      out.append(XMLUtils.escapeText(this.stage.message()));
      out.append("</process>");
    }
  }

}
