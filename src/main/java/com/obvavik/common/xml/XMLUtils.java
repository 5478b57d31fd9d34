package com.obvavik.common.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML helpers: escaping, removing prologue parts and parsing with a handler.
 */
public final class XMLUtils {

  /** The XML declaration at the start of a document. */
  private static final Pattern XML_DECLARATION = Pattern.compile("^\\s*<\\?xml\\s[^>]*\\?>\\s*");

  /** A document type declaration, with or without an internal subset. */
  private static final Pattern DOCTYPE = Pattern.compile("<!DOCTYPE\\s[^\\[>]*(\\[[^\\]]*\\])?\\s*>\\s*", Pattern.CASE_INSENSITIVE);

  private static final Logger LOGGER = LoggerFactory.getLogger(XMLUtils.class);

  /** Shared, namespace-aware, not validating; external entities are not loaded. */
  private static final SAXParserFactory FACTORY = newFactory();

  private XMLUtils() {
  }

  /**
   * Escapes '&amp;', '&lt;' and '&gt;' for use in text content.
   *
   * @param text the text
   * @return the escaped text
   */
  public static String escapeText(String text) {
    return escape(text, false);
  }

  /**
   * Escapes '&amp;', '&lt;', '&gt;', '"' and '\'' for use in an attribute value.
   *
   * @param value the attribute value
   * @return the escaped value
   */
  public static String escapeAttValue(String value) {
    return escape(value, true);
  }

  /**
   * @param xml an XML document
   * @return the document without its XML declaration, if it has one
   */
  public static String removeXMLDeclaration(String xml) {
    // The declaration is matched only at the start of the document, after optional whitespace. The
    // whitespace after it is removed as well.
    return XML_DECLARATION.matcher(xml).replaceFirst("");
  }

  /**
   * @param xml an XML or HTML document
   * @return the document without its document type declaration, if it has one
   */
  public static String removeDoctype(String xml) {
    // Only the first document type declaration is removed. An internal subset is matched from '['
    // up to its first ']'.
    return DOCTYPE.matcher(xml).replaceFirst("");
  }

  /**
   * Parses XML with the handler given; the stream is closed afterwards. Document type
   * declarations are allowed but external entities and DTDs are not loaded.
   *
   * @param in      the XML
   * @param handler receives the SAX events
   * @throws IOException if the stream cannot be read or the XML is not well-formed
   */
  public static void parse(InputStream in, DefaultHandler handler) throws IOException {
    // Naming the existing stream in the try closes it however the parse ends, including when it
    // fails.
    try (in) {
      // The factory is shared, but each call makes its own parser and reader, because these hold
      // the state of one parse.
      XMLReader reader = FACTORY.newSAXParser().getXMLReader();
      reader.setContentHandler(handler);
      // The handler also receives errors. DefaultHandler ignores warnings and errors and throws on
      // fatal errors, unless the subclass overrides them.
      reader.setErrorHandler(handler);
      // As entity resolver, the handler decides what an external entity resolves to. With the
      // features set in newFactory, external entities and DTDs are not loaded by default.
      reader.setEntityResolver(handler);
      reader.setDTDHandler(handler);
      reader.parse(new InputSource(in));
    } catch (ParserConfigurationException | SAXException ex) {
      // Configuration errors and SAX errors, including a well-formedness error thrown by
      // fatalError, become one IOException type. The original exception is kept as the cause.
      throw new IOException("Unable to parse XML: " + ex.getMessage(), ex);
    }
  }

  private static String escape(String text, boolean attribute) {
    // The builder stays null until the first character that needs escaping. Text with nothing to
    // escape is returned as the same instance, without a copy.
    StringBuilder out = null;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      String entity = switch (c) {
        case '&' -> "&amp;";
        case '<' -> "&lt;";
        case '>' -> "&gt;";
        // Quotes are escaped only inside attribute values. In text content they are kept as they
        // are.
        case '"' -> attribute ? "&quot;" : null;
        case '\'' -> attribute ? "&apos;" : null;
        default -> null;
      };
      if (entity != null && out == null) {
        // The characters before position i needed no escaping and are copied as they are. The 16
        // extra characters leave room for a few entities.
        out = new StringBuilder(text.length() + 16).append(text, 0, i);
      }
      if (out != null) {
        if (entity != null) out.append(entity);
        else out.append(c);
      }
    }
    return out == null ? text : out.toString();
  }

  private static SAXParserFactory newFactory() {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // With namespaces on, handlers receive namespace URIs and local names, not only qualified
    // names.
    factory.setNamespaceAware(true);
    factory.setValidating(false);
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // Secure processing makes the parser apply its processing limits, such as limits on entity
      // expansion.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    } catch (ParserConfigurationException | SAXException ex) {
      // If one feature is refused, the features set before it stay set, the ones after it are
      // skipped, and the factory is still used.
      LOGGER.warn("Unable to secure the XML parser factory: {}", ex.getMessage());
    }
    return factory;
  }

}
