package com.obvavik.resource;

import com.obvavik.base.util.Medias;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.io.Resource;
import com.obvavik.common.io.ResourceCompressor;

import java.io.File;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves static resources for a Servlet container in a more optimal way than the default servlet.
 */
public final class StaticServlet extends HttpServlet {

  /**
   * As required by {@link java.io.Serializable}.
   */
  private static final long serialVersionUID = 4005269787730968910L;

  /**
   * Logger to trace API calls.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(StaticServlet.class);

  /**
   * Folder containing the templates.
   */
  private static final String TEMPLATE_FOLDER = "/WEB-INF/config/template/";

  /**
   * One day in seconds.
   */
  private static final int AGE_DAY = 60 * 60 * 24;

  /**
   * 30 Days in seconds.
   */
  private static final int AGE_MONTH = 60 * 60 * 24 * 30;

  /**
   * Regular expression to find template paths.
   */
  private static final Pattern DOCUMENT_STYLE_PATH = Pattern.compile("/woconfig/([^/]+)/psml/([^/]+)/(.+)");

  /**
   * Regular expression to find template paths.
   */
  private static final Pattern ORGANIZATION_STYLE_PATH = Pattern.compile("/woconfig/([^/]+)/organization/(.+)");

  /**
   * Regular expression to find template paths.
   */
  private static final Pattern PROJECT_STYLE_PATH = Pattern.compile("/woconfig/([^/]+)/(.+)");

  /**
   * List of cached resource.
   */
  private @Nullable ResourceManager resources = null;

  /**
   * Create a new servlet.
   */
  public StaticServlet() {
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    ServletContext context = config.getServletContext();
    File contextPath = new File(context.getRealPath("/"));
    if (!contextPath.exists())
      throw new UnavailableException("Cannot create resource manager for '" +
          contextPath + "': does not exist.");

    this.resources = new ResourceManager(contextPath);
  }

  /**
   * Clears resources linked to this <code>StaticServlet</code>.
   * 
   * @see javax.servlet.GenericServlet#destroy()
   */
  @Override
  public void destroy() {
    this.resources = null;
  }

  /**
   * Serves the resource, including the headers.
   * 
   * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse)
   */
  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) {
    serveResource(request, response, true);
  }

  /**
   * Serves the headers, not including the resource.
   * 
   * @see javax.servlet.http.HttpServlet#doHead(javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse)
   */
  @Override
  public void doHead(HttpServletRequest request, HttpServletResponse response) {
    serveResource(request, response, false);
  }

  /**
   * Serves the resource, including the headers, if required.
   * 
   * @param request The HTTP request.
   * @param response The HTTP response.
   * @param content Whether the content (HTTP body) should be returned too.
   */
  private void serveResource(HttpServletRequest request, HttpServletResponse response, boolean content) {
    // Look for path info and get relative path
    WebRequest wr = new WebRequest(request, response);
    String path = toFilePath(wr, content);
    if (path == null) return;

    assert this.resources != null;
    CacheEntry cacheEntry = this.resources.lookupCache(path);
    if (cacheEntry == null || !cacheEntry.exists()) {
      // Didn't find anything, since it's a static file, don't try something else.
      wr.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found");
      LOGGER.debug("Resource not found: {}", cacheEntry);
      return;
    }

    assert cacheEntry.info != null;
    String mediaType = cacheEntry.info.mediaType();

      // set headers

      // mandatory Expires header
      response.setDateHeader("Expires", getExpiryDate());
      response.setHeader("Cache-Control", getCacheControl(mediaType));

      // check if headers are right
      if (!HttpRequests.checkIfHeaders(request, response, cacheEntry.info))
        return;

      // Can we support ranges?? not yet!
      if (request.getHeader("Range") != null)
        response.setHeader("Accept-Ranges", "none");

      String etag = cacheEntry.info.eTag();
      String lastModified = cacheEntry.info.lastModifiedHttp();

      if (etag != null) {
        response.setHeader("ETag", etag);
      }
      if (lastModified != null) {
        response.setHeader("Last-Modified", lastModified);
      }

      long contentLength = cacheEntry.info.contentLength();
      if (contentLength == 0L) {
        content = false;
      }

      response.setContentType(mediaType);

      if (cacheEntry.resource != null) {
        // load the resource
        if (contentLength >= 0)
          HttpRequests.setContentLength(response, contentLength);
        if (content)
          writeContent(wr, cacheEntry.resource, mediaType, etag);
      }
      return;
  }

  /**
   * Write the content of the resource, compresses if possible.
   */
  private void writeContent(WebRequest wr, Resource resource, String mediaType, @Nullable String etag) {
    HttpServletResponse response = wr.response();
    try {
      ServletOutputStream out = response.getOutputStream();
      if (HttpRequests.isCompressible(mediaType) && HttpRequests.acceptsGZipCompression(wr.request())) {
        response.setHeader("Vary", "Accept-Encoding");
        if (HttpRequests.acceptsGZipCompression(wr.request()) && resource.getContent() != null) {
          // not compressed yet
          File f = resource.getFile();
          // clone the resource
          Resource original = resource;
          resource = new Resource(f);
          resource.setContent(original.getContent());
          boolean ok = ResourceCompressor.compress(resource);
          if (ok) {
            // compressed it!
            assert resource.getContent() != null;
            response.setIntHeader("Content-Length", resource.getContent().length);
            response.setHeader("Content-Encoding", "gzip");
            if (etag != null)
              response.setHeader("ETag", HttpRequests.toSafeHeader(HttpRequests.getETagForGZip(etag)));
          }
        }
      }
      Resources.copy(resource, out);
    } catch (IOException ex) {
      wr.sendError(ex);
    }
  }

  /**
   * Returns the relative path for the specified request.
   * 
   * @param request The servlet request we are processing.
   * @return the relative path for the particular request.
   */
  private String getRelativePath(HttpServletRequest request) {
    // combine servlet path and path info, then normalise the slashes
    String servletPath = request.getServletPath();
    String pathInfo = request.getPathInfo();
    String path = (pathInfo != null) ? servletPath + pathInfo : servletPath;
    path = path.replace('\\', '/');
    while (path.contains("//")) {
      path = path.replace("//", "/");
    }
    return path;
  }

  /**
   * Converts a servlet request path to a file path.
   * 
   * @param wr A web request for error handling.
   * @param content Whether the content of the resource is actually requested or just the headers.
   * 
   * @return The file path of the resource. <code>null</code> if there was an error (illegal path,
   *         forbidden resource type).
   */
  private @Nullable String toFilePath(WebRequest wr, boolean content) {
    String path = getRelativePath(wr.request());

    LOGGER.debug("Serving resource '{}' {}", path, content ? "headers and data" : "headers only");

    // Ignore double dots and NUL characters
    int dots = path.indexOf("..");
    int nul = path.indexOf("\u0000");
    if (dots != -1 || nul != -1) {
      wr.sendError(HttpServletResponse.SC_NOT_FOUND, "Illegal path ending");
      LOGGER.debug("Illegal path ending: {}", path);
      return null;
    }

    // Ignore paths ending in "/"
    if (path.endsWith("/")) {
      wr.sendError(HttpServletResponse.SC_NOT_FOUND, "Illegal path ending");
      LOGGER.debug("Illegal path ending: {}", path);
      return null;
    }

    // Look for templates
    // /woconfig/psml-epub-track-changes/psml/doc-hrYQFlc/style/js/blank.js

    // Any path in the template?
    Matcher m = DOCUMENT_STYLE_PATH.matcher(path);
    if (m.matches()) {
      path = TEMPLATE_FOLDER + m.group(1) + "/psml/" + m.group(2) + "/style/" + m.group(3);
    } else {
      m = ORGANIZATION_STYLE_PATH.matcher(path);
      if (m.matches()) {
        path = TEMPLATE_FOLDER + m.group(1) + "/organization/style/" + m.group(2);
      } else {
        m = PROJECT_STYLE_PATH.matcher(path);
        if (m.matches()) {
          path = TEMPLATE_FOLDER + m.group(1) + "/style/" + m.group(2);
        }
      }
    }

    // If we are targetting a template, make sure the type of resource is allowed
    if (path.startsWith("/WEB-INF/")) {
      String mediaType = Medias.getMediaTypeForPath(path);
      if (isForbiddenMediaType(mediaType)) {
        wr.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found");
        LOGGER.debug("Template resource type not allowed: {}", path);
        return null;
      }
    }

    return path;
  }

  /**
   * Returns the UNIX standard expiry date for HTTP resources
   * 
   * @return Date the current time + 1 year.
   */
  private static long getExpiryDate() {
    return ZonedDateTime.now().plusYears(1).toInstant().toEpochMilli();
  }

  private static String getCacheControl(@Nullable String contentType) {
    if (contentType == null) {
      return "max-age=" + AGE_DAY / 24 + ", must-revalidate";
    }
    // Images
    if (contentType.startsWith("image/"))
      return "max-age=" + AGE_MONTH + ", must-revalidate";
    // CSS, JS, etc
    if (contentType.endsWith("/css") || contentType.endsWith("/javascript"))
      return "max-age=" + AGE_DAY + ", must-revalidate";
    // Default: 1 hour only
    return "max-age=" + AGE_DAY / 24 + ", must-revalidate";
  }

  /**
   * Checks if the requested resource is allowed or not.
   * 
   * <p>Resources should be of certain media types when they come from the template:
   * <ul>
   * <li>anything from the <code>image</code> category
   * <li>anything from the <code>font</code> category
   * <li>only CSS files from the <code>text</code> category
   * <li>nothing else!
   * </ul>
   * 
   * <p>This is solely a safeguard against inadvertently serving resources that should otherwise
   * only be of use to the back-end.
   * 
   * @param mediaType The media type of the requested file to check.
   * 
   * @return <code>true</code> if this resource should not be served; <code>false</code> otherwise.
   */
  private boolean isForbiddenMediaType(@Nullable String mediaType) {
    if (mediaType == null) return true;
    return !mediaType.startsWith("image/")
        && !mediaType.startsWith("font/")
        && !mediaType.equals("text/css");
  }
}
