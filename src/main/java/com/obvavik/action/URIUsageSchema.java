package com.obvavik.action;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.publish.Publisher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.obvavik.xmltools.usage.UsageReportBuilder;

import org.jspecify.annotations.Nullable;

/**
 * Generate a simple Schematron schema based on document usage
 *
 */
public final class URIUsageSchema implements Action<URI> {

  /**
   * The WEB-INF/config/template folder
   */
  private static final File TEMPLATE_FOLDER = new File(Settings.getContextPath(), "WEB-INF/config/template");

  /**
   * The thread for generating schema
   */
  private @Nullable SchemaBuilder builder = null;

  /**
   * The output directory for group templates
   */
  private @Nullable String groupOwnerDirectory = null;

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
    // Check template name
    String schemaname = parent.getParameter("schema");
    if (schemaname == null)
      throw new ActionException("Parameter schema is required", true);
    String groupname = parent.getGroupName();
    if (groupname == null)
      throw new ActionException("Group is required");
    String documenttype = parent.getParameter("document-type");

    // Check group
    Group group;
    try {
      group = GroupRule.getGroup(db, groupname);
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group "+groupname+": "+e.getMessage());
    }
    if (group == null)
      throw new ActionException("Invalid group "+groupname);

    // Groups without an owner directory have their templates stored under "default".
    this.groupOwnerDirectory = group.getOwnerDirectory() == null ? "default" : group.getOwnerDirectory();

    // Resolve schema file
    File output = initSchemaFile(schemaname, documenttype);

    this.builder = new SchemaBuilder(parent.getMemberUsername(), group, output);

    return this.builder;
  }

  /**
   * @return A permission check specific to this action
   */
  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // Schemas are written under WEB-INF, so only system administrators may create them.
    return new AdminSystemCheck();
  }

  /**
   * Adds the content of the URI to the schema.
   *
   * @throws ActionException If the URI's content cannot be read
   */
  @Override
  public void addObject(URI uri, Database db) throws ActionException {
    try {
      this.builder.addURI(uri, db);
    } catch (URIException ex) {
      throw new ActionException("Failed to read URI's content", ex);
    }
  }

  /**
   * Returns a new Schematron file under WEB-INF/config/template for the group's
   * owner directory with the name proposed by the user, adding an integer if
   * necessary to make it unique.
   *
   * @param name Name of the schema file
   * @param doctype the document-type of the schema file
   *
   * @return The resulting file
   */
  private File initSchemaFile(String name, String doctype) {
    // Without a document type the path is <owner>/document/psml/<name>; with one it is
    // <owner>/psml/<type>/<name>. Spaces in the name become underscores.
    String path = this.groupOwnerDirectory + File.separator
        + (Strings.isEmpty(doctype) ?
            "document" + File.separator + "psml"
           : "psml" + File.separator + RuleUtils.replaceNonFilenameChars(doctype))
        + File.separator + RuleUtils.replaceNonFilenameChars(name.replace(' ', '_'));
    File schemaFile = new File(TEMPLATE_FOLDER, path+".sch");
    // Add incremental number to avoid duplicates
    int i = 1;
    // Existing files are never overwritten: if "x.sch" exists, the next free name of "x_1.sch",
    // "x_2.sch" and so on is used.
    while (schemaFile.exists()) {
      schemaFile = new File(TEMPLATE_FOLDER, path+"_"+(i++)+".sch");
    }
    return schemaFile;
  }

  /**
   * A process thread to generate an XML schema based on the XPath expressions found in a document
   */
  static class SchemaBuilder extends ProcessThread {

    /**
     * The file to output the Schematron schema.
     */
    private final File outputFile;

    /**
     * The logic to generate the schema.
     */
    private final UsageReportBuilder reporter;

    /**
     * The buffer for storing the errors in accessing the content.
     */
    private final ByteArrayOutputStream log;

    /**
     * True if the schema was successfully created and false otherwise.
     */
    private boolean created = false;

    /**
     * Creates a new {@link com.obvavik.action.URIUsageSchema.SchemaBuilder} instance.
     *
     * @param username The username of the user that has triggered the processing
     * @param group The group for which the schema is to be generated
     * @param output The file to output
     */
    private SchemaBuilder(String username, Group group, File output) {
      super(username, "Generating usage schema", group);
      this.outputFile = output;
      this.reporter   = new UsageReportBuilder();
      this.log = new ByteArrayOutputStream();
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
      outputFile.getParentFile().mkdirs();
      try {
        // Fails if another process created the file after initSchemaFile chose the name, so that
        // file is not overwritten.
        if (!this.outputFile.createNewFile()) {
          // The message shows the path relative to the template folder.
          updateStatus(ProcessStage.Status.FAILED, "Failed to create new schema file "+Files.path(TEMPLATE_FOLDER, this.outputFile));
          return;
        }
      } catch (IOException ex) {
        // Working out the relative path can itself throw, so there is a second message without the
        // path.
        try {
          updateStatus(ProcessStage.Status.FAILED, "Failed to create new schema file "+Files.path(TEMPLATE_FOLDER, this.outputFile)+": "+ex.getMessage());
        } catch (IOException e) {
          updateStatus(ProcessStage.Status.FAILED, "Failed to compute schema file's path: "+e.getMessage());
        }
        return;
      }
      // Build schema
      this.reporter.saveSchematronFile(this.outputFile);
      this.created = true;
      complete("Usage schema was successfully generated");
    }

    public void writeThreadElements(OutputPrinter out) {
      // Do output if needed only
      if (!this.created) return;
      // report name
      out.startObject("usage-schema");
      try {
        // Output errors
        byte[] errors = this.log.toByteArray();
        // Any logged error marks the result as an error, even though the schema file was written.
        if (errors.length > 0) {
          out.field("status", "error");
          out.field("errors", new String(errors, StandardCharsets.UTF_8), OutputPrinter.FieldOption.XML_ELEMENT);
        } else {
          out.field("status", "success");
          out.field("name", this.outputFile.getName());
        }
      } finally {
        out.endObject();
      }
    }
  }

}
