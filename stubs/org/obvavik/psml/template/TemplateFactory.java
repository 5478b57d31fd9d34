/*
 * Stand-in for the PSML library's template factory: parses templates with the JDK's DOM parser
 * (see Template for the template language).
 */
package org.obvavik.psml.template;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses PSML templates.
 */
public final class TemplateFactory {

  private final Charset charset;

  private boolean failOnError = false;

  /**
   * @param charset the encoding of templates given as byte streams without a declaration.
   */
  public TemplateFactory(Charset charset) {
    this.charset = charset;
  }

  /**
   * @param fail whether a parameter without a value makes processing fail.
   */
  void setFailOnError(boolean fail) {
    this.failOnError = fail;
  }

  /**
   * Parses a document template.
   *
   * @param source the template.
   * @return the template, a {@link DocumentTemplate}.
   * @throws TemplateException if it is not well-formed XML.
   * @throws IOException       if it cannot be read.
   */
  public Template parse(InputSource source) throws TemplateException, IOException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
      factory.setNamespaceAware(true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      if (source.getEncoding() == null && source.getCharacterStream() == null && source.getByteStream() != null) {
        source.setEncoding(this.charset.name());
      }
      javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
      // errors are reported by the exception only
      builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
      Document doc = builder.parse(source);
      return DocumentTemplate.of(doc.getDocumentElement(), this.failOnError);
    } catch (ParserConfigurationException | SAXException ex) {
      throw new TemplateException("Unable to parse template: " + ex.getMessage(), ex);
    }
  }
}
