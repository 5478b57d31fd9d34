package com.obvavik.display;

import com.obvavik.common.util.MD5;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A custom image.
 *
 * <p>This is essentially an implementation of {@link WebImage}
 * which wraps over an image that is already in memory as a byte array.
 *
 */
public class CustomImage implements WebImage, Serializable {

  private static final long serialVersionUID = -2364337099199522266L;

  /**
   * The content of the image.
   */
  private final byte[] content;

  /**
   * The media type of the response.
   */
  private final String mediaType;

  /**
   * The ETag of the file being returned.
   */
  private final String etag;

  /**
   * The date of the file being returned.
   */
  private final long lastModified;

  public CustomImage(byte[] content, String mediaType, long lastModified) {
    this.content = content;
    this.mediaType = mediaType;
    this.lastModified = lastModified;
    // The ETag is the first 8 hex characters of the content's MD5, wrapped in quotes so that it
    // can be compared directly with an If-None-Match value.
    this.etag = "\"" + MD5.hash(content).substring(0, 8) + "\"";
  }

  @Override
  public String getEtag() {
    return this.etag;
  }

  @Override
  public long getLastModified() {
    return this.lastModified;
  }

  @Override
  public void write(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String etag = req.getHeader("If-None-Match");
    // If-Modified-Since is only consulted when no If-None-Match header was sent, and it has to
    // match the last-modified value exactly.
    if (etag == null) {
      // Check with date header?
      try {
        long since = req.getDateHeader("If-Modified-Since");
        if (since > 0 && since == getLastModified()) {
          res.setStatus(HttpURLConnection.HTTP_NOT_MODIFIED);
          writeCommonHeaders(res);
          return;
        }
      } catch (IllegalArgumentException ex) {
        // ignore error and write response
      }
    } else if (etag.equals(this.etag)) {
      res.setStatus(HttpURLConnection.HTTP_NOT_MODIFIED);
      writeCommonHeaders(res);
      return;
    }
    // not a conditional request
    write(res);
  }

  @Override
  public void write(HttpServletResponse res) throws IOException {
    res.setContentType(this.mediaType);
    res.setContentLength(this.content.length);
    res.setDateHeader("Last-Modified", getLastModified());
    writeCommonHeaders(res);
    ServletOutputStream out = res.getOutputStream();
    out.write(this.content);
    out.flush();
  }


  /**
   * Writes the common headers for the response.
   *
   * @param res the response
   */
  private void writeCommonHeaders(HttpServletResponse res) {
    // The 304 and full responses share the ETag and no-cache, so the client revalidates on every
    // use.
    res.setDateHeader("Date", System.currentTimeMillis());
    res.setHeader("ETag", this.etag);
    res.setHeader("Cache-Control", "no-cache");
  }

}
