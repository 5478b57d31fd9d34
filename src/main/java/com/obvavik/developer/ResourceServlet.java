package com.obvavik.developer;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.io.CharsetDetector;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.ResourceCompressor;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.group.GroupErrorID;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.jspecify.annotations.Nullable;

/**
 * A servlet that handles project assets, such as images, CSS, XSLT or schema used for processing.
 *
 * <p>These assets are located within the ObvaVik instance and managed by the administrator.
 * As such, only administrator should have access to these.
 *
 * <p>Whenever possible, the location of the asset is validated and the permission of the current
 * user is checked before serving the resource.
 *
 * <p>Assets accessed from the publishing service are always allowed.
 */
public final class ResourceServlet extends HttpServlet {

  /**
   * As per requirement of the  Serializable  interface.
   */
  private static final long serialVersionUID = -8465811785504841727L;

  /**
   * Write buffer.
   */
  private final static int WRITE_BUFFER = 2048;

  /**
   * The web application.
   */
  private File webapp = null;

  @Override
  public void destroy() {
    this.webapp = null;
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // retrieve the web application path from the servlet context
    if (config != null) {
      ServletContext context = config.getServletContext();
      // All served files are resolved under this real path, and the path stays null if no config
      // is given.
      this.webapp = new File(context.getRealPath("/"));
    }
  }


  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) {
    getResource(request, response, true);
  }

  @Override
  public void doHead(HttpServletRequest request, HttpServletResponse response) {
    // HEAD follows the same checks and headers as GET but sends no body.
    getResource(request, response, false);
  }

  /**
   * Serves project resources used for  templates, config files and indexing
   *
   * <p>If the resource is a text file, the servlet ensures we use UTF-8 for the encoding.
   *
   * <p>Supports both Group names and URI identifiers.
   *
   * @param req       The servlet request.
   * @param res       The servlet response.
   * @param content   Whether to return the content.
   */
  private void getResource(HttpServletRequest req, HttpServletResponse res, boolean content) {
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();
    long start = System.currentTimeMillis();
    boolean includeContent = content;
    boolean isPublishSessionFile = false;
    boolean isConfigFile = false;
    // Get the group and location if provided
    String groupNameOrId = req.getParameter("group");
    String location = wr.getParameter("location");

    // Start assuming Administrator permission by default
    AccessEvent.Permission accessPermission = groupNameOrId != null ? AccessEvent.Permission.PROJECT_MANAGER : AccessEvent.Permission.ADMINISTRATOR;

    // Set the location using the path if missing
    if (location == null) {
      String servlet = req.getServletPath();
      // Session files that do not use the location itself
      if ("/publish/session".equals(servlet)) {
        // Publish session files are taken from /WEB-INF/state plus the path info. They skip both
        // the template resolution and the permission check below.
        location = "/WEB-INF/state" + servlet + req.getPathInfo();
        isPublishSessionFile = true;
        accessPermission = AccessEvent.Permission.MEMBER;
      } else {
        location = wr.getParameter("location", true); // Retrieve location based on the URL pattern
      }
    } else {
      // The system config folders are only treated as config files when no group is given. They
      // are served to developers without needing a project folder.
      isConfigFile = groupNameOrId == null && (location.startsWith("/WEB-INF/sysconfig/") || location.startsWith("/WEB-INF/config/"));
    }
    // Check there is no error so far
    if (wr.hasError()) return;
    // Relative parent segments in either separator style are rejected before any path resolution.
    if (location != null && (location.contains("../") || location.contains("..\\"))) {
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "location is invalid");
      WebUtilities.logAccess(req, HttpServletResponse.SC_BAD_REQUEST, "resource", start, accessPermission);
      return;
    }

    // Resolve the template for that location
    Template template = isPublishSessionFile ? null : TemplateFactory.forLocation(location);

    // location is required
    if (!isPublishSessionFile && !isConfigFile && template == null) {
      wr.sendError(HttpServletResponse.SC_FORBIDDEN, "location is invalid");
      WebUtilities.logAccess(req, HttpServletResponse.SC_FORBIDDEN, "resource", start, accessPermission);
      return;
    }
    // Determine if we are authorised to access this resource
    if (!isPublishSessionFile) {
      boolean allowed = false;
      // connect to the database
      Database db = wr.getDatabase();
      if (db == null) return;
      // start transaction
      Transaction tr = null;
      try {
        tr = new Transaction(db);
        tr.begin();
        Permissions perm = new Permissions();
        Collection<Group> projects;
        if (groupNameOrId != null) {
          Group group = GroupRule.getGroup(db, groupNameOrId);
          if (group == null) {
            WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER);
            tr.abort();
            return;
          }
          // A non-project group is checked against its template project, so only that project's
          // folder can be viewed.
          projects = Collections.singletonList(GroupRule.isProject(group) ? group : GroupRule.getTemplateProject(db, group));
          // Check user has permission to 'configure' the project
          if (!PermissionManager.check(req, res, db, perm, new ConfigureProjectCheck(group))) {
            tr.abort();
            return;
          }
        } else {
          // Check user has permission to 'develop' the project
          if (!PermissionManager.check(req, res, db, perm, new DevelopCheck())) {
            tr.abort();
            return;
          }
          // Config files skip the project lookup, so projects stays null. allowViewing is not
          // called for them because of the short-circuit on isConfigFile.
          projects = isConfigFile ? null : DatabaseQuery.getAllProjects(db);
        }
        // Allow viewing if config file or within a valid project folder
        allowed = isConfigFile || DevUtils.allowViewing(location, projects);
        tr.commit();
      } catch (StartTransactionException ex) {
        wr.sendError(ex);
        WebUtilities.logAccess(req, res.getStatus(), "resource", start, accessPermission);
        return;
      } catch (Exception ex) {
        tr.abort();
        wr.sendError(ex);
        WebUtilities.logAccess(req, res.getStatus(), "resource", start, accessPermission);
      } finally {
        // The database is closed on every path, including the early returns inside the try.
        db.close();
        db = null;
      }
      // The location is not in a known project folder
      if (!allowed) {
        wr.sendError(HttpServletResponse.SC_FORBIDDEN, "location is invalid");
        return;
      }
    }

    // Retrieve the resource
    File file;
    try {
      // descendantFile resolves the location under the webapp. An IOException from it ends the
      // request with an error.
      file = Files.descendantFile(this.webapp, location);
    } catch (IOException ex) {
      wr.sendError(ex);
      return;
    }

    // exists?
    if (!file.exists()) {
      wr.sendError(HttpServletResponse.SC_NOT_FOUND, "location is invalid");
      WebUtilities.logAccess(req, HttpServletResponse.SC_NOT_FOUND, "resource", start, accessPermission);
      return;
    }

    // set the content type where possible
    String mediaType = Medias.getMediaType(file);
    if (mediaType != null) {
      res.setContentType(mediaType);
    }

    // set the Accept-Ranges header
    if (req.getHeader("Range") != null) {
      // Byte ranges are not supported, so a request that asks for a range is told so and receives
      // the whole file.
      res.setHeader("Accept-Ranges", "none");
    }

    // set the length of the content
    long contentLength = file.length();
    // An empty file still gets its headers, including a zero Content-Length, but no body is
    // written.
    if (contentLength == 0) {
      // Do not send entity for empty resource
      includeContent = false;
    }
    HttpRequests.setContentLength(res, contentLength);

    // set the last modified header
    res.setDateHeader("Last-Modified", file.lastModified());

    // Force caching as revalidation
    res.setHeader("Cache-Control", "no-cache");
    // send the content
    if (includeContent) {
      try {
        // write the content
        writeContent(req, res, file, mediaType);
      } catch (IOException ex) {
        wr.sendError(ex);
      }
    }
    // Requests marked as layout includes are not logged here.
    if (req.getAttribute("com.obvavik.layout") != Boolean.TRUE) {
      WebUtilities.logAccess(req, wr.getStatus(), "resource", start, accessPermission);
    }
  }

  /**
   * Writes the content of the specified File into the response given.
   *
   * <p>Content will be compressed if appropriate.
   *
   * @param req        The request
   * @param res        The response.
   * @param file       the file.
   * @param mediaType  the mediaType of the file
   *
   * @throws IOException if thrown by the writer.
   */
  private void writeContent(HttpServletRequest req, HttpServletResponse res, File file, @Nullable String mediaType) throws IOException {
    // check if it's a download
    if ("true".equals(req.getParameter("download"))) {
      res.setHeader("Content-Disposition", HttpRequests.toSafeHeader("attachment; filename="+file.getName()));
    }
    // set the default encoding
    res.setCharacterEncoding("utf-8");

    // Change buffer size
    if (Medias.isText(mediaType)) res.setBufferSize(WRITE_BUFFER);

    // Check whether we can compress the file
    if (HttpRequests.isCompressible(mediaType)) {
      res.setHeader("Vary", "Accept-Encoding");
      if (HttpRequests.acceptsGZipCompression(req)) {
        byte[] compressed = loadCompressed(file, mediaType);
        // The header is set to the compressed size, replacing the file length that was set
        // earlier.
        res.setIntHeader("Content-Length", compressed.length);
        res.setHeader("Content-Encoding", "gzip");
        try (ServletOutputStream out = res.getOutputStream()) {
          out.write(compressed);
          out.flush();
        }
        return;
      }
    }
    // Write usual stream
    if (Medias.isText(mediaType)) {
      CharBuffer c = CharsetDetector.decode(file);
      // If decoding yields null, an empty body is sent.
      String text = Objects.toString(c, "");
      res.setIntHeader("Content-Length", text.getBytes(StandardCharsets.UTF_8).length);
      try (PrintWriter writer = res.getWriter()) {
        writer.print(text);
        writer.flush();
      }
    } else {
      try (ServletOutputStream out = res.getOutputStream()) {
        Files.copy(file, out);
        out.flush();
      }
    }
  }

  /**
   * Load contents of file and compress it if needed.
   *
   * @param file      The file.
   * @param mediaType The mediaType
   *
   * @return The bytes loaded from the file
   *
   * @throws IOException If an I/O error occurs.
   */
  private byte[] loadCompressed(File file, @Nullable String mediaType) throws IOException {
    // Text is first normalised to UTF-8 so the gzip body matches the charset declared in the
    // response.
    if (Medias.isText(mediaType)) {
      CharBuffer c = CharsetDetector.decode(file);
      return ResourceCompressor.compress(Objects.toString(c, "").getBytes(StandardCharsets.UTF_8));
    } else {
      // load the content as a series of bytes
      byte[] c = FileUtils.readFileToByteArray(file);
      return ResourceCompressor.compress(c);
    }
  }

}
