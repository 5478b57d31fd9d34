package com.obvavik.resource;

import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Resource;
import com.obvavik.common.io.ResourceCompressor;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.util.MemberTempFiles;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet for providing access to member resources.
 *
 * <p>A 'member resource' is a resource that belongs to a single member of a single group. Only
 * the associated member can access the resource.
 *
 */
public final class MemberResourceServlet extends HttpServlet {

  private static final long serialVersionUID = 7493320421950876142L;

  private static final Logger LOGGER = LoggerFactory.getLogger(MemberResourceServlet.class);

  /**
   * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
   */
  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) {
    serveResource(request, response, true);
  }

  /**
   * @see javax.servlet.http.HttpServlet#doHead(HttpServletRequest, HttpServletResponse)
   */
  @Override
  public void doHead(HttpServletRequest request, HttpServletResponse response) {
    serveResource(request, response, false);
  }

  /**
   * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
   */
  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) {
    doGet(request, response);
  }

  /**
   * Serve a resource, with Last-Modified and ETag support, and conditional GET support.
   *
   * <p>Content will not be returned for conditional GET hits.
   *
   * @param request  HttpServletRequest object
   * @param response HttpServletResponse object
   * @param content  whether to serve the whole resource, including the content
   *                 (<code>true</code>), or only the headers (<code>false</code>)
   */
  private void serveResource(HttpServletRequest request, HttpServletResponse response,
      boolean content) {

    WebRequest wr = new WebRequest(request, response);
    // The path parameter overrides the path info, and it must start with a slash followed by the
    // group name.
    String relativePath = wr.getParameter("path", request.getPathInfo());

    // Prevent parent folders
    if (relativePath.contains("..")) {
      // Any "..", even inside a file name, is rejected before the path is split.
      wr.sendError(400, "Illegal path");
      return;
    }

    // Split the first 'folder' of the path
    int secondSlash = relativePath.indexOf('/', 1);
    // The search starts at index 1 to skip the leading slash; for example, "/grp/a.txt" gives a
    // group of "grp" and a relative path of "a.txt".
    if (secondSlash == -1) {
      wr.sendError(400, "Group is missing from the path");
      return;
    }
    String group = relativePath.substring(1, secondSlash);
    relativePath = relativePath.substring(1 + secondSlash);

    // Get the file
    File file = fetchResourceFile(wr, group, relativePath);
    // fetchResourceFile has already sent the error response when it returns null.
    if (file == null) return;

    // Get the actual path
    String resourcePath = Files.safePath(new File(Settings.getDocumentPath()), file);

    // Check whether the resource exists
    if (!file.exists() && !file.isFile()) {
      wr.sendError(404, "Resource not found");
      LOGGER.debug("Resource not found: {}", resourcePath);
      return;
    }

    // Prevent folders
    if (resourcePath.endsWith("/") || resourcePath.endsWith("\\")) {
      wr.sendError(404, "Illegal path ending");
      LOGGER.debug("Illegal path ending: {}", resourcePath);
      return;
    }

    String mediaType = Medias.getMediaType(file);
    if (mediaType == null) {
      wr.sendError(400, "Unrecognised media type");
      return;
    }

    ResourceInfo info = new ResourceInfo(file.getName(), mediaType, file.lastModified(), file.length());

    response.setHeader("Cache-Control", "no-cache");

    // A conditional request that hits (304 or 412) has been answered already, so processing stops
    // here.
    if (!HttpRequests.checkIfHeaders(request, response, info)) return;

    // Range requests are not supported
    if (request.getHeader("Range") != null) {
      // Let the user agent know we don't do range requests
      response.setHeader("Accept-Ranges", "none");
    }

    long contentLength = info.contentLength();
    boolean cntnt = content;
    // Don't provide a body if the len is zero
    if (contentLength == 0L) {
      // An empty file sends headers only, although it is still deleted below when content was
      // requested.
      cntnt = false;
    }

    response.setContentType(mediaType);

    // When a gzip body is sent, writeResponse overrides this Content-Length with the compressed
    // size.
    if (contentLength >= 0L) {
      HttpRequests.setContentLength(response, contentLength);
    }

    if (cntnt) {
      writeResponse(wr, file, mediaType, info);
    }

    // Delete the file once it has been requested with content
    if (content) {
      // Member resources are one-shot: a GET or POST consumes the file, while a HEAD leaves it in
      // place.
      deleteOriginal(file);
    }
  }

  private void deleteOriginal(File file) {
    try {
      java.nio.file.Files.delete(file.toPath());
    } catch (IOException ex) {
      LOGGER.warn("Failed to delete member resource {}, due to {}. It should be deleted when the JVM exits", file.getAbsolutePath(), ex.getMessage());
      // If the file cannot be deleted now, it is scheduled for deletion at JVM exit instead.
      file.deleteOnExit();
    }
  }

  private void writeResponse(WebRequest wr, File file, String contentType, ResourceInfo info) {
    HttpServletResponse response = wr.response();

    try {
      ServletOutputStream out = response.getOutputStream();

      // Check if the resource can be compressed, i must be a text file of sorts

      Resource resObj = new Resource(file);
      // Check whether resource is compressed or not and whether the client accepts compressed
      // resources
      if (HttpRequests.isCompressible(contentType) && HttpRequests.acceptsGZipCompression(wr.request())) {
        // Vary is set whenever compression is possible, even if compressing fails afterwards, so
        // that caches key on Accept-Encoding.
        response.setHeader("Vary", "Accept-Encoding");
        // read entire file into memory and then compress
        boolean loaded = resObj.loadContent();
        byte[] content = resObj.getContent();
        if (loaded && content != null) {
          // A fresh Resource carries the loaded bytes into the compressor; if compression fails,
          // the original bytes are served uncompressed.
          resObj = new Resource(file);
          resObj.setContent(content);
          boolean ok = ResourceCompressor.compress(resObj);
          if (ok) {
            content = resObj.getContent();
            assert(content != null);
            response.setIntHeader("Content-Length", content.length);
            response.setHeader("Content-Encoding", "gzip");
            // The gzip body gets a distinct ETag so that it does not validate against the identity
            // representation.
            String etag = info.eTag();
            if (etag != null)
              response.setHeader("ETag", HttpRequests.getETagForGZip(etag));
          }
        }
      }
      Resources.copy(resObj, out);
    } catch (IOException ex) {
      wr.sendError(ex);
    }
  }

  /**
   * Fetches the file for a given group.
   * @param wr   The request
   * @return The file or null.
   */
  private @Nullable File fetchResourceFile(WebRequest wr, String groupName, String relativePath) {
    Database db = wr.getDatabase();
    // With no database no error is sent, and the caller simply stops.
    if (db == null) return null;
    File file = null;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      Permissions perm = new Permissions();
      Group group = GroupRule.getGroup(db, groupName);
      // The ViewGroupCheck also records the member in perm, which is why getMemberId is expected
      // to be set after it passes.
      if (!PermissionManager.check(wr.request(), wr.response(), db, perm, new ViewGroupCheck(group))) {
        tr.abort();
        return null;
      }

      assert group != null;

      Long memberId = perm.getMemberId();
      assert memberId != null;
      Member member = DatabaseQuery.getMemberById(db, memberId);
      assert member != null;

      // safeDescendantFile throws IllegalArgumentException when the path escapes the member's temp
      // folder, and that is reported as a 400.
      file = Files.safeDescendantFile(MemberTempFiles.getTempFolder(member, group), relativePath);
      tr.commit();

    } catch (StartTransactionException ex) {
      // The transaction never began, so there is nothing to abort.
      wr.sendError(ex);

    } catch (IllegalArgumentException ex) {
      tr.abort();
      wr.sendError(400, "Invalid path");

    } catch (Exception ex) {
      tr.abort();
      wr.sendError(ex);

    } finally {
      // The database is closed on every path, including the early return after a permission
      // failure.
      db.close();
      db = null;
    }
    return file;
  }

}
