package com.obvavik.base.web;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet's request and response, with the ways servlets read parameters, open the database and
 * report errors.
 *
 * <p>Errors are sent with {@link HttpServletResponse#sendError(int, String)}, so that the container
 * hands them to the error handler (<code>error/ErrorHandlerServlet</code>), or, for PUT and DELETE
 * requests, which the container does not hand on, forwarded to it here; the ID of an
 * identified error goes in the request attribute {@value #ERROR_ID_ATTRIBUTE} and the exception in
 * {@value #ERROR_EXCEPTION_ATTRIBUTE}.
 */
public final class WebRequest {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebRequest.class);

  /** The request attribute holding the ID of the error (an Integer). */
  public static final String ERROR_ID_ATTRIBUTE = "com.obvavik.error.id";

  /** The request attribute holding the exception that caused the error. */
  public static final String ERROR_EXCEPTION_ATTRIBUTE = "com.obvavik.error.exception";

  private final HttpServletRequest req;

  private final HttpServletResponse res;

  /**
   * Only the instance sendError methods set this. The static ones and the static getDatabase leave
   * it false.
   */
  private boolean error = false;

  /**
   * @param req the HTTP request
   * @param res the HTTP response
   */
  public WebRequest(HttpServletRequest req, HttpServletResponse res) {
    this.req = req;
    this.res = res;
  }

  /**
   * @return the HTTP request
   */
  public HttpServletRequest request() {
    return this.req;
  }

  /**
   * @return the HTTP response
   */
  public HttpServletResponse response() {
    return this.res;
  }

  /**
   * Reads the parameters as UTF-8 when the client gave no encoding.
   */
  public void ensureUtf8Request() {
    // The servlet API ignores the encoding once parameters or the body have been read, so this
    // must be called before the first getParameter.
    if (this.req.getCharacterEncoding() == null) {
      try {
        this.req.setCharacterEncoding(StandardCharsets.UTF_8.name());
      } catch (UnsupportedEncodingException ex) {
        LOGGER.warn("Unable to read request as UTF-8", ex);
      }
    }
  }

  /**
   * @param name the name of the parameter
   *
   * @return its value or null
   */
  public @Nullable String getParameter(String name) {
    return this.req.getParameter(name);
  }

  /**
   * @param name the name of the parameter
   * @param def  the value when missing or empty
   *
   * @return the value
   */
  public @Nullable String getParameter(String name, @Nullable String def) {
    String value = this.req.getParameter(name);
    // An empty value counts as missing, so "?x=" gives the default.
    return value != null && !value.isEmpty() ? value : def;
  }

  /**
   * Reads a parameter; a required parameter that is missing or empty sends a 400 error.
   *
   * @param name     the name of the parameter
   * @param required true if the parameter must be given
   *
   * @return the value, or null if missing (once the error has been sent if required)
   */
  public @Nullable String getParameter(String name, boolean required) {
    String value = this.req.getParameter(name);
    if (value != null && !value.isEmpty()) return value;
    // Sets the error ID attribute, unlike the number errors of getLongParameter, which send a
    // message only.
    if (required) sendError(HttpServletResponse.SC_BAD_REQUEST, FrameworkErrorID.MISSING_PARAMETER,
        "Missing parameter " + name);
    return null;
  }

  /**
   * Reads a number; a required parameter that is missing or not a number sends a 400 error.
   *
   * @param name     the name of the parameter
   * @param required true if the parameter must be given
   * @param def      the value when missing or not a number
   *
   * @return the value, or null once the error has been sent
   */
  public @Nullable Long getLongParameter(String name, boolean required, @Nullable Long def) {
    String value = this.req.getParameter(name);
    if (value != null && !value.isEmpty()) {
      try {
        // Leading or trailing spaces, decimals and values outside the long range all fail. For
        // example "42" gives 42, while " 42" and "4.2" do not parse.
        return Long.valueOf(value);
      } catch (NumberFormatException ex) {
        if (required) {
          sendError(HttpServletResponse.SC_BAD_REQUEST, "Parameter " + name + " must be a number");
          return null;
        }
        // Parameters that are not required and are not numbers fall back to the default without
        // any error.
        return def;
      }
    }
    if (required) {
      sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter " + name);
      return null;
    }
    return def;
  }

  /**
   * Opens the database; on failure sends a 502 error.
   *
   * @return the database, or null once the error has been sent
   */
  public @Nullable Database getDatabase() {
    try {
      return Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open database", ex);
      // 502 because the failure lies with the database behind this server, not with the request.
      sendError(HttpServletResponse.SC_BAD_GATEWAY, FrameworkErrorID.DATABASE_ERROR, "Unable to connect to database");
      return null;
    }
  }

  /**
   * Opens the database; on failure sends a 502 error.
   *
   * @param res the HTTP response for the error
   *
   * @return the database, or null once the error has been sent
   */
  public static @Nullable Database getDatabase(HttpServletResponse res) {
    try {
      return Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open database", ex);
      // With no request, the error is never forwarded as for PUT or DELETE, and no error ID is
      // set.
      send(null, res, HttpServletResponse.SC_BAD_GATEWAY, "Unable to connect to database");
      return null;
    }
  }

  /**
   * @return the status of the response so far
   */
  public int getStatus() {
    return this.res.getStatus();
  }

  /**
   * @return true once an error has been sent
   */
  public boolean hasError() {
    return this.error;
  }

  /**
   * @param location where to redirect to
   */
  public void sendRedirect(String location) {
    try {
      this.res.sendRedirect(location);
    } catch (IOException ex) {
      LOGGER.warn("Unable to redirect to {}", location, ex);
    }
  }

  /**
   * @param status  the HTTP status
   * @param message the message
   */
  public void sendError(int status, String message) {
    // The flag is set before sending, so hasError is true even when the response was already
    // committed and nothing went out.
    this.error = true;
    send(this.req, this.res, status, message);
  }

  /**
   * @param status the HTTP status
   * @param id     the error
   */
  public void sendError(int status, ErrorID id) {
    sendError(status, id, id.message());
  }

  /**
   * @param status  the HTTP status
   * @param id      the error
   * @param message the message
   */
  public void sendError(int status, ErrorID id, String message) {
    this.error = true;
    sendError(this.req, this.res, status, id, message);
  }

  /**
   * Sends a 502 error for a database failure.
   *
   * @param ex the failure
   */
  public void sendError(DatabaseException ex) {
    this.error = true;
    sendError(this.req, this.res, ex);
  }

  /**
   * Sends a 502 error for a transaction that could not start.
   *
   * @param ex the failure
   */
  public void sendError(StartTransactionException ex) {
    // The cast picks the DatabaseException overload. Without it, the call would resolve to this
    // method again and recurse without end.
    sendError((DatabaseException) ex);
  }

  /**
   * Sends a 500 error for a failure to read or write.
   *
   * @param ex the failure
   */
  public void sendError(IOException ex) {
    this.error = true;
    sendError(this.req, this.res, ex);
  }

  /**
   * Sends a 500 error (502 for a database failure).
   *
   * @param ex the failure
   */
  public void sendError(Exception ex) {
    this.error = true;
    sendError(this.req, this.res, ex);
  }

  /**
   * @param req    the HTTP request
   * @param res    the HTTP response
   * @param status the HTTP status
   * @param id     the error
   */
  public static void sendError(HttpServletRequest req, HttpServletResponse res, int status, ErrorID id) {
    sendError(req, res, status, id, id.message());
  }

  /**
   * @param req     the HTTP request
   * @param res     the HTTP response
   * @param status  the HTTP status
   * @param id      the error
   * @param message the message
   */
  public static void sendError(HttpServletRequest req, HttpServletResponse res, int status, ErrorID id, String message) {
    // Set before sending, so that the error handler, whether reached by the container or by the
    // forward, can read it.
    req.setAttribute(ERROR_ID_ATTRIBUTE, id.id());
    send(req, res, status, message);
  }

  /**
   * Sends a 502 error for a transaction that could not start.
   *
   * @param req the HTTP request
   * @param res the HTTP response
   * @param ex  the failure
   */
  public static void sendError(HttpServletRequest req, HttpServletResponse res, StartTransactionException ex) {
    // The cast to Exception avoids resolving to this same overload again. The Exception overload
    // then picks 502 or 500.
    sendError(req, res, (Exception) ex);
  }

  /**
   * Sends a 500 error for a failure to read or write.
   *
   * @param req the HTTP request
   * @param res the HTTP response
   * @param ex  the failure
   */
  public static void sendError(HttpServletRequest req, HttpServletResponse res, IOException ex) {
    // The cast to Exception avoids resolving to this same overload again.
    sendError(req, res, (Exception) ex);
  }

  /**
   * Sends a 502 error for a database failure, else a 500 error.
   *
   * @param req the HTTP request
   * @param res the HTTP response
   * @param ex  the failure
   */
  public static void sendError(HttpServletRequest req, HttpServletResponse res, Exception ex) {
    // When the exception has no message, the text falls back to the DATABASE_ERROR message or to
    // the exception's toString().
    req.setAttribute(ERROR_EXCEPTION_ATTRIBUTE, ex);
    if (ex instanceof DatabaseException) {
      sendError(req, res, HttpServletResponse.SC_BAD_GATEWAY, FrameworkErrorID.DATABASE_ERROR,
          Objects.toString(ex.getMessage(), FrameworkErrorID.DATABASE_ERROR.message()));
    } else {
      send(req, res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Objects.toString(ex.getMessage(), ex.toString()));
    }
  }

  private static void send(@Nullable HttpServletRequest req, HttpServletResponse res, int status, String message) {
    // Once committed, the status line has gone out and sendError would throw
    // IllegalStateException, so the error is only logged.
    if (res.isCommitted()) {
      LOGGER.warn("Response already committed, unable to send error {} {}", status, message);
      return;
    }
    try {
      if (req != null && ("PUT".equals(req.getMethod()) || "DELETE".equals(req.getMethod()))) {
        // the container forwards to the error pages for GET, POST and HEAD only
        req.setAttribute(RequestDispatcher.ERROR_STATUS_CODE, status);
        req.setAttribute(RequestDispatcher.ERROR_MESSAGE, message);
        req.setAttribute(RequestDispatcher.ERROR_REQUEST_URI, req.getRequestURI());
        res.setStatus(status);
        req.getRequestDispatcher("/error").forward(req, res);
      } else {
        res.sendError(status, message);
      }
    } catch (IOException | IllegalStateException | ServletException ex) {
      LOGGER.warn("Unable to send error {} {}", status, message, ex);
    }
  }

}
