package com.obvavik.common.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP helpers: conditional requests (ETags and dates), compression and headers.
 *
 * <p>A compressed representation has its own ETag: the ETag of the uncompressed one with "-gzip"
 * before the closing quote, so "abc" becomes "abc-gzip" (see {@link #getETagForGZip(String)}).
 */
public final class HttpRequests {

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpRequests.class);

  /** The suffix of ETags of gzip-compressed representations. */
  private static final String GZIP_SUFFIX = "-gzip";

  /**
   * Static helpers only; never instantiated.
   */
  private HttpRequests() {
  }

  /**
   * @param req the request
   * @return <code>true</code> if the Accept-Encoding header accepts "gzip" (and not with q=0)
   */
  public static boolean acceptsGZipCompression(HttpServletRequest req) {
    String accept = req.getHeader("Accept-Encoding");
    if (accept == null) return false;
    // The first gzip or x-gzip coding decides. A "*" coding does not count as gzip here.
    for (String coding : accept.split(",")) {
      String[] parts = coding.trim().split(";");
      String name = parts[0].trim().toLowerCase(Locale.ROOT);
      if ("gzip".equals(name) || "x-gzip".equals(name)) {
        for (int i = 1; i < parts.length; i++) {
          // Spaces are removed so "q = 0" is caught as well. isZero accepts "0", "0.0" and
          // "0.000".
          String p = parts[i].trim().replace(" ", "");
          if (p.startsWith("q=") && isZero(p.substring(2))) return false;
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Checks the conditional headers of a request (If-Match, If-Unmodified-Since, If-None-Match,
   * If-Modified-Since) against the entity.
   *
   * <p>When a condition fails, the response is answered with 412 (Precondition Failed) or, for
   * GET and HEAD, 304 (Not Modified) with the entity's ETag, and nothing else must be written.
   * ETags match in their weak form and whether or not they end in "-gzip".
   *
   * @param req  the request
   * @param res  the response
   * @param info the entity requested
   * @return <code>true</code> to go on serving the entity; <code>false</code> if the response
   *         has been answered
   */
  public static boolean checkIfHeaders(HttpServletRequest req, HttpServletResponse res, EntityInfo info) {
    String etag = info.eTag();
    long lastModified = info.lastModified();
    // If-Match
    String ifMatch = req.getHeader("If-Match");
    // "*" passes any entity, even one without an ETag. Otherwise an entity with no ETag always
    // fails If-Match.
    if (ifMatch != null && !"*".equals(ifMatch.trim()) && (etag == null || !matches(ifMatch, etag))) {
      res.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
      return false;
    }
    // If-Unmodified-Since (ignored with If-Match)
    long ifUnmodifiedSince = dateHeader(req, "If-Unmodified-Since");
    // Compared in whole seconds because HTTP dates carry none. An entity at 1741568709500 against
    // a header of 1741568709000 gives 1741568709 on both sides and passes. A negative lastModified
    // means unknown, and the check is skipped.
    if (ifMatch == null && ifUnmodifiedSince != -1 && lastModified >= 0
        && lastModified / 1000 > ifUnmodifiedSince / 1000) {
      res.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
      return false;
    }
    boolean getOrHead = "GET".equals(req.getMethod()) || "HEAD".equals(req.getMethod());
    // If-None-Match
    String ifNoneMatch = req.getHeader("If-None-Match");
    if (ifNoneMatch != null) {
      // A match answers GET and HEAD with 304, and every other method with 412.
      if ("*".equals(ifNoneMatch.trim()) || (etag != null && matches(ifNoneMatch, etag))) {
        if (getOrHead) {
          notModified(res, etag);
        } else {
          res.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
        }
        return false;
      }
      // If-Modified-Since is ignored when If-None-Match is present
      return true;
    }
    // If-Modified-Since (in whole seconds, as HTTP dates)
    long ifModifiedSince = dateHeader(req, "If-Modified-Since");
    // Not modified when in the same second or earlier: 1741568709999 against 1741568709000 gives
    // 304.
    if (getOrHead && ifModifiedSince != -1 && lastModified >= 0 && lastModified / 1000 <= ifModifiedSince / 1000) {
      notModified(res, etag);
      return false;
    }
    return true;
  }

  /**
   * Reads and discards the body of the request, so that the connection can be reused after an
   * early error. Read errors are ignored.
   *
   * @param req the request
   */
  public static void consumeInputStream(HttpServletRequest req) {
    try (InputStream in = req.getInputStream()) {
      // Throws IllegalStateException if the body was already taken through getReader, which is why
      // that exception is caught.
      in.transferTo(OutputStream.nullOutputStream());
    } catch (IOException | IllegalStateException ex) {
      LOGGER.debug("Unable to consume request body: {}", ex.getMessage());
    }
  }

  /**
   * @param etag the ETag of the uncompressed representation, for example "abc" or W/"abc"
   * @return the ETag of the gzip-compressed representation, for example "abc-gzip"
   */
  public static String getETagForGZip(String etag) {
    // The length check keeps a lone quote character from being treated as a quoted ETag. W/"abc"
    // becomes W/"abc-gzip".
    if (etag.endsWith("\"") && etag.length() > 1) {
      return etag.substring(0, etag.length() - 1) + GZIP_SUFFIX + '"';
    }
    return etag + GZIP_SUFFIX;
  }

  /**
   * @param etag an ETag, possibly of a compressed representation (may be <code>null</code>)
   * @return the ETag of the uncompressed representation, that is without "-gzip"
   */
  public static @Nullable String getETagForUncompressed(@Nullable String etag) {
    if (etag == null) return null;
    String quoted = GZIP_SUFFIX + '"';
    // Reverses getETagForGZip: "abc-gzip" becomes "abc", and unquoted abc-gzip becomes abc.
    if (etag.endsWith(quoted)) return etag.substring(0, etag.length() - quoted.length()) + '"';
    if (etag.endsWith(GZIP_SUFFIX)) return etag.substring(0, etag.length() - GZIP_SUFFIX.length());
    return etag;
  }

  /**
   * @param req  the request
   * @param name the name of the header
   * @return the header as a number, or -1 if it is missing or not a number
   */
  public static long getLongHeader(HttpServletRequest req, String name) {
    String value = req.getHeader(name);
    if (value == null) return -1;
    try {
      // Surrounding spaces are tolerated. A header of -1 reads the same as a missing one.
      return Long.parseLong(value.trim());
    } catch (NumberFormatException ex) {
      return -1;
    }
  }

  /**
   * @param mediaType a media type (may be <code>null</code>)
   * @return <code>true</code> for textual types worth compressing: text/*, XML, JSON, JavaScript
   *         and SVG
   */
  public static boolean isCompressible(@Nullable String mediaType) {
    if (mediaType == null) return false;
    String type = mediaType.toLowerCase(Locale.ROOT);
    int semicolon = type.indexOf(';');
    // Parameters are dropped: "text/html; charset=UTF-8" is tested as "text/html". SVG matches
    // through "+xml".
    if (semicolon >= 0) type = type.substring(0, semicolon).trim();
    return type.startsWith("text/") || type.endsWith("/xml") || type.endsWith("+xml")
        || type.endsWith("/json") || type.endsWith("+json") || type.endsWith("/javascript");
  }

  /**
   * @param res    the response
   * @param length the length of the content in bytes
   */
  public static void setContentLength(HttpServletResponse res, long length) {
    res.setContentLengthLong(length);
  }

  /**
   * @param time milliseconds since the epoch
   * @return the time as an HTTP date, for example "Mon, 10 Mar 2025 03:05:09 GMT"
   */
  public static String toLastModified(long time) {
    // The UTC offset makes the formatter print "GMT" as HTTP dates require.
    return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(time).atOffset(ZoneOffset.UTC));
  }

  /**
   * Makes a value safe for an HTTP header: line breaks and other control characters are removed
   * and characters outside ASCII replaced by '_'.
   *
   * @param value the header value
   * @return the safe value
   */
  public static String toSafeHeader(String value) {
    StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Control characters and DEL are dropped, so CR and LF cannot start a new header. Tab is
      // dropped too.
      if (c < 0x20 || c == 0x7F) continue;
      // Each UTF-16 unit above DEL becomes '_', so a character outside the BMP becomes "__".
      out.append(c < 0x7F ? c : '_');
    }
    return out.toString();
  }

  // private helpers ------------------------------------------------------------------------------

  private static void notModified(HttpServletResponse res, @Nullable String etag) {
    res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
    // The ETag is repeated on 304 so caches can match the stored copy.
    if (etag != null) res.setHeader("ETag", etag);
  }

  /**
   * @return whether the list of ETags in the header holds the ETag, compared weakly and with or
   *         without the gzip suffix
   */
  private static boolean matches(String header, String etag) {
    // W/"abc" and "abc" compare equal. A header value of "abc-gzip" also matches the entity ETag
    // "abc".
    String target = opaque(etag);
    for (String candidate : header.split(",")) {
      String c = opaque(candidate.trim());
      if (c.equals(target) || c.equals(target + GZIP_SUFFIX)) return true;
    }
    return false;
  }

  /**
   * @return the ETag without its weak prefix and quotes
   */
  private static String opaque(String etag) {
    String e = etag.startsWith("W/") ? etag.substring(2) : etag;
    if (e.length() >= 2 && e.startsWith("\"") && e.endsWith("\"")) e = e.substring(1, e.length() - 1);
    return e;
  }

  private static long dateHeader(HttpServletRequest req, String name) {
    try {
      // The servlet API returns -1 when the header is missing and throws when it cannot be parsed.
      // Both are treated as absent.
      return req.getDateHeader(name);
    } catch (IllegalArgumentException ex) {
      return -1;
    }
  }

  private static boolean isZero(String q) {
    try {
      // An unparsable q does not count as zero, so gzip stays accepted.
      return Float.parseFloat(q) == 0f;
    } catch (NumberFormatException ex) {
      return false;
    }
  }

}
