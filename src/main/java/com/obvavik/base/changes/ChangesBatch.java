package com.obvavik.base.changes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Changes made by one request or process, recorded together when the batch completes.
 */
public final class ChangesBatch {

  /**
   * A change.
   *
   * @param when   when it was recorded
   * @param action "create", "modify", "delete", "archive"...
   * @param type   the type of object: "uri", "document", "folder", "group", "comment"...
   * @param id     the ID of the object, null if unknown
   * @param name   its name or path, null if none
   * @param groups the names of the groups that see it
   */
  public record Change(Date when, String action, String type, @Nullable String id, @Nullable String name, List<String> groups) {
  }

  private final String name;

  private final List<Change> changes = new ArrayList<>();

  /**
   * started and completed only ever go from false to true.
   */
  private boolean started;

  private boolean completed;

  /**
   * @param name what the changes are about
   */
  public ChangesBatch(String name) {
    this.name = name;
  }

  /**
   * @return what the changes are about
   */
  public String getName() {
    return this.name;
  }

  /**
   * @return the changes recorded so far
   */
  List<Change> getChanges() {
    // A read-only view, not a copy, so it reflects later additions.
    return Collections.unmodifiableList(this.changes);
  }

  synchronized void add(Change change) {
    this.changes.add(change);
  }

  synchronized boolean start() {
    boolean was = this.started;
    this.started = true;
    // True only on the first call, so a batch is started and logged once.
    return !was;
  }

  boolean isStarted() {
    return this.started;
  }

  /**
   * Returns a copy and empties the batch, so a second call returns an empty list. Once completed,
   * ChangesManager records new changes at once instead of adding them here.
   */
  synchronized List<Change> complete() {
    this.completed = true;
    List<Change> done = new ArrayList<>(this.changes);
    this.changes.clear();
    return done;
  }

  boolean isCompleted() {
    return this.completed;
  }
}
