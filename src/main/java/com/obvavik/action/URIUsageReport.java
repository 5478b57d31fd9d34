package com.obvavik.action;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.publish.Publisher;
import com.obvavik.util.MemberTempFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.obvavik.xmltools.usage.UsageReportBuilder;

import org.jspecify.annotations.Nullable;

/**
 * Generate a CSV usage report for collections of documents.
 *
 */
public final class URIUsageReport implements Action<URI> {

  /**
   * The thread for generating usage report
   */
  private @Nullable ReportBuilder builder = null;

  /**
   * The group name for output location
   */
  private @Nullable String groupname = null;

  @Override
  public @Nullable Publisher initPublisher(ActionProcessor<URI> parent, Database db, Transaction tr) {
    return null;
  }

  @Override
  public boolean isProcess() {
    return true;
  }

  @Override
  public ProcessThread initThread(ActionProcessor<URI> parent, Database db, Transaction tr) throws ActionException {
    this.groupname = parent.getGroupName();
    // The group name also picks the member's temporary folder, so it is required.
    if (this.groupname == null)
      throw new ActionException("Parameter group is required");

    // Check group
    Group group;
    try {
      group = GroupRule.getGroup(db, this.groupname);
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group "+this.groupname+": "+e.getMessage());
    }
    if (group == null)
      throw new ActionException("Invalid group "+this.groupname);

    // Resolve output file
    File output = null;
    try {
      // The output file is fixed at usage_report.csv in the member's temporary folder for the
      // group, so a later report replaces an earlier one.
      output = initOutputFile(parent.getMemberID());
    } catch (IOException ex) {
      throw new ActionException(ex.getMessage());
    }

    this.builder = new ReportBuilder(parent.getMemberUsername(), group, output);

    return this.builder;
  }

  /**
   * @return A permission check specific to this action
   */
  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // Reporting on content requires system administrator rights, whatever the URI.
    return new AdminSystemCheck();
  }

  /**
   * Adds the content of the URI to the report.
   *
   * @throws ActionException If the URI's content cannot be read
   */
  @Override
  public void addObject(URI uri, Database db) throws ActionException {
    try {
      // Each document is parsed as it is added, on the request thread; process only writes the
      // result.
      this.builder.addURI(uri, db);
    } catch (URIException e) {
      throw new ActionException("Failed to read URI's content", e);
    }
  }

  /**
   * Returns the CSV report file in the member's temporary folder for the group.
   *
   * @param memberID the ID of the user
   * @return The resulting file
   */
  private File initOutputFile(Long memberID) throws IOException {
    File tempFolder = MemberTempFiles.getTempFolder(memberID, this.groupname);
    String name = "usage_report";
    return new File(tempFolder, name + ".csv");
  }

  /**
   * A process thread to generate a CSV usage report
   */
  static class ReportBuilder extends ProcessThread {

    /**
     * The file to output the CSV report.
     */
    private final File outputFile;

    /**
     * The logic to generate the report.
     */
    private final UsageReportBuilder reporter;

    /**
     * The buffer for storing the errors in accessing the content.
     */
    private final ByteArrayOutputStream log;

    /**
     * True if the CSV report was successfully created and false otherwise.
     */
    private boolean created = false;

    /**
     * Creates a new {@link com.obvavik.action.URIUsageReport.ReportBuilder} instance.
     *
     * @param username The username of the user that has triggered the report
     * @param group The group
     * @param output The file to output
     */
    private ReportBuilder(String username, Group group, File output) {
      super(username, "Generating usage report", group);
      this.outputFile = output;
      this.reporter   = new UsageReportBuilder();
      this.log = new ByteArrayOutputStream();
      // Parse errors go to an in-memory buffer so they can be reported in the thread output.
      this.reporter.setLog(new PrintStream(this.log));
    }

    /**
     * Adds the specified URI for reporting.
     *
     * @param uri Usage report is added from content of this URI
     * @throws URIException If URI cannot be retrieved
     */
    public void addURI(URI uri, Database db) throws URIException {
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), getGroup());
      this.reporter.parseStream(resolver.getContent(db));
    }

    public void process() {
      // Initialise output
      try {
        // An existing file is reused and overwritten; only a failure to create a missing file
        // stops the task.
        if (!this.outputFile.exists() && !this.outputFile.createNewFile()) {
          updateStatus(ProcessStage.Status.FAILED, "Failed to create new schema file "+this.outputFile.getName());
          return;
        }
      } catch (IOException ex) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to create new schema file "+this.outputFile.getName()+": "+ex.getMessage());
        return;
      }
      // Save report
      this.reporter.saveCSVReport(this.outputFile);
      // The flag only records that the file was written; parse errors can still be present in the
      // log.
      this.created = true;
      complete("Usage report was successfully generated");
    }

    public void writeThreadElements(OutputPrinter out) {
      // Do output if needed only
      if (!this.created) return;
      // report name
      out.startObject("usage-report");
      try {
        // Output errors
        byte[] errors = this.log.toByteArray();
        // Any logged error marks the report as an error, even though the CSV file was written.
        if (errors.length > 0) {
          out.field("status", "error");
          out.field("errors", new String(errors, StandardCharsets.UTF_8), OutputPrinter.FieldOption.XML_ELEMENT);
        } else {
          out.field("status", "success");
          out.field("name", this.outputFile.getName());
        }
      } finally {
        // The object is closed even if writing a field throws, so the output stays balanced.
        out.endObject();
      }
    }
  }

}
