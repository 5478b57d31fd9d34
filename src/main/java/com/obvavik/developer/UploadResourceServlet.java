/*
 * Accepts resource file uploads into the web application folder, either by PUT with the raw body
 * as one file or by POST as multipart form data or a raw body. Each request opens a transaction,
 * checks permissions and the anti-CSRF token, and resolves a destination below the webapp folder
 * set in init. It refuses to replace an existing file unless overwrite is "true", writes the
 * bytes, records a backup through TemplateHistory and answers with XML describing what was
 * written. The transaction is committed only after the response has been written, and each handler
 * closes the database in its finally block.
 */
package com.obvavik.developer;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplateHistory;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.developer.config.Resource;
import com.obvavik.group.GroupErrorID;
import com.obvavik.load.servlets.LoadingZoneUpload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-request state; the only shared field is webapp, written in init and destroy and
 * read by every request.
 */
public final class UploadResourceServlet extends HttpServlet {

  private static final long serialVersionUID = 2289287986757745203L;

  /**
   * Adds a status field of "uploaded" to the file description written by printXML(File), but only
   * when the file exists on disk at print time.
   */
  private static final UniversalPrinter.FileFields UPLOADED_ATTRIBUTE = (out, f, location) -> {
    if (f.exists()) {
      out.field("status", "uploaded");
    }
  };

  /**
   * Header carrying the file name for raw-body uploads; its value is checked against the same
   * regex in checkPutPreconditions and toFile.
   */
  private static final String FILENAME_HEADER = "X-File-Name";

  private static final Logger LOGGER = LoggerFactory.getLogger(UploadResourceServlet.class);

  /**
   * Folder on disk that the servlet context serves from; every destination is resolved below it,
   * and backup paths are made relative to it.
   */
  private File webapp;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    if (config != null) {
      ServletContext context = config.getServletContext();
      // getRealPath("/") maps the context root to its folder on disk.
      this.webapp = new File(context.getRealPath("/"));
    }
  }

  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse res) {
    // Wrap request and response in WebRequest
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();
    // start time
    long start = System.currentTimeMillis();
    Long groupId = null;
    String groupName = null;
    Database db = wr.getDatabase();
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Permissions perm = new Permissions();
      // PUT always requires DevelopCheck, whereas POST switches to a per-group check when a group
      // parameter is given.
      if (!PermissionManager.check(req, res, db, perm, new DevelopCheck())) {
        tr.abort();
        return;
      }
      // Status 419 is sent for a missing or wrong token, and only after the permission check has
      // passed.
      if (!CSRF.validateAntiCSRFToken(req)) {
        wr.sendError(419, "Missing correct CSRF token");
        tr.abort();
        return;
      }
      // Check headers
      boolean ok = checkPutPreconditions(wr);
      // Content-Length, the size limit, X-File-Name and the presence of location or group are all
      // checked before any file system work; on failure the error has already been sent.
      if (!ok) return;
      // Find the destination
      File destination = null;
      Template template = null;
      // With a group, the file goes to the group template's dropbox and location is ignored;
      // otherwise location selects the folder and must pass DevUtils.allowEditing.
      if (req.getParameter("group") != null) {
        Group group = GroupRule.getGroup(db, req.getParameter("group"));
        if (group == null) { wr.sendError(HttpServletResponse.SC_BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER); tr.abort(); return; }
        groupId = group.getId();
        groupName = group.getName();
        // A group without a template name gets 400, since there is then no template folder to
        // upload into.
        String templateName = GroupRule.getTemplate(group);
        if (templateName == null) {
          wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Group cannot be customised (owner is null)");
          tr.abort();
          return;
        }
        // The template is kept so that the backup after writing uses the same template.
        template = new Template(templateName);
        // Upload into the template's dropbox
        File dropbox = Files.descendantFile(this.webapp, DeveloperZone.DROPBOX.folder(template));
        dropbox.mkdirs();
        // FilenameUtils.getName keeps only the last path segment of the header value, e.g.
        // "a\b.css" becomes "b.css".
        destination = Files.descendantFile(dropbox, FilenameUtils.getName(req.getHeader(FILENAME_HEADER)));
      } else {
        // Check this user can upload at the specified location
        String location = req.getParameter("location");
        // location is not null here, because checkPutPreconditions requires it whenever group is
        // absent; a slash is appended before looking up the template.
        template = TemplateFactory.forLocation(location + '/');
        LOGGER.debug("Using location: {}", location);
        boolean allow = DevUtils.allowEditing(db, location, null);
        // When editing is allowed, toFile next rejects a location containing ".." or a bad name by
        // throwing IOException, which the IOException catch turns into an abort and a 500.
        if (!allow) {
          wr.sendError(HttpServletResponse.SC_FORBIDDEN, "Cannot upload at specified location");
          tr.abort();
          return;
        }
        // Check the file name is valid
        destination = toFile(location, FilenameUtils.getName(req.getHeader(FILENAME_HEADER)));
        if (destination == null) {
          wr.sendError(HttpServletResponse.SC_FORBIDDEN, "Cannot upload at specified location");
          tr.abort();
          return;
        }
      }
      // Only the exact parameter value "true" allows replacing an existing file; "TRUE" or "1"
      // still gives 409.
      if (destination.exists() && !"true".equals(req.getParameter("overwrite"))) {
        wr.sendError(HttpServletResponse.SC_CONFLICT, "Destination file already exist and overwrite is set to false");
        tr.abort();
        return;
      }
      // mkdirs returns false when the folder already exists, so existence is tested afterwards
      // instead of relying on its result.
      destination.getParentFile().mkdirs();
      if (!destination.getParentFile().exists()) {
        wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to create destination folder");
        return;
      }
      LOGGER.debug("destination: {}", destination);
      // Write the resource
      try (InputStream in = req.getInputStream();
           OutputStream out = FileUtils.openOutputStream(destination)) {
        in.transferTo(out);
      }
      // Backup
      TemplateHistory history = new TemplateHistory(template, this.webapp);
      // The backup gets the destination's path relative to webapp as produced by Files.path,
      // prefixed with '/'.
      history.backup('/' + Files.path(this.webapp, destination));
      // Generate the response
      printXML(res, destination);
      // The commit follows the response, so a failure while printing goes to the IOException catch
      // and aborts instead.
      tr.commit();
      // log success
      WebUtilities.logAccess(req, HttpServletResponse.SC_OK, "upload-resource", start, AccessEvent.Permission.ADMINISTRATOR, groupId, groupName);
    } catch (StartTransactionException ex) {
      // log
      WebUtilities.logAccess(req, HttpServletResponse.SC_BAD_GATEWAY, "upload-resource", start, AccessEvent.Permission.ADMINISTRATOR, groupId, groupName);
      // There is no abort here because the transaction never started; this case is logged as 502,
      // whereas POST logs it as 500.
      wr.sendError(ex);
    } catch (IOException | DatabaseException ex) {
      // Write, backup and query failures abort, so nothing from this request is committed.
      tr.abort();
      // log
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload-resource", start, AccessEvent.Permission.ADMINISTRATOR, groupId, groupName);
      wr.sendError(ex);
    } finally {
      db.close();
    }
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) {
    // Wrap request and response in WebRequest
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();
    // start time
    long start = System.currentTimeMillis();
    // for logging
    Long groupId = null;
    String groupName = null;
    // The logged access level starts as ADMINISTRATOR and becomes PROJECT_MANAGER once a group
    // parameter resolves.
    AccessEvent.Permission accessPermission = AccessEvent.Permission.ADMINISTRATOR;

    Database db = wr.getDatabase();
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      // Check the group
      Group project = null;
      Permissions perm = new Permissions();
      if (req.getParameter("group") != null) {
        Group group = GroupRule.getGroup(db, req.getParameter("group"));
        if (group == null) { wr.sendError(HttpServletResponse.SC_BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER); tr.abort(); return; }
        groupId = group.getId();
        groupName = group.getName();
        accessPermission = AccessEvent.Permission.PROJECT_MANAGER;
        // A project group is used as is; any other group is mapped to its template's project.
        project = GroupRule.isProject(group) ? group : GroupRule.getTemplateProject(db, group);
        // With a group, ConfigureProjectCheck on that group replaces DevelopCheck.
        if (!PermissionManager.check(req, res, db, perm, new ConfigureProjectCheck(group))) {
          tr.abort();
          return;
        }
      } else if (!PermissionManager.check(req, res, db, perm, new DevelopCheck())) {
        tr.abort();
        return;
      }
      if (!CSRF.validateAntiCSRFToken(req)) {
        wr.sendError(419, "Missing correct CSRF token");
        tr.abort();
        return;
      }
      // Multipart?
      boolean isMultipart = ServletFileUpload.isMultipartContent(req);
      // A multipart body may carry several files; a non-multipart body counts as one file only
      // when X-File-Name is present, and with neither the response lists no resources.
      Collection<UploadedResource> uploaded = new ArrayList<>();
      if (isMultipart) {
        uploaded.addAll(getFromMultipart(db, req, res, project));
      } else if (req.getHeader("X-File-Name") != null) {
        uploaded.addAll(getFromRequestContent(db, req, res, project));
      }
      // Writes one uploaded-resource element per entry before the commit.
      printXML(res, uploaded);
      tr.commit();
      // log success
      WebUtilities.logAccess(req, HttpServletResponse.SC_OK, "upload-resource", start, accessPermission, groupId, groupName);
    } catch (StartTransactionException ex) {
      wr.sendError(ex);
      // log
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload-resource", start, accessPermission, groupId, groupName);
      return;
    } catch (FileUploadBase.SizeLimitExceededException ex) {
      tr.abort();
      wr.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, LoadingZoneUpload.lengthExceededMessage());
      // Consume the rest of the request body
      try (InputStream in = req.getInputStream()) {
        in.transferTo(OutputStream.nullOutputStream());
      } catch (IOException e) {
        wr.sendError(e);
      }
      // log
      WebUtilities.logAccess(req, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "upload-resource", start, accessPermission, groupId, groupName);
      return;
    } catch (Exception ex) {
      // Any other failure, including the IOException and FileUploadException thrown by the
      // helpers, aborts and is reported as 500.
      tr.abort();
      // log
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "upload-resource", start, accessPermission, groupId, groupName);
      wr.sendError(ex);
    } finally {
      db.close();
    }
  }

  @Override
  public String getServletInfo() {
    return "Returns/updates the contents of a resource.";
  }

  @Override
  public void destroy() {
    this.webapp = null;
  }

  /**
   * Parses the whole multipart body first, then writes each file part under one location,
   * returning one UploadedResource per numbered field group that carried a file.
   */
  private Collection<UploadedResource> getFromMultipart(Database db, HttpServletRequest req, HttpServletResponse res, @Nullable Group project) throws QueryFailedException, IOException, FileUploadException {
    FileItemFactory factory = new DiskFileItemFactory();
    // Keyed by the number after the last '-' in the field name, so "file-2" and "meta-2" share the
    // entry for key 2.
    Map<Integer, UploadedResource> uploaded = new HashMap<>();
    List<FileItem> items = parseRequest(factory, req);
    // Defaults used when the form has no location or overwrite field: the webapp root, and no
    // overwriting.
    String location = "/";
    boolean overwrite = false;
    // All fields are read before any file is written, so location and overwrite apply wherever
    // they sit among the parts; a repeated field keeps its last value.
    for (FileItem item : items) {
      String name = item.getFieldName();
      if ("location".equals(name))
        location = item.getString();
      else if ("overwrite".equals(name))
        overwrite = "true".equals(item.getString());
    }
    // Check this user can upload at the specified location
    boolean allow = DevUtils.allowEditing(db, location, project);
    // A single permission check covers every file, since all of them go to the same location.
    if (!allow) {
      // A refusal only sets 403; the map stays empty, so an empty collection is returned.
      res.setStatus(HttpServletResponse.SC_FORBIDDEN);
    } else {
      for (FileItem item : items) {
        LOGGER.debug("parsing: {}", item.getFieldName());
        String fieldName = item.getFieldName();
        int dash = fieldName.lastIndexOf('-');
        // A field without a numeric suffix after the last dash, such as "file" or "file-a", is
        // skipped even when it carries a file.
        if (dash >= 0 && fieldName.substring(dash+1).matches("\\d+")) {
          // A suffix too long for an int makes parseInt throw NumberFormatException, which doPost
          // reports as 500.
          Integer i = Integer.parseInt(fieldName.substring(dash+1));
          UploadedResource ur = uploaded.get(i);
          if (ur == null) {
            ur = new UploadedResource();
            // Every entry takes the form-wide overwrite flag; there is no per-file flag.
            ur.setOverwrite(overwrite);
            uploaded.put(i, ur);
          }
          if (!item.isFormField()) {
            LOGGER.debug("found: {}({}) [{}]", item.getName(), FilenameUtils.getName(item.getName()), item.getContentType());
            String filename = FilenameUtils.getName(item.getName());
            // For project managers, any file name other than the one managerCanEdit accepts stops
            // the upload with 403.
            if (project != null && !managerCanEdit(filename)) {
              res.setStatus(HttpServletResponse.SC_FORBIDDEN);
              return List.of();
            }
            // A null part file name stays null after getName, and toFile then throws IOException,
            // as it does for a bad location or name.
            File target = toFile(location, filename);
            if (target.exists()) {
              // A conflict sends 409 and ends the loop at once.
              if (!ur.overwrite) {
                res.sendError(HttpServletResponse.SC_CONFLICT, "Destination file already exist and overwrite is set to false");
                return List.of();
              }
              // With overwrite allowed, the existing file is deleted before writing, and a failed
              // delete aborts with IOException.
              if (!target.delete()) {
                throw new IOException("Unable to delete existing file.");
              }
            }
            target.getParentFile().mkdirs();
            if (!target.getParentFile().exists()) {
              throw new IOException("Failed to create destination folder");
            }
            Resource resource = new Resource(target, true);
            // add resource
            ur.setResource(resource);
            // write
            try {
              // FileItem.write declares Exception, so any failure is wrapped into an IOException.
              item.write(target);
            } catch (Exception ex) {
              throw new IOException("Unable to write uploaded resource", ex);
            }
            // Backup
            TemplateHistory history = new TemplateHistory(TemplateFactory.forLocation(location+'/'), this.webapp);
            // A backup is taken after each file, using the template looked up from location the
            // same way as for PUT.
            history.backup('/' + Files.path(this.webapp, target));
          }
        }
      }
    }
    // Entries created from form fields alone have no resource; they are dropped so that toXML never
    // gets a null resource.
    uploaded.values().removeIf(ur -> ur.resource == null);
    return uploaded.values();
  }

  /**
   * The resource content is in the request's body.
   */
  private Collection<UploadedResource> getFromRequestContent(Database db, HttpServletRequest req, HttpServletResponse res, @Nullable Group project) throws QueryFailedException, IOException {
    // Find the resource to upload
    String location = req.getParameter("location");
    // Unlike PUT, location here comes only from the query parameter and no group dropbox is used;
    // a null location is rejected later by toFile.
    LOGGER.debug("location: {}", location);
    // Check this user can upload at the specified location
    boolean allow = DevUtils.allowEditing(db, location, project);
    if (!allow) {
      res.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return List.of();
    }
    // The raw header goes to managerCanEdit and toFile without FilenameUtils.getName, so a slash
    // or backslash after the first character fails toFile's regex.
    String name = req.getHeader(FILENAME_HEADER);
    LOGGER.debug("found: {}({})", name, FilenameUtils.getName(name));
    if (project != null && !managerCanEdit(name)) {
      res.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return Collections.emptyList();
    }
    File target = toFile(location, name);
    // Check if we can overwrite
    boolean overwrite = "true".equals(req.getParameter("overwrite"));
    // As with PUT, only an overwrite parameter of exactly "true" lets an existing file be
    // replaced.
    if (target.exists() && !overwrite) {
      res.sendError(HttpServletResponse.SC_CONFLICT, "Destination file already exist and overwrite is set to false");
      return List.of();
    }
    target.getParentFile().mkdirs();
    if (!target.getParentFile().exists()) {
      throw new IOException("Failed to create destination folder");
    }
    Resource resource = new Resource(target, true);
    UploadedResource ur = new UploadedResource(resource);
    // Write the resource
    try (InputStream in = req.getInputStream();
         FileOutputStream out = FileUtils.openOutputStream(target)) {
      in.transferTo(out);
    } catch (IOException ex) {
      throw new IOException("Unable to write uploaded resource", ex);
    }
    // Backup
    TemplateHistory history = new TemplateHistory(TemplateFactory.forLocation(location + '/'), this.webapp);
    history.backup('/' + Files.path(this.webapp, target));
    return List.of(ur);
  }

  /**
   * Check that the request has all the required headers and parameters.
   * @param wr The web request
   * @return true if preconditions are OK, false if the request cannot be processed because of preconditions.
   */
  private static boolean checkPutPreconditions(WebRequest wr) {
    HttpServletRequest req = wr.request();
    // The order of checks decides the status: missing Content-Length gives 411, too large gives
    // 413, missing or invalid X-File-Name gives 412, and neither location nor group gives 400.
    if (req.getHeader("Content-Length") == null) {
      wr.sendError(HttpServletResponse.SC_LENGTH_REQUIRED, "HTTP header 'Content-Length' is required");
      return false;
    }
    long length = HttpRequests.getLongHeader(req, "Content-Length");
    // With the default limit of 100000000, a Content-Length of 150000000 gives 413, and the body
    // is consumed before returning false.
    long maxLength = GlobalSettings.getLong("maxUploadSize", 100000000L);
    if (length > maxLength) {
      wr.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, LoadingZoneUpload.lengthExceededMessage());
      HttpRequests.consumeInputStream(req);
      return false;
    }
    String name = req.getHeader("X-File-Name");
    // The name needs at least two characters: the first may be anything but '.' or '/', the rest
    // must be ASCII without '/' or '\'; "a.css" passes, while ".htaccess" and "a" fail.
    if (req.getHeader("X-File-Name") == null) {
      wr.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "HTTP header 'X-File-Name' is required");
      return false;
    } else if (!name.matches("[^./][\\x00-\\x7F&&[^/\\\\]]+")) {
      wr.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "HTTP header 'X-File-Name' is invalid");
      return false;
    }
    if (req.getParameter("location")  == null && req.getParameter("group") == null) {
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "HTTP parameter 'location' or 'group'  is required");
      return false;
    }
    return true;
  }

  /**
   * An empty collection still yields an empty upload-resource-servlet element.
   */
  private static void printXML(HttpServletResponse res, Collection<UploadedResource> uploaded) throws IOException {
    res.setContentType("application/xml");
    PrintWriter out = res.getWriter();
    try {
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.Yes);
      xml.openElement("upload-resource-servlet", true);
      for (UploadedResource ur : uploaded) {
        ur.toXML(xml);
      }
      xml.closeElement();
      xml.flush();
      out.print(xml);
    } finally {
      // The flush in finally pushes out whatever was printed, even when building the XML threw.
      out.flush();
    }
  }

  /**
   * Describes the single written file through UniversalPrinter, relative to the context path, with
   * UPLOADED_ATTRIBUTE adding the status field.
   */
  private void printXML(HttpServletResponse res, File file) throws IOException {
    res.setContentType("application/xml");

    try (PrintWriter out = res.getWriter();
      UniversalPrinter printer = UniversalPrinter.newWriter(OutputType.XML)) {
      printer.writeFile(file, new File(Settings.getContextPath()), 0, true, UPLOADED_ATTRIBUTE);
      printer.flush();
      out.print(printer);
    }
  }

  /**
   * Returns the File object for a folder and file name.
   *
   * @param location
   *          The location of the folder
   * @param name
   *          The name of the file
   * @return The corresponding file object
   *
   * @throws IOException if the location or file name is invalid
   */
  private File toFile(@Nullable String location, @Nullable String name) throws IOException {
    // Any location containing "..", even inside a segment like "a..b", is refused.
    if (location == null || location.contains("..")) throw new IOException("Invalid location");
    if (name == null || !name.matches("[^./][\\x00-\\x7F&&[^/\\\\]]+")) throw new IOException("Invalid filename");
    // Example: location "/css" and name "a.css" become "/css", the separator, then "a.css", which
    // is resolved below webapp by Files.descendantFile.
    return Files.descendantFile(this.webapp, location + File.separator+name);
  }

  private static List<FileItem> parseRequest(FileItemFactory factory, HttpServletRequest req) throws FileUploadException {
    ServletFileUpload upload = new ServletFileUpload(factory);
    // Uses the same maxUploadSize setting and default as the PUT check; a larger body throws
    // SizeLimitExceededException, and more than 10000 parts are refused.
    upload.setSizeMax(GlobalSettings.getLong("maxUploadSize", 100000000L));
    upload.setFileCountMax(10000L);
    return upload.parseRequest(req);
  }

  /**
   * Project managers may upload only this one file name; the comparison is exact and
   * case-sensitive.
   */
  private boolean managerCanEdit(String filename) {
    return "word-export-template.docx".equals(filename);
  }

  /**
   * Pairs a written Resource with the overwrite flag in force for it; toXML needs resource to have
   * been set.
   */
  private static final class UploadedResource implements XMLWritable{

    private Resource resource;
    private boolean overwrite;

    public UploadedResource(){
      // Default constructor
    }

    public UploadedResource(Resource resource) {
      this.resource = resource;
    }

    @Override
    public void toXML(XMLWriter xml) throws IOException {
      // Writes an uploaded-resource element with an overwrite attribute of "true" or "false",
      // wrapping the resource's own XML.
      xml.openElement("uploaded-resource");
      xml.attribute("overwrite", this.overwrite?"true":"false");
      this.resource.toXML(xml);
      xml.closeElement();
    }

    public void setOverwrite(boolean overwrite) {
      this.overwrite = overwrite;
    }

    public void setResource(Resource resource) {
      this.resource = resource;
    }

  }

}
