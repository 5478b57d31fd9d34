package com.obvavik.service;

import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorResponseBase;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.http.HttpAutoGzipOutputStream;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * An HTTP Servlet Response that supports compression and provides access to an XMLWriter
 * and a Printer.
 */
public final class HttpGeneratorResponse extends GeneratorResponseBase implements GeneratorResponse {

  private final HttpAutoGzipOutputStream auto;

  private final PrintWriter printer;

  private @Nullable XMLWriter xml;

  private @Nullable UniversalPrinter uni = null;

  private final OutputType outputType;

  /**
   * Creates a new HTTP compressed stream.
   *
   * @param response The HTTP servlet response to write to.
   * @param outputType The type of output - XML, JSON or CSV
   * @param compressionAllowed Whether compression is allowed
   *
   * @throws IOException       Thrown if the response's output stream cannot be accessed.
   */
  public HttpGeneratorResponse(HttpServletResponse response, OutputType outputType, boolean compressionAllowed) throws IOException {
    this.outputType = outputType;
    // When compression is not allowed, the stream is built with -1 as its extra argument, so that
    // one output stream type serves both cases.
    this.auto = compressionAllowed ? new HttpAutoGzipOutputStream(response) : new HttpAutoGzipOutputStream(response, -1);
    // All text goes through this one UTF-8 writer. The XML and universal writers below both wrap
    // it rather than the raw stream.
    this.printer = new PrintWriter(new OutputStreamWriter(this.auto, StandardCharsets.UTF_8));
  }

  @Override
  public PrintWriter getPrinter() {
    return this.printer;
  }

  @Override
  public XMLWriter getXMLWriter() {
    // The XML writer and the universal printer are mutually exclusive because both write to the
    // same printer. Each one is created lazily, and later calls return the same instance.
    if (this.uni != null) throw new IllegalStateException("UniversalPrinter has already been called");
    if (this.xml == null) {
      this.xml = new XMLWriterImpl(this.printer, false);
    }
    return this.xml;
  }

  @Override
  public UniversalPrinter getUniversalWriter() {
    if (this.xml != null) throw new IllegalStateException("XMLWriter has already been called");
    if (this.uni == null) {
      // output asked for after an error is dropped, so that the error is the response
      this.uni = UniversalPrinter.newWriter(getStatus().isError() ? new PrintWriter(java.io.Writer.nullWriter()) : this.printer, this.outputType);
    }
    return this.uni;
  }

  public boolean isEmpty() {
    // Characters may still sit in the PrintWriter and OutputStreamWriter buffers. Flushing first
    // makes the byte count reflect everything written so far.
    this.printer.flush();
    return this.auto.size() == 0;
  }

  boolean isCompressed() {
    // Flushing first means the compression state is read only after the buffered output has
    // reached the stream.
    this.printer.flush();
    return this.auto.isCompressed();
  }

  public void close() throws IOException {
    this.printer.flush();
    this.auto.flush();
    this.auto.finish();
  }

}
