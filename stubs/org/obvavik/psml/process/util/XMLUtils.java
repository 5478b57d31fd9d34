/*
 * Stand-in for the PSML library's XML utilities: parses PSML with the JDK's SAX parser.
 */
package org.obvavik.psml.process.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.psml.process.ProcessException;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML helpers for PSML processing.
 */
public final class XMLUtils {

  private XMLUtils() {
  }

  /**
   * Parses XML with a namespace-aware parser, closing the stream at the end.
   *
   * @param in      the XML.
   * @param handler the handler receiving the events.
   * @throws ProcessException if the XML cannot be read or parsed.
   */
  public static void parse(InputStream in, DefaultHandler handler) throws ProcessException {
    try (in) {
      SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.newSAXParser().parse(in, handler);
    } catch (ParserConfigurationException | SAXException | IOException ex) {
      throw new ProcessException("Unable to parse XML: " + ex.getMessage(), ex);
    }
  }
}
