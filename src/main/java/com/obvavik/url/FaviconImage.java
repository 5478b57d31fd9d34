package com.obvavik.url;

import com.obvavik.base.cache.CacheElement;
import com.obvavik.base.cache.CacheElementBase;
import com.obvavik.display.WebImage;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract Favicon image, adding support for etag and last change date.
 */
public abstract class FaviconImage
    extends CacheElementBase implements CacheElement, WebImage, Serializable {

  /**
   * Serial Version UID for serialization (date: YYYYMMDD)
   */
  private static final long serialVersionUID = 20210202L;

  /**
   * The ETag associated with this object, never null.
   */
  private final String etag;

  /**
   * The date this object was last modified, 0 if not known
   */
  private final long lastModified;

  /**
   * Creates a new icon element.
   *
   * @param lastModified The date of last modification for the image.
   * @param etag         The ETag to associate with this image.
   */
  protected FaviconImage(long lastModified, String etag) {
    this.lastModified = lastModified;
    this.etag = etag;
  }

  /**
   * Returns the ETag associated with this image.
   *
   * @return the ETag.
   */
  @Override
  public String getEtag() {
    return this.etag;
  }

  /**
   * Returns the time when this image was last modified (or 0 if not known).
   *
   * @return the time when this image was last modified.
   */
  @Override
  public long getLastModified() {
    return this.lastModified;
  }

  /**
   * Write the content, optimising if possible using etag.
   *
   * @param req the HTTP request.
   * @param res the HTTP response.
   *
   * @throws IOException if the response cannot be sent.
   */
  @Override
  public void write(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // Try to use etag if any
    String etagToMatch = req.getHeader("If-None-Match");
    // The ETag header takes precedence; the date check runs only when If-None-Match is absent, and
    // it needs an exact millisecond match with a known, non-zero date.
    if (etagToMatch == null) {
      try {
        long since = req.getDateHeader("If-Modified-Since");
        if (since > 0 && since == getLastModified()) {
          res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
          writeCommonHeaders(res);
          return;
        }
      } catch (IllegalArgumentException ex) {
        // Do nothing
      }
    } else if (etagToMatch.equals(getEtag())) {
      res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      writeCommonHeaders(res);
      return;
    }
    // We need to write the full element
    write(res);
  }

  /**
   * Write the appropriate headers for this content.
   *
   * @param res the HTTP response.
   */
  protected void writeCommonHeaders(HttpServletResponse res) {
    res.setDateHeader("Date", System.currentTimeMillis());
    res.setHeader("ETag", this.etag);
    // Allows clients to cache the image for 604800 seconds, which is seven days.
    res.setHeader("Cache-Control", "max-age=604800");
  }
}
