package com.obvavik.uri;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.url.URLMetadataExtractor;
import com.obvavik.util.MemberTempFiles;
import com.obvavik.validation.SchematronValidationManager;
import com.obvavik.validation.ValidationResults;
import com.obvavik.validation.Validators;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.LoggerFactory;

/**
 * Performs validation of documents.
 *
 */
public final class ValidateThread extends ProcessThread {

  /** Site prefix (e.g /ps) */
  private static final String SITE_PREFIX = GlobalSettings.getSitePrefix();

  /** File name of output file */
  private static final String PRIVATE_FILE_NAME = "validation_output.xml";

  /** Maximum size of output */
  private static final int MAX_OUTPUT_SIZE = 10000000;

  /** Size of output so far */
  private int outputSize = 0;

  /** Filename of output */
  private String outputFilename = PRIVATE_FILE_NAME;

  /** The uris to validate */
  private final Queue<Long> urisToValidate = new LinkedList<>();

  /** Should the process thread write its messages in the logs? */
  private boolean logMessages = true;

  /** Should only failures be output? */
  private boolean failuresOnly = false;

  /** Schematron to use */
  private final String schematron;

  /** Progress of validation */
  private int currentProgress = 0;

  /** The total number of URIs to validate */
  private int totalUris = 0;

  /** Extra attributes when reporting progress */
  private final Map<String, String> attributes = new HashMap<>();

  /** Config for external urls (don't send too many requests to the same url */
  private boolean throttle = false;

  /** The paths to all the reports being produced now */
  private static final List<String> reportPaths = Collections.synchronizedList(new ArrayList<String>());

  /**
   * Create thread to validate uris.
   *
   * @param membername  The username of the member who created this thread
   * @param group       The group the thread is operating on
   * @param sch         The schema to use for validation
   */
  private ValidateThread(String membername, Group group, String sch) {
    super(membername, "Validation thread for group "+group.getName(), group);
    this.schematron = sch;
    // The date and schema are always set here, but later calls to setReportAttribute with the same
    // names replace them.
    this.attributes.put("date", ISO8601.format(new Date().getTime(), ISO8601.DATETIME));
    this.attributes.put("schema", this.schematron);
  }

  /**
   * Set output filename
   *
   * @param filename The filename of the output of this thread
   */
  public void setOutputFilename(String filename) {
    this.outputFilename = filename;
  }

  /**
   * Should the thread write messages in the log
   *
   * @param logmessages Should messages be logged
   */
  public void setLogMessages(boolean logmessages) {
    this.logMessages = logmessages;
  }

  /**
   * Should only failed validations be included in the report?
   *
   * @param failuresonly Should only failures be output
   */
  public void setFailuresOnly(boolean failuresonly) {
    this.failuresOnly = failuresonly;
  }

  /**
   * Add uri to list of urisToValidate
   *
   * @param uriid Adds uri to list of documents to validate
   */
  public void addURIToValidate(Long uriid) {
    // Duplicate IDs are ignored, so each document is queued once; contains on a LinkedList is a
    // linear scan.
    if (!urisToValidate.contains(uriid))
      urisToValidate.add(uriid);
  }

  /**
   * Sets an attribute attached to the validation report
   *
   * @param name  The name of the attribute
   * @param value The value of the attribute
   */
  public void setReportAttribute(@Nullable String name, @Nullable String value) {
    // Null names or values are dropped, so callers may pass optional parameters such as a missing
    // extension directly.
    if (name != null && value != null) {
      this.attributes.put(name, value);
    }
  }

  /**
   * Writes the progression of this thread
   *
   * @param out the output printer
   */
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", totalUris);
    out.field("current", currentProgress);
    out.endObject();
  }

  /**
   * @see com.obvavik.base.thread.ProcessThread#process()
   */
  @Override
  public void process() {
    run(null, null);
  }

  /**
   * Validates the queued URIs, opening a database and transaction when none are given.
   *
   * @param database    The database to use, may be null
   * @param transaction The transaction to use, may be null
   */
  public void run(@Nullable Database database, @Nullable Transaction transaction) {
    if (urisToValidate.isEmpty()) {
      updateStatus(ProcessStage.Status.FAILED, "No documents to validate!", this.logMessages);
      return;
    }
    // The total is taken before the loop drains the queue; re-queued throttled URIs do not change
    // it.
    totalUris = this.urisToValidate.size();
    // open database and start transaction
    Transaction tr = transaction;
    Database db = database;
    boolean newTransaction = false;
    // A database and transaction are opened here only when neither is given; only then are begin,
    // commit, abort and close done by this method.
    if (db == null && tr == null) {
      try {
        db = Database.open();
        tr = new Transaction(db);
        newTransaction = true;
      } catch (OpenDatabaseException ex) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to open database", this.logMessages);
        return;
      }
    }
    // get output
    Long uriid = null;
    try {
      if (newTransaction) {
        tr.begin();
      }
      Group group = DatabaseQuery.getGroupById(db, getGroupID());
      Member mem = DatabaseQuery.getMemberByUsername(db, getUsername());
      // The private default name goes to the member's temporary folder; any other name is treated
      // as shared and goes to the group's shared validation folder.
      File folder = PRIVATE_FILE_NAME.equals(this.outputFilename)? MemberTempFiles.getTempFolder(mem, group) :
          MemberTempFiles.getTempFolder("shared/validation", group.getName());
      File validationReport = new File(folder, this.outputFilename);
      // The canonical path is registered under the lock so two threads cannot write the same
      // report at once; the second fails immediately.
      synchronized (reportPaths) {
        if (reportPaths.contains(validationReport.getCanonicalPath())) {
          updateStatus(ProcessStage.Status.FAILED, "This validation report is currently being created.", this.logMessages);
          return;
        }
        reportPaths.add(validationReport.getCanonicalPath());
      }
      try {
        if (validationReport.exists() || validationReport.createNewFile()) {
          // main output stream
          XMLWriter output = new XMLWriterImpl(new OutputStreamWriter(new FileOutputStream(validationReport), StandardCharsets.UTF_8), true);
          // main report elements
          output.openElement("validation-report", true);
          // The attribute holds the queued total, not the number actually validated, which may be
          // smaller after skips, cancellation or the size limit.
          output.attribute("documents", totalUris);
          output.attribute("failures-only", failuresOnly ? "true" : "false");
          output.attribute("log-message", logMessages ? "true" : "false");
          for (Map.Entry<String, String> attribute : this.attributes.entrySet()) {
            output.attribute(attribute.getKey(), attribute.getValue());
          }
          // report the number of documents found
          updateStatus(ProcessStage.Status.INPROGRESS, "Found " + totalUris + " documents to validate.");
          // cache for id -> schema
          Map<String, String> cache = new HashMap<>();
          boolean oneValidated = false;
          XMLWriter validationXML = new XMLStringWriter(XML.NamespaceAware.No);
          Collection<String> ids = new ArrayList<>();
          // The queue is drained; the loop ends when it is empty, when cancelled, or when output
          // passes MAX_OUTPUT_SIZE.
          while (urisToValidate.peek() != null) {
            uriid = this.urisToValidate.remove();
            if (wasCancelled())
              break;
            currentProgress++;
            URI uri = DatabaseQuery.getURIById(db, uriid);
            // skip the document if it is missing or archived
            if (uri == null || isArchived(uri, group))
              continue;
            if (wasCancelled())
              break;
            // don't send too many requests for a given URL
            if (this.throttle && uri.isExternal() && URLMetadataExtractor.delayHostRequest(uri.getHost().getName())) {
              // be nice to hosts - give them at least 1 second's breathing space
              this.urisToValidate.add(uri.getId());
              currentProgress--;
              try {
                Thread.sleep(1000);
              } catch (InterruptedException ex) { /* ignore */
              }
              continue;
            }
            // Every attempted ID is recorded, including those whose validation failed or produced
            // no SVRL.
            ids.add(uri.getId().toString());
            boolean validated = doValidate(db, group, uri, mem, validationXML, cache);
            // The limit is checked after writing, so the last document can push the output past
            // 10,000,000 characters before the limitreached marker.
            if (outputSize > MAX_OUTPUT_SIZE) {
              validationXML.emptyElement("limitreached");
              break;
            }
            if (validated)
              oneValidated = true;
            // Committing after each document keeps each transaction short when this method owns
            // it.
            if (newTransaction) {
              tr.commitAndStart();
            }
          }
          // Attributes are written after the body is built, which is why results go to a separate
          // string writer first and are copied in afterwards.
          output.attribute("ids", String.join(",", ids));
          output.writeXML(validationXML.toString());
          // finished
          try {
            output.closeElement();
            output.close();
          } catch (IOException ex) {
            fail("Failed to close output writer");
          }
          // did we validate anything at all?
          if (!oneValidated) {
            fail("Documents were not validated, see process logs for more details");
            Files.delete(validationReport, LoggerFactory.getLogger(getClass()));
          } else {
            complete("OUTPUT:"+this.outputFilename);
          }
          if (newTransaction) {
            tr.commit();
          }
        } else {
          throw new IOException("Failed to create output document " + validationReport.getAbsolutePath());
        }
      } catch (IOException ex) {
        fail("Failed to create validation output: "+ex.getMessage());
        if (newTransaction) {
          tr.abort();
        }
      } finally {
        // The path is always unregistered, even after an IOException, so a later run can produce
        // the same report.
        reportPaths.remove(validationReport.getCanonicalPath());
      }
    } catch (StartTransactionException e) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to start transaction", this.logMessages);
      if (newTransaction) {
        tr.abort();
      }
    } catch (QueryFailedException e) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to run database query for URIID "+uriid+": "+e.getMessage(), this.logMessages);
      if (newTransaction) {
        tr.abort();
      }
    } catch (CommitTransactionException e) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to commit transaction", this.logMessages);
      if (newTransaction) {
        tr.abort();
      }
    } catch (Throwable e) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to validate URIID "+uriid+": "+e.getMessage(), this.logMessages);
      if (newTransaction) {
        tr.abort();
      }
    } finally {
      if (newTransaction) {
        db.close();
        db = null;
      }
    }
  }

  public static ValidateThread newInstance(String username, Group group, String schema) {
    return new ValidateThread(username, group, schema);
  }

  /**
   * Validate uri with given schema
   *
   * @return <code>true</code> if the document was validated; <code>false</code> otherwise.
   */
  private boolean doValidate(Database db, Group group, URI uri, Member mem, XMLWriter output, Map<String, String> cache) {
    SchematronValidationManager validator = SchematronValidationManager.getInstance();
    // validate depending on schematron type
    boolean external = uri.getExternal();
    String path = (external? URIRule.getHostURL(uri) : "") + uri.getDecodedPath();
    String objtype = external? "URL " : "Document ";
    ValidationResults results;
    // Both "default" and "default.sch" use the per-document default validation instead of looking
    // up a named schema file.
    if (isDefaultSchema()) {
      results = validator.getValidationResults(group, uri, mem, db, cache);
    } else {
      File schema = Validators.findSchema(group, uri, schematron);
      results = validator.validate(group, uri, schema, mem, db, cache);
    }
    // schema not found
    if (results.wasSchemaNotFound()) {
      this.updateStatus(ProcessStage.Status.WARNING, "No "+this.schematron+" found for "+objtype+path);
      return false;
    }
    // be nice to hosts, delay consecutive accesses
    if (results.urlMetadataRequested()) {
      // Once any document requests URL metadata, throttling stays on for the rest of this thread.
      throttle = true;
    }
    // write output
    String svrl = results.getSVRLResults();
    if (svrl == null) {
      // Note that no space is inserted between the path-less object type and "with" is preceded by
      // the type's own trailing space.
      String message = results.getErrorMessage() == null? "Could not validate "+objtype+"with "+this.schematron : results.getErrorMessage();
      this.updateStatus(ProcessStage.Status.ERROR, message);
      return false;
    }
    try {
      if (results.isValid() == false) {
        updateStatus(ProcessStage.Status.INPROGRESS, objtype+path+" is invalid");
      } else {
        updateStatus(ProcessStage.Status.INPROGRESS, objtype+path+" is valid.");
      }
      if (results.isValid() == false || this.failuresOnly == false) {
        // The size estimate adds 30 characters per entry for element and attribute markup around
        // the SVRL and path.
        outputSize += svrl.length() + path.length() + 30;
        output.openElement("uri", true);
        output.attribute("id", uri.getId().toString());
        output.attribute("path", path);
        output.attribute("title", uri.getDisplayTitle());
        if (uri.getDocID() != null)
          output.attribute("docid", uri.getDocID());
        output.writeXML(svrl);
        output.closeElement();
      }
    } catch (IOException ex) {
      this.updateStatus(ProcessStage.Status.ERROR, "Failed to write output for "+objtype+path+": "+ex.getMessage(), this.logMessages);
    }
    // A write failure still counts as validated, since the SVRL was obtained.
    return true;
  }

  private boolean isDefaultSchema() {
    return "default".equals(this.schematron) || "default.sch".equals(this.schematron);
  }

  /**
   * Checks whether the URI is in the group's archive folder.
   *
   * @param uri    The URI of the document to check
   * @param group  The group
   *
   * @return true if URI is archived
   */
  private static boolean isArchived(URI uri, Group group) {
    // Hyphens in the group name map to path separators, e.g. group "acme-docs" with prefix "/ps"
    // gives "/ps/acme/docs/archive/".
    return uri.getPath().startsWith(SITE_PREFIX + "/" + group.getName().replace('-', '/') +"/archive/");
  }
}
