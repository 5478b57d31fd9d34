package com.obvavik.thread;

import com.obvavik.base.document.URIException;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.psml.PSMLContentMatcher;
import com.obvavik.util.MatchOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A process thread to scan PSML documents for a provided snippet of text.
 *
 */
public class PSMLContentMatchThread extends ProcessThread {

  private static final String SITE_PREFIX = GlobalSettings.getSitePrefix();

  /**
   * The text to search for.
   */
  private final String term;

  /**
   * The list of URIs that may be searched
   */
  private final Queue<Long> urisToScan = new LinkedList<>();

  /**
   * Whether to log progress messages
   */
  private boolean logMessages = true;

  /**
   * Extra attributes for outputting the process.
   */
  private final Map<String, String> attributes = new HashMap<>();

  /**
   * Count the current number of processed URIs
   */
  private int currentProgress = 0;

  /**
   * Total number of URIs to process.
   */
  private int totalUris = 0;

  /**
   * Maximum number of matches to find
   */
  private static final int MAX_MATCHES_COUNT = 100;

  /**
   * The list of matches in files
   */
  private final List<URIScanMatch> matches = new CopyOnWriteArrayList<>();

  /**
   * Default match options
   */
  private MatchOptions options = MatchOptions.exactMatch();

  /**
   * Creates a new process thread that performs a simple match in documents within a specific group.
   *
   * @param membername the name of the user starting the thread
   * @param group      the group to which the thread applies
   * @param term       the content to search for
   */
  private PSMLContentMatchThread(String membername, Group group, String term) {
    // Private constructor; instances are obtained through newInstance.
    super(membername, "String match thread for group " + group.getName(), group);
    this.term = term;
  }

  public static PSMLContentMatchThread newInstance(String username, Group group, String term) {
    return new PSMLContentMatchThread(username, group, term);
  }

  /**
   * Adds a new URI to be processed.
   *
   * @param uriid The URI.
   */
  public void addURI(Long uriid) {
    // Duplicate IDs are ignored so a document is scanned only once; contains on a linked list is
    // linear, so adding n IDs costs O(n²).
    if (!this.urisToScan.contains(uriid)) {
      this.urisToScan.add(uriid);
    }
  }

  /**
   * Sets an attribute that will be included in the output
   *
   * @param name  The name of the attribute.
   * @param value The value of the attribute.
   */
  public void setResultAttribute(String name, String value) {
    // Null names or values are silently dropped.
    if (name != null && value != null)
      this.attributes.put(name, value);
  }

  public void setCaseSensitive(boolean caseSensitive) {
    // MatchOptions returns a new value for each change, so the result must be reassigned.
    this.options = this.options.caseSensitive(caseSensitive);
  }

  public void setWord(boolean word) {
    this.options = this.options.word(word);
  }

  public void setLiteral(boolean literal) {
    this.options = this.options.literal(literal);
  }

  /**
   * Writes the progress, options and matches of this thread.
   */
  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");

    out.field("total", this.totalUris);
    out.field("current", this.currentProgress);

    // Write extra attributes as desired.
    for (Map.Entry<String, String> attribute : this.attributes.entrySet()) {
      out.field(attribute.getKey(), attribute.getValue());
    }

    out.startObject("options");
    out.field("term", this.term);
    out.field("literal", this.options.isLiteral());
    out.field("case-sensitive", this.options.isCaseSensitive());
    out.field("word", this.options.isWord());
    out.endObject();

    if (!this.matches.isEmpty()) {
      out.startCollection("matches");
      for (URIScanMatch m : this.matches)
        m.print(out);
      out.endCollection();
    }
    out.endObject();
  }

  /**
   * The thread's main task: scanning the documents.
   */
  @Override
  public void process() {
    // Passing no database or transaction makes run open and own its own.
    run(null, null);
  }

  public void run(Database database, Transaction transaction) {
    // Recorded before the queue is drained, because the loop removes items from it.
    this.totalUris = this.urisToScan.size();

    if (this.urisToScan.isEmpty()) {
      updateStatus(ProcessStage.Status.COMPLETED, "No documents to search!", this.logMessages);
      return;
    }

    Transaction tr = transaction;
    Database db = database;
    boolean newTransaction = false;
    // A connection is opened here only when both are null; only in that case does this method
    // begin, commit, abort and close it.
    if (db == null && tr == null) {
      try {
        db = Database.open();
        tr = new Transaction(db);
        newTransaction = true;
      } catch (OpenDatabaseException e) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to open database", this.logMessages);
        return;
      }
    }

    try {
      if (newTransaction)
        tr.begin();

      // Find the group we are scanning
      Group group = DatabaseQuery.getGroupById(db, getGroupID());
      updateStatus(ProcessStage.Status.INPROGRESS, "Found " + this.totalUris + " documents to search.");

      PSMLContentMatcher matcher = new PSMLContentMatcher(this.term);
      matcher.setOptions(this.options);
      matcher.loadLockStatuses(db, group);

      while (this.urisToScan.peek() != null) {
        Long uriid = this.urisToScan.remove();
        // The ID is removed before the cancel check, so on cancel currentProgress stays behind the
        // number of IDs removed.
        if (wasCancelled()) break;
        this.currentProgress++; // Just to report stats and progress.

        // Skip missing URIs and files in the archive
        URI uri = DatabaseQuery.getURIById(db, uriid);
        // Missing and archived URIs still count toward progress.
        if (uri == null || isArchived(uri, group)) continue;
        if (wasCancelled()) break;

        scanDocuments(db, group, uri, matcher);

        // Checked only after a whole document, so the final count can exceed 100 when one document
        // adds several matches.
        if (this.matches.size() >= MAX_MATCHES_COUNT) break;

        // Committing after each document keeps an owned transaction short on long scans.
        if (newTransaction) tr.commitAndStart();
      }

      if (newTransaction)
        tr.commit();
      updateStatus(ProcessStage.Status.COMPLETED, "Found " + this.matches.size() + " matches", this.logMessages);

    } catch (StartTransactionException e) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to start transaction", this.logMessages);
      if (newTransaction)
        tr.abort();

    } catch (QueryFailedException e) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to run database query: " + e.getMessage(), this.logMessages);
      if (newTransaction)
        tr.abort();

    } catch (CommitTransactionException e) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to commit transaction", this.logMessages);
      if (newTransaction)
        tr.abort();
    } catch (Throwable e) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to process files: " + e.getMessage(), this.logMessages);
      if (newTransaction)
        tr.abort();
    } finally {
      if (newTransaction) {
        db.close();
        db = null;
      }
    }
  }

  /**
   * Scan a document.
   *
   * @param db      The database.
   * @param group   The group.
   * @param uri     The document to scan.
   * @param matcher The matcher.
   * @return Number of matches.
   */
  private int scanDocuments(Database db, Group group, URI uri, PSMLContentMatcher matcher) {
    String path = uri.getPath();
    try {
      List<PSMLContentMatcher.PSMLContentMatch> matches = matcher.listMatches(db, group, uri);
      if (!matches.isEmpty()) {
        updateStatus(ProcessStage.Status.INPROGRESS, "Found " + matches.size() + " matches in " + path);
        for (PSMLContentMatcher.PSMLContentMatch m : matches)
          this.matches.add(new URIScanMatch(uri.getDisplayTitle(), uri.getPath(), m));
      }
      return matches.size();
    } catch (URIException | IOException ex) {
      // A failure on one document is logged and the scan carries on with the next.
      updateStatus(ProcessStage.Status.ERROR, "Failed to process " + path + ": " + ex.getMessage(), this.logMessages);
      return 0;
    }
  }

  /**
   * @return {@code true} if the URI is archived, that is its path begins with '/{site}/{group}/archive/'.
   */
  private static boolean isArchived(URI uri, Group group) {
    // Check path
    return uri.getPath().startsWith(SITE_PREFIX + "/" + group.getName().replace('-', '/') + "/archive/");
  }

  /**
   * Holds one match with the URI title and path copied at scan time for output.
   */
  private static class URIScanMatch {
    public URIScanMatch(String title, String path, PSMLContentMatcher.PSMLContentMatch match) {
      this.urititle = title;
      this.uripath = path;
      this.match = match;
    }

    final String urititle;
    final String uripath;
    final PSMLContentMatcher.PSMLContentMatch match;

    void print(OutputPrinter out) {
      out.startObject("match");
      out.field("uriid", this.match.getUriid());
      out.field("uripath", this.uripath);
      out.field("urititle", this.urititle);
      out.field("fragment", this.match.getFragment());
      out.field("count", this.match.getCount());
      out.field("editable", this.match.isEditable());
      if (!(this.match.getModified() == null))
        out.field("modified", this.match.getModified());
      out.field("content", this.match.getContent(), OutputPrinter.FieldOption.XML_COPY);

      // XML wraps the extract in an element with a value field, while JSON writes it as a plain
      // field.
      if (out.getType() == OutputType.XML) {
        out.startObject("extract");
        out.field("value", this.match.getExtract(), OutputPrinter.FieldOption.XML_COPY);
        out.endObject();
      } else
        out.field("extract", this.match.getExtract(), OutputPrinter.FieldOption.XML_COPY);
      out.endObject();
    }
  }
}
