package com.obvavik.thread;

import com.obvavik.base.FoundationException;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.url.URLResolver;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Process thread updating the metadata of every live URL of a URL type with the
 * {@link URLResolver}.
 */
public final class ProcessURLMetadataThread extends ProcessThread {

  /** The number of URLs updated per transaction. */
  private static final int BATCH = 50;

  private final String type;

  private final boolean updatetype;

  private final boolean overwrite;

  private final List<String> properties = new ArrayList<>();

  private int total = 0;

  private int current = 0;

  private int updated = 0;

  /**
   * @param username   the member who started it, credited with the edits
   * @param type       the URL type
   * @param updatetype whether missing values are filled from the live page (external metadata)
   * @param overwrite  whether the URI properties are overwritten
   */
  public ProcessURLMetadataThread(@Nullable String username, String type, boolean updatetype, boolean overwrite) {
    super(username, "Processing metadata of URLs of type " + type, null);
    this.type = type;
    this.updatetype = updatetype;
    this.overwrite = overwrite;
  }

  /**
   * @param names the metadata properties to update; empty names are ignored
   */
  public void addPropertiesToUpdate(String[] names) {
    for (String n : names) {
      // Names are trimmed before the duplicate check, so " title" and "title" count once.
      if (!n.trim().isEmpty() && !this.properties.contains(n.trim())) this.properties.add(n.trim());
    }
  }

  @Override
  public void process() {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        Member author = DatabaseQuery.getMemberByUsername(db, getUsername());
        // The edits are credited to this member, so without it nothing is processed.
        if (author == null) {
          tr.abort();
          fail("Unknown member " + getUsername());
          return;
        }
        List<URI> urls = DatabaseQuery.getExternalURIsByType(db, this.type);
        this.total = urls.size();
        updateStatus(ProcessStage.Status.INPROGRESS, "Processing " + this.total + " URLs of type " + this.type);
        URLResolver resolver = new URLResolver(this.overwrite, this.updatetype, this.properties);
        for (URI url : urls) {
          if (wasCancelled()) {
            // Unlike a failure, a cancel commits, keeping the URLs resolved so far.
            tr.commit();
            complete("Cancelled after " + this.current + " URLs, " + this.updated + " updated");
            return;
          }
          try {
            if (resolver.resolve(url, author, db)) this.updated++;
          } catch (FoundationException ex) {
            updateStatus(ProcessStage.Status.WARNING, "URL " + url.getId() + ": " + ex.getMessage());
          }
          for (String w : resolver.getWarnings()) updateStatus(ProcessStage.Status.WARNING, w);
          // Cleared after each URL so a warning is reported only once.
          resolver.clearWarnings();
          // With 120 URLs this commits after 50 and 100, and the final commit covers the last 20.
          if (++this.current % BATCH == 0) tr.commitAndStart();
        }
        tr.commit();
        complete(this.updated + " of " + this.total + " URLs of type " + this.type + " updated");
      } catch (DatabaseException | RuntimeException ex) {
        // Rolls back only the URLs since the last batch commit.
        tr.abort();
        fail("Failed to process URL metadata: " + ex.getMessage());
      }
    } catch (DatabaseException ex) {
      fail("Failed to open database: " + ex.getMessage());
    }
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", this.total);
    out.field("current", this.current);
    out.field("updated", this.updated);
    out.endObject();
  }

}
