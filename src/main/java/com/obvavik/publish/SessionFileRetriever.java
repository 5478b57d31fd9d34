/*
 * Relays a file from the session folder of the publish engine to the client. doGet validates the
 * requested path, checks the caller's permissions inside a database transaction, rewrites the path
 * into a URL under the engine's "/publish" endpoint, and streams the engine's response body back.
 * A step that fails returns false or null so that later steps do not run. The branches for a bad
 * path, a failed transaction or a non-200 engine status send an error and record an access log
 * entry.
 */
package com.obvavik.publish;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * A servlet that gets a file stored as a session file and makes it available.
 *
 * <br>/ps/service/publish-file?path=session/PSDBA-P3/gen/oai/test/0.xml
 * <br>/ps/service/publish-file/session/PSDBA-P3/gen/oai/test/0.xml
 *
 */
public final class SessionFileRetriever extends HttpServlet {

  private static final String SERVICE_ID = "publish-file";

  /**
   * One client serves all requests. Its 10-second limit covers only opening the connection, while
   * each request sets its own 2-minute overall timeout.
   */
  private static final HttpClient CLIENT = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(10))
      .build();


  /**
   * To ensure compatibility with different version
   */
  private static final long serialVersionUID = 46986969832871672L;

  /**
   * Handles the command request.
   *
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) {
    // The start time is handed to every access log call made while handling this request.
    long start = System.currentTimeMillis();
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();

    // A null path means getFilePath has already sent a 400 error and logged it, so doGet only has
    // to stop.
    String path = getFilePath(wr, start);
    if (path == null) return;

    // This method performs checks
    if (!hasPermission(wr, start)) return;

    // The path is only turned into a URL after the permission check passes.
    String publishFileUrl = toPublishFileUrl(path);
    writePublishedFile(wr, publishFileUrl, start);
  }

  /**
   * The "path" query parameter takes precedence over the path info, and a leading slash is
   * dropped, so "/session/a/0.xml" becomes "session/a/0.xml".
   */
  private static @Nullable String getFilePath(WebRequest wr, long start) {
    String path = wr.getParameter("path");

    // Get path info if the parameter is not specified
    if (path == null)
      path = wr.request().getPathInfo();

    // Path info starts with a / but we don't accept these in files
    if (path != null && path.startsWith("/"))
      path = path.substring(1);

    if (path == null) {
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Request PathInfo or parameter path required");
      WebUtilities.logAccess(wr.request(), HttpServletResponse.SC_BAD_REQUEST, SERVICE_ID, start, AccessEvent.Permission.MEMBER);
      return null;
    } else if (!path.startsWith("session/")) {
      // We only allow files in the session folder
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Request PathInfo or parameter path must start with session/");
      WebUtilities.logAccess(wr.request(), HttpServletResponse.SC_BAD_REQUEST, SERVICE_ID, start, AccessEvent.Permission.MEMBER);
      return null;
    } else if (("/" + path + "/").contains("/../")) {
      // Parent directory segments would leave the session folder
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Request PathInfo or parameter path must not contain parent directory segments");
      WebUtilities.logAccess(wr.request(), HttpServletResponse.SC_BAD_REQUEST, SERVICE_ID, start, AccessEvent.Permission.MEMBER);
      return null;
    }
    // Only paths under "session/" with no ".." segment reach this line. The slashes added around
    // the path in the check above also catch a leading or trailing "..", since "session/.." is
    // tested as "/session/../".
    return path;
  }

  private static boolean hasPermission(WebRequest wr, long start) {
    // try-with-resources closes the database on every exit. A null database returns false without
    // sending any response from this method.
    try (Database db = wr.getDatabase()) {
      if (db == null) return false;

      // Start transaction
      Transaction tr = new Transaction(db);
      try {
        tr.begin();

        // Check permissions
        Permissions perm = new Permissions();
        // A refused check aborts the transaction and returns false without sending an error from
        // this method.
        if (!PermissionManager.check(wr.request(), wr.response(), db, perm, new AuthenticatedInternalCheck())) {
          tr.abort();
          return false;
        }
        tr.commit();

      } catch (StartTransactionException ex) {
        // No abort is needed here because the transaction never began.
        wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not start transaction: " + ex.getMessage());
        WebUtilities.logAccess(wr.request(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, SERVICE_ID, start, AccessEvent.Permission.MEMBER);
        return false;

      } catch (DatabaseException ex) {
        tr.abort();
        wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: " + ex.getMessage());
        WebUtilities.logAccess(wr.request(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, SERVICE_ID, start, AccessEvent.Permission.MEMBER);
        return false;
      }
    }
    return true;
  }

  /**
   * Create the URL for the published file, encoding the path while keeping
   * the slashes and using %20 for spaces.
   */
  private static String toPublishFileUrl(String path) {
    return PublisherUtils.getPublisherURL().replace("/servlet/publisher", "/publish") + "/"
        + URLEncoder.encode(path.replaceAll("^/", ""), StandardCharsets.UTF_8)
        .replace("%2F", "/")
        .replace("+", "%20");
  }

  /**
   * Writes the published file in the response.
   */
  private static void writePublishedFile(WebRequest wr, String publishFileUrl, long start) {
    HttpServletResponse res = wr.response();
    try {
      HttpRequest request = HttpRequest.newBuilder()
          .uri(URI.create(publishFileUrl))
          .timeout(Duration.ofMinutes(2))
          .GET()
          .build();

      // The body is received as a stream, so a large file is not held in memory before it is
      // copied.
      HttpResponse<InputStream> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());

      int status = response.statusCode();

      // The engine's status code is passed on to the client unchanged, so a 404 from the engine
      // stays a 404.
      if (status != HttpServletResponse.SC_OK) {
        wr.sendError(status, "Failed to retrieve file");
        LoggerFactory.getLogger(SessionFileRetriever.class).warn(
            "Failed to retrieve file from URL {} failed with status {}", publishFileUrl, status);
        WebUtilities.logAccess(wr.request(), status, SERVICE_ID, start, AccessEvent.Permission.MEMBER);
        return;
      }

      // The content type falls back to "application/octet-stream" when the engine sends none, and
      // the content length is copied only if the engine provided one.
      res.setContentType(response.headers().firstValue("Content-Type").orElse("application/octet-stream"));
      response.headers().firstValueAsLong("Content-Length").ifPresent(res::setContentLengthLong);

      // Stream the body to the client
      try (InputStream in = response.body(); OutputStream out = res.getOutputStream()) {
        in.transferTo(out);
      }

      // The success entry is skipped when the request carries the "com.obvavik.layout" attribute
      // set to Boolean.TRUE.
      if (wr.request().getAttribute("com.obvavik.layout") != Boolean.TRUE)
        WebUtilities.logAccess(wr.request(), HttpServletResponse.SC_OK, SERVICE_ID, start, AccessEvent.Permission.MEMBER);

    } catch (InterruptedException ex) {
      // Restoring the interrupt flag keeps the interruption visible to the thread's later code
      // before a 502 is sent.
      Thread.currentThread().interrupt();
      wr.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Request interrupted");
    } catch (IOException ex) {
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to retrieve file: " + ex.getMessage());
    }
  }

}
