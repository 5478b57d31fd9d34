package com.obvavik.base.web;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;

/**
 * Helpers for servlets: the output format a request asks for, the printer for it, and the access
 * log.
 */
public final class WebUtilities {

  private WebUtilities() {
  }

  /**
   * Returns the output type that the request asks for: by the extension of its path (".json",
   * ".xml", ".csv"), else by its Accept header, else XML.
   *
   * @param req the HTTP request
   *
   * @return the output type
   */
  public static OutputType toOutputType(HttpServletRequest req) {
    OutputType type = requestedOutputType(req);
    return type != null ? type : OutputType.XML;
  }

  /**
   * Returns the output type that the request names by the extension of its path or its Accept
   * header.
   *
   * @param req the HTTP request
   *
   * @return the output type, or null if the request names none
   */
  public static @Nullable OutputType requestedOutputType(HttpServletRequest req) {
    String path = req.getRequestURI();
    // Path parameters are cut off, so "/a.json;jsessionid=1" still asks for JSON.
    int semicolon = path.indexOf(';');
    if (semicolon >= 0) path = path.substring(0, semicolon);
    // Extensions match in any case: "/A.JSON" asks for JSON.
    path = path.toLowerCase(Locale.ROOT);
    if (path.endsWith(".json")) return OutputType.JSON;
    if (path.endsWith(".xml")) return OutputType.XML;
    if (path.endsWith(".csv")) return OutputType.CSV;
    // The Accept header is consulted only when the path has none of the three extensions.
    String accept = req.getHeader("Accept");
    if (accept != null) {
      for (String range : accept.split(",")) {
        String media = range.split(";")[0].trim().toLowerCase(Locale.ROOT);
        switch (media) {
          case "application/json": return OutputType.JSON;
          case "application/xml", "text/xml": return OutputType.XML;
          case "text/csv": return OutputType.CSV;
          default: break;
        }
      }
    }
    return null;
  }

  /**
   * Sets the content type of the response for the output type that the request asks for and
   * returns a printer to the response.
   *
   * @param req the HTTP request
   * @param res the HTTP response
   *
   * @return the printer
   */
  public static UniversalPrinter getUniversalPrinter(HttpServletRequest req, HttpServletResponse res) {
    OutputType type = toOutputType(req);
    // The charset must be set before getWriter is called, or the writer does not use UTF-8.
    res.setContentType(type.mediaType() + ";charset=utf-8");
    try {
      return UniversalPrinter.newWriter(res.getWriter(), type);
    } catch (IOException ex) {
      // Rethrown unchecked because the signature declares no IOException.
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * Writes an access to a protected service to the access log.
   *
   * @param req        the HTTP request
   * @param status     the HTTP status returned
   * @param service    the name of the service
   * @param start      when the request started (milliseconds)
   * @param permission the permission the service requires
   */
  public static void logAccess(HttpServletRequest req, int status, String service, long start,
      AccessEvent.Permission permission) {
    logAccess(req, status, service, start, permission, null, null);
  }

  /**
   * Writes an access to a protected service about a group to the access log.
   *
   * @param req        the HTTP request
   * @param status     the HTTP status returned
   * @param service    the name of the service
   * @param start      when the request started (milliseconds)
   * @param permission the permission the service requires
   * @param groupId    the ID of the group, if any
   * @param groupName  the name of the group, if any
   */
  public static void logAccess(HttpServletRequest req, int status, String service, long start,
      AccessEvent.Permission permission, @Nullable Long groupId, @Nullable String groupName) {
    Long memberId = SecurityUtils.getAuthenticatedMemberId(req);
    // The duration is in milliseconds since start. Unauthenticated requests log no user.
    new AccessEvent(service, status, System.currentTimeMillis() - start, permission,
        memberId != null ? "member:" + memberId : null, groupId, groupName, req.getRequestURI()).log();
  }

}
