/*
 * Changes the scheme and/or port of every URI and group folder whose host has the given name, as
 * one cancellable process thread. The caller sets the new scheme or port through the setters
 * before process runs. Process loads both lists with the same query, changes the URIs and commits
 * every BATCH of them, then changes the group folders and commits the rest at the end. The
 * counters total and current hold the progress that writeThreadElements reports.
 */
package com.obvavik.thread;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jdo.Query;

import org.jspecify.annotations.Nullable;

/**
 * Process thread changing the scheme and/or port of every URI and group folder on a host, for
 * example after a website moves from http to https.
 */
public final class HostModifyURIsThread extends ProcessThread {

  /** The number of URIs changed per transaction. */
  private static final int BATCH = 500;

  private final String hostName;

  /**
   * Null keeps each scheme as it is.
   */
  private @Nullable String newScheme = null;

  /**
   * Negative keeps each port; any value of zero or more, zero included, is written.
   */
  private int newPort = -1;

  private int total = 0;

  /**
   * Counts URIs and group folders together, so at the end it equals total.
   */
  private int current = 0;

  /**
   * @param username the member who started it
   * @param hostName the name of the host whose URIs change
   */
  public HostModifyURIsThread(@Nullable String username, String hostName) {
    super(username, "Modifying URIs of host " + hostName, null);
    this.hostName = hostName;
  }

  /**
   * @param scheme the new scheme, null or empty to keep it
   */
  public void setNewScheme(@Nullable String scheme) {
    // An empty scheme becomes null, so process treats "" the same as no scheme change.
    this.newScheme = scheme == null || scheme.isEmpty() ? null : scheme;
  }

  /**
   * @param port the new port
   */
  public void setNewPort(int port) {
    this.newPort = port;
  }

  @Override
  public void process() {
    // With newScheme null and newPort -1 there is nothing to change, so it fails before the
    // database is opened.
    if (this.newScheme == null && this.newPort < 0) {
      fail("No new scheme or port to set");
      return;
    }
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        List<URI> uris = list(db, URI.class);
        List<GroupURI> guris = list(db, GroupURI.class);
        // Both lists are read in full before any change, so total is known from the start.
        this.total = uris.size() + guris.size();
        updateStatus(ProcessStage.Status.INPROGRESS, "Changing " + uris.size() + " URIs and " + guris.size()
            + " group folders of host " + this.hostName);
        for (URI uri : uris) {
          if (wasCancelled()) {
            // This rolls back only the changes made since the last batch commit; with 1234 URIs
            // done, the first 1000 stay changed.
            tr.abort();
            complete("Cancelled after " + this.current + " changes");
            return;
          }
          if (this.newScheme != null) uri.setScheme(this.newScheme);
          if (this.newPort >= 0) uri.setPort(this.newPort);
          // The pre-increment commits after the 500th, 1000th... URI. With 1200 URIs it commits at
          // 500 and 1000, and the last 200 go into the final commit with the group folders.
          if (++this.current % BATCH == 0) tr.commitAndStart();
        }
        for (GroupURI guri : guris) {
          if (this.newScheme != null) guri.setScheme(this.newScheme);
          if (this.newPort >= 0) guri.setPort(this.newPort);
          this.current++;
        }
        tr.commit();
        complete("Changed " + uris.size() + " URIs and " + guris.size() + " group folders of host " + this.hostName);
      } catch (DatabaseException | RuntimeException ex) {
        // Batches committed before the failure stay changed.
        tr.abort();
        fail("Failed to change the URIs of host " + this.hostName + ": " + ex.getMessage());
      }
    } catch (DatabaseException ex) {
      fail("Failed to open database: " + ex.getMessage());
    }
  }

  private <T> List<T> list(Database db, Class<T> type) {
    // The JDOQL filter follows the host relation to its name; the named parameter h is bound by
    // the single argument to execute.
    Query<T> q = db.getPersistenceManager().newQuery(type, "this.host.name == :h");
    @SuppressWarnings("unchecked")
    Collection<T> result = (Collection<T>) q.execute(this.hostName);
    return new ArrayList<>(result);
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", this.total);
    out.field("current", this.current);
    out.endObject();
  }

}
