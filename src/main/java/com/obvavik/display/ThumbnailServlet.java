/*
 * Serves a thumbnail of a repository URI given either as a numeric id or as an absolute path. A
 * database transaction finds the URI, checks that the user may view it, reads whether it is
 * archived and, for non-external URIs, opens a fetcher for the stored file. After commit, the
 * fetcher's file either yields a cached thumbnail newer than the source, a freshly generated image
 * or PDF thumbnail, or the original unchanged; otherwise a fixed "not an image" file is sent.
 * Caching headers and conditional-request checks precede streaming the chosen file.
 */
package com.obvavik.display;

import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.Thumbnails;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.ImageThumbnail;
import com.obvavik.base.util.PDFThumbnail;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.Thumbnail;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.http.FileEntityInfo;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to return a thumbnail of a PDF, an image or a URI in the repository.
 *
 * Accepts an optional parameter 'force' which when set to true indicates the thumbnail should be
 * re-created.
 *
 */
public final class ThumbnailServlet extends HttpServlet {

  private static final long serialVersionUID = 8209920607941857971L;

  private static final Logger LOGGER = LoggerFactory.getLogger(ThumbnailServlet.class);

  /**
   * The default thumbnail size.
   */
  private static final int DEFAULT_SIZE = 400;

  /**
   * Max age for client-side caching of thumbnails.
   */
  private static final int MAX_AGE = 3600;

  /**
   * Thumbnail size, read from the servlet init parameter "size".
   */
  private int size = DEFAULT_SIZE;

  /**
   * If an Image is smaller than this threshold in bytes it is returned as is.
   */
  private int threshold = 0;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // Both init parameters must be present and numeric: Integer.parseInt throws
    // NumberFormatException on null or non-numeric text, so the field defaults only hold until
    // init runs.
    this.size      = Integer.parseInt(config.getInitParameter("size"));
    this.threshold = Integer.parseInt(config.getInitParameter("threshold"));
  }

  @SuppressWarnings("null")
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();

    String uriParameter = wr.getParameter("uri", "");
    if (uriParameter.isEmpty()) {
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "uri is required");
      return;
    }
    // Only the exact lowercase value "true" forces regeneration.
    boolean force = "true".equals(req.getParameter("force"));

    // -1 means no id was given, so the lookup uses the path instead.
    long uriId = -1;
    if (Strings.isDigits(uriParameter)) {
      // A digit-only value can still overflow a long, e.g. twenty nines, which makes parseLong
      // throw and yields a 400.
      try {
        uriId = Long.parseLong(uriParameter);

      } catch (NumberFormatException ex) {
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "uri parameter must be a number or a valid path");
        return;
      }
    } else if (!uriParameter.startsWith("/")) {
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "uri parameter must be a number or a valid path");
      return;
    }

    // Use a fetcher here and close it when returning the thumbnail
    URIFetcher fetcher = null;
    // Read inside the transaction but used only at the end, to delete the file once it has been
    // sent.
    boolean archived = false;
    try (Database db = wr.getDatabase()) {
      if (db == null) return;
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        URI uri;
        if (uriId > 0) {
          uri = DatabaseQuery.getURIById(db, uriId);
        } else {
          // The path is URL-encoded so it compares against the stored form, and it is matched
          // under the configured document scheme and port.
          uri = DatabaseQuery.getURIBySchemePortPath(db, Settings.getDocumentScheme(), Settings.getDocumentPort(), RuleUtils.urlEncodeFilepath(uriParameter));
          if (uri != null) {
            uriId = uri.getId();
          }
        }
        if (uri == null) {
          wr.sendError(HttpServletResponse.SC_NOT_FOUND, "URI could not be found on this web server");
          // Each early return aborts the open transaction before leaving the try-with-resources
          // block.
          tr.abort();
          return;
        }

        // check if the user is allowed to see the URI
        Permissions perm = new Permissions();
        if (!PermissionManager.check(req, db, perm, new ViewURICheck(uri))) {
          wr.sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden");
          tr.abort();
          return;
        }

        // create a fetcher (unless it is an external link)
        if (!URIs.isExternal(uri)) {
          // External links get no fetcher, so they always fall through to the "not an image" file.
          fetcher = new InternalURIFetcher(uri, req);
        }
        archived = URIRule.isArchived(uri);
        tr.commit();
      } catch (StartTransactionException ex) {
        // Thrown by begin, before any fetcher exists, so there is nothing to abort or close.
        wr.sendError(ex);
        return;
      } catch (DatabaseException | URIException ex) {
        // The fetcher must be closed here because this path never reaches the finally block below.
        if (fetcher != null) closeFetcher(fetcher);
        tr.abort();
        wr.sendError(ex);
        return;
      }
    }

    // Used when there is no fetcher, no file, or a media type without thumbnail support.
    File thumbnail = Thumbnails.notAnImage();
    boolean thumbnailGenerated = false;
    String mediatype = "application/octet-stream";

    // Can only serve the thumbnail if the uri is Obvavik.
    if (fetcher != null && fetcher.getFile() != null) {
      try {
        mediatype = fetcher.getContentType();
        File original = fetcher.getFile();
        File maybeThumbnail = Thumbnails.toThumbnailFile(uriId, mediatype, this.size,false);
        if (maybeThumbnail == null) {
          res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Failed to create thumbnail file");
          return;
        }

        // A stored thumbnail is reused only if it is newer than the source; e.g. a source changed
        // at 100 and a thumbnail written at 150 is reused unless force is set.
        boolean alreadyDone = maybeThumbnail.exists() && maybeThumbnail.lastModified() > fetcher.getLastModified();
        if (!alreadyDone || force) {
          // NOT_FOUND sends a 404; RESPONSE_RETURNED returns silently; any other failed status is
          // logged and returns with nothing sent.
          if (fetcher.getStatus() != URIFetcherStatus.SUCCESS) {
            if (fetcher.getStatus() != URIFetcherStatus.RESPONSE_RETURNED) {
              LOGGER.warn("URIFetcher Status: {} Message: {}", fetcher.getStatus(), fetcher.getStatusMessage());
              if (fetcher.getStatus() == URIFetcherStatus.NOT_FOUND) {
                res.sendError(HttpServletResponse.SC_NOT_FOUND, fetcher.getStatusMessage());
              }
            }
            return;
          } else if (Thumbnails.hasThumbnail(mediatype)) {
            try (InputStream ins = fetcher.getContent()) {
              long filesize = original.length();
              // Because && binds tighter than ||, GIF and APNG pass through only when threshold is
              // above 0, and other images pass through only below threshold; with threshold 50000
              // a 20000-byte PNG is sent as is while an 80000-byte one is resized.
              if ("image/svg+xml".equals(mediatype) // SVG are vectors
                || "image/webp".equals(mediatype)
                || ("image/gif".equals(mediatype) ||  original.getName().endsWith(".apng")) && this.threshold > 0
                ||     mediatype.startsWith("image") && filesize < this.threshold) { // no need to resize if lower than threshold
                thumbnail = original;

              } else {
                // Every non-image media type that reaches this point goes to the PDF thumbnailer.
                Thumbnail o = mediatype.startsWith("image")? new ImageThumbnail() : new PDFThumbnail();
                o.setHeight(this.size);
                o.setWidth(this.size);
                if (o instanceof PDFThumbnail) {
                  ((PDFThumbnail)o).setFilename(original.getName());
                }

                // create the thumbnail
                try {
                  o.createThumbnail(ins, maybeThumbnail);
                } catch (Exception ex) {
                  LOGGER.error("Failed to generate thumbnail for URI {}", uriId, ex);
                }
                thumbnailGenerated = maybeThumbnail.exists();
                if (maybeThumbnail.length() != 0) {
                  thumbnail = maybeThumbnail;
                  // Once a new non-empty thumbnail exists, older ones for this URI and media type
                  // are cleared.
                  Thumbnails.deleteOldThumbnails(uriId, mediatype);
                } else {
                  res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                  return;
                }
              }
            }
          }
        } else {
          if (maybeThumbnail.length() > 0) {
            thumbnail = maybeThumbnail;
            thumbnailGenerated = true;
          } else {
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
          }
        }
      } catch (IOException ex) {
        wr.sendError(ex);
      } finally {
        // Runs on every exit from the try, including the early returns, so the fetcher is released
        // once.
        closeFetcher(fetcher);
      }
    } else if (fetcher != null) {
      closeFetcher(fetcher);
    }
    // Generated thumbnails are typed by extension, e.g. "x.png" gives image/png and anything else
    // image/jpeg; an original or fallback file keeps the fetcher's media type.
    String mime = thumbnailGenerated? thumbnail.getName().endsWith(".png") ? "image/png" : "image/jpeg" : mediatype;
    FileEntityInfo info = new FileEntityInfo(thumbnail, mime);
    res.setContentType(info.mediaType());
    res.setDateHeader("Last-Modified", info.lastModified());
    // Expires is a year ahead, but max-age of 3600 seconds with must-revalidate makes clients
    // recheck hourly.
    res.setDateHeader("Expires", expires());
    res.setHeader("Cache-Control", "max-age=" + MAX_AGE + ", must-revalidate");
    res.setHeader("ETag", info.eTag());
    // When the helper returns false, no body is written.
    if (!HttpRequests.checkIfHeaders(req, res, info))
      return;
    HttpRequests.setContentLength(res, thumbnail.length());
    writeImage(thumbnail, res);
    // For archived URIs the file just served is deleted, so nothing is kept for them.
    if (archived)
      Thumbnails.delete(thumbnail);
  }

  private void writeImage(File thumbnail, HttpServletResponse response) {
    try (OutputStream out = response.getOutputStream()) {
      Files.copy(thumbnail.toPath(), out);
      out.flush();
    } catch (IOException e) {
      // doGet declares no checked exceptions, so write failures are rethrown unchecked.
      throw new UncheckedIOException(e);
    }
  }

  private static void closeFetcher(URIFetcher fetcher) {
    try {
      fetcher.close();
    } catch (IOException ex) {
      // Close failures are logged and swallowed so they do not disturb the response being built.
      LOGGER.error("Unable to close URI fetcher", ex);
    }
  }

  private long expires() {
    // Epoch milliseconds for now plus 365 days, as setDateHeader expects.
    return Instant.now().plus(365L, ChronoUnit.DAYS).toEpochMilli();
  }

}
