/*
 * Stand-in for the PSML library's template processor (see Template for the template language).
 */
package org.obvavik.psml.template;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * Turns a document template into a PSML document.
 */
public final class Processor {

  private final TemplateFactory factory;

  private boolean failOnError = false;

  /**
   * @param charset the encoding of templates read as bytes.
   */
  public Processor(Charset charset) {
    this.factory = new TemplateFactory(charset);
  }

  /**
   * @param fail whether a parameter without a value fails the processing (otherwise it is empty).
   */
  public void setFailOnError(boolean fail) {
    this.failOnError = fail;
  }

  /**
   * @param template   the document template.
   * @param out        where the document is written, with an XML declaration.
   * @param parameters the parameter values.
   * @throws TemplateException if the template is invalid or a value is missing.
   * @throws IOException       if the template cannot be read.
   */
  public void process(InputSource template, PrintWriter out, Map<String, String> parameters) throws TemplateException, IOException {
    this.factory.setFailOnError(this.failOnError);
    Template t = this.factory.parse(template);
    out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    t.process(out, parameters);
    out.flush();
  }

  /**
   * @param template   the document template.
   * @param out        where the document is written.
   * @param parameters the parameter values.
   * @throws TemplateException if the template is invalid or a value is missing.
   * @throws IOException       if the template cannot be read or the document written.
   */
  public void process(Reader template, Writer out, Map<String, String> parameters) throws TemplateException, IOException {
    try (template) {
      PrintWriter writer = new PrintWriter(out);
      process(new InputSource(template), writer, parameters);
      if (writer.checkError()) throw new IOException("Unable to write document");
    }
  }
}
