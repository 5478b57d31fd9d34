package com.obvavik.common.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;

/**
 * An output stream to an HTTP response that compresses with gzip once the output grows past a
 * threshold.
 *
 * <p>Output is held in memory until it passes the threshold: then the response gets the headers
 * "Content-Encoding: gzip" and "Vary: Accept-Encoding" and everything goes through gzip. Output
 * that stays under the threshold is sent as is by {@link #finish()}. {@link #flush()} sends nothing:
 * a generator flushes its writer before it sets its status (202 for a started thread), so only
 * {@link #finish()}, or the response's own buffer when it fills, commits the response. With a
 * negative threshold, output is never compressed and goes straight to the response.
 *
 * <p>The caller decides whether the client accepts gzip (see
 * {@link HttpRequests#acceptsGZipCompression}).
 */
public final class HttpAutoGzipOutputStream extends ServletOutputStream {

  /** Output below this number of bytes is not worth compressing. */
  public static final int DEFAULT_THRESHOLD = 1024;

  private final HttpServletResponse response;

  private final int threshold;

  /** Holds the output until it is decided whether to compress. */
  private @Nullable ByteArrayOutputStream buffer;

  /** Where the output goes once decided: the response stream or gzip over it. */
  private @Nullable OutputStream out;

  private boolean compressed = false;

  private long size = 0;

  /**
   * Compresses output larger than {@link #DEFAULT_THRESHOLD} bytes.
   *
   * @param response the response to write to
   */
  public HttpAutoGzipOutputStream(HttpServletResponse response) {
    this(response, DEFAULT_THRESHOLD);
  }

  /**
   * @param response  the response to write to
   * @param threshold the number of bytes past which output is compressed; negative for never
   */
  public HttpAutoGzipOutputStream(HttpServletResponse response, int threshold) {
    this.response = response;
    this.threshold = threshold;
    // A negative threshold means no buffer, so writes go straight to the response. A capacity of
    // at least 256 keeps small thresholds from growing the array at once.
    this.buffer = threshold < 0 ? null : new ByteArrayOutputStream(Math.max(threshold, 256));
  }

  @Override
  public void write(int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    // Counts bytes before compression, including those still held in the buffer.
    this.size += len;
    ByteArrayOutputStream buf = this.buffer;
    if (buf != null) {
      buf.write(b, off, len);
      // Strictly greater: with 1024, exactly 1024 bytes stay uncompressed and go out in finish().
      // The byte after that starts gzip, and all held bytes go through it.
      if (buf.size() > this.threshold) startCompression(buf);
      return;
    }
    // Reached only after compression has started, or with a negative threshold.
    target().write(b, off, len);
  }

  /**
   * Sends nothing, so that the status and headers may still change: {@link #finish()} sends all.
   */
  @Override
  public void flush() {
  }

  /**
   * Ends the output: sends what is held uncompressed (with its Content-Length) if the threshold
   * was not reached, or ends the gzip stream.
   *
   * @throws IOException if the response cannot be written to
   */
  public void finish() throws IOException {
    ByteArrayOutputStream buf = this.buffer;
    if (buf != null) {
      // Cleared first, so a second finish() only flushes and does not resend the held bytes.
      this.buffer = null;
      // Headers cannot change once the response is committed, for example after the container's
      // own buffer filled.
      if (!this.response.isCommitted()) this.response.setContentLength(buf.size());
      OutputStream o = target();
      buf.writeTo(o);
      o.flush();
    } else if (this.out instanceof GZIPOutputStream gzip) {
      // Writes the gzip trailer without closing the response stream.
      gzip.finish();
      gzip.flush();
    } else {
      target().flush();
    }
  }

  /**
   * @return whether the output is compressed
   */
  public boolean isCompressed() {
    return this.compressed;
  }

  /**
   * @return the number of bytes written so far, before compression
   */
  public long size() {
    return this.size;
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public void setWriteListener(WriteListener listener) {
    throw new UnsupportedOperationException("Non-blocking output is not supported");
  }

  private void startCompression(ByteArrayOutputStream buf) throws IOException {
    // Cleared before anything else, so every later write goes to gzip.
    this.buffer = null;
    // The headers must be set before the first byte reaches the response stream, which is why they
    // precede getOutputStream.
    this.response.setHeader("Content-Encoding", "gzip");
    this.response.addHeader("Vary", "Accept-Encoding");
    GZIPOutputStream gzip = new GZIPOutputStream(this.response.getOutputStream(), 8192);
    this.out = gzip;
    this.compressed = true;
    buf.writeTo(gzip);
  }

  private OutputStream target() throws IOException {
    OutputStream o = this.out;
    if (o == null) {
      o = this.response.getOutputStream();
      this.out = o;
    }
    return o;
  }

}
