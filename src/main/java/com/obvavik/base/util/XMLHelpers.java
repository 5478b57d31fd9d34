package com.obvavik.base.util;

import com.obvavik.base.FoundationException;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.ValidatorHandler;

import org.jspecify.annotations.Nullable;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * XML parsing and validation that never resolves external entities or DTDs.
 *
 * <p>Schemas are named with the "ps://" scheme for resources of the class path, for example
 * "ps://com/obvavik/psml/psml-structure.xsd".
 */
public final class XMLHelpers {

  private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(XMLHelpers.class);

  private static final String PS_SCHEME = "ps://";

  private XMLHelpers() {
  }

  /**
   * @return a namespace-aware SAX parser factory with DTDs and external entities disabled
   */
  public static SAXParserFactory safeSAXParserFactory() {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // Namespace awareness fills in the uri and localName that handlers and the root namespace
    // check rely on.
    factory.setNamespaceAware(true);
    factory.setValidating(false);
    factory.setXIncludeAware(false);
    try {
      // Secure processing also limits entity expansion and other resource use.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // This feature name is Xerces-specific. A parser that does not know it throws, and the
      // factory is then rejected rather than returned without it.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException | SAXException ex) {
      throw new IllegalStateException("Unable to secure the SAX parser factory", ex);
    }
    return factory;
  }

  /**
   * @return a transformer factory that may not access external DTDs or stylesheets
   */
  public static TransformerFactory safeTransformerFactory() {
    TransformerFactory factory = TransformerFactory.newInstance();
    try {
      // An empty list forbids every protocol for external DTDs. Stylesheets may be imported only
      // from files and from jars on disk.
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "file,jar:file");
    } catch (IllegalArgumentException ex) {
      // this factory does not support the restriction: it is used as it is
      LOGGER.debug("Transformer factory {} does not restrict external access", factory.getClass().getName());
    }
    return factory;
  }

  /**
   * @return a safe XML reader
   * @throws SAXException if the reader cannot be made
   */
  public static XMLReader safeXMLReader() throws SAXException {
    try {
      XMLReader reader = safeSAXParserFactory().newSAXParser().getXMLReader();
      // Each external entity and DTD reads as empty input, so a DOCTYPE system id causes no file
      // or network access.
      reader.setEntityResolver(noEntities());
      return reader;
    } catch (ParserConfigurationException ex) {
      // The parser configuration failure is wrapped so that callers deal with SAXException only.
      throw new SAXException(ex);
    }
  }

  /**
   * Parses XML with the given handler (also used as error handler or lexical handler when it is one).
   *
   * @param in      the XML
   * @param handler the handler that receives the events
   * @throws FoundationException if the XML cannot be read or parsed
   */
  public static void parse(InputStream in, ContentHandler handler) throws FoundationException {
    try {
      XMLReader reader = safeXMLReader();
      reader.setContentHandler(handler);
      // With no error handler, SAX ignores non-fatal errors and only fatal ones stop the parse.
      if (handler instanceof ErrorHandler eh) reader.setErrorHandler(eh);
      // This property lets the handler receive comments and CDATA boundaries. A reader that does
      // not know it throws, and the parse then fails.
      if (handler instanceof LexicalHandler lh) reader.setProperty("http://xml.org/sax/properties/lexical-handler", lh);
      reader.parse(new InputSource(in));
    } catch (SAXException | IOException ex) {
      throw new FoundationException("Failed to parse XML: " + ex.getMessage(), ex);
    }
  }

  /**
   * Parses XML with the given handler, collecting the parse errors instead of failing.
   *
   * @param in       the XML
   * @param handler  the handler that receives the events
   * @param errors   receives the parse errors
   * @param resolver resolves entities, null to resolve none
   * @throws FoundationException if the XML cannot be read
   */
  public static void parse(InputStream in, ContentHandler handler, List<String> errors, @Nullable EntityResolver resolver)
      throws FoundationException {
    try {
      XMLReader reader = safeXMLReader();
      reader.setContentHandler(handler);
      // A given resolver replaces the one that reads nothing, so it alone decides what external
      // entities load.
      if (resolver != null) reader.setEntityResolver(resolver);
      if (handler instanceof LexicalHandler lh) reader.setProperty("http://xml.org/sax/properties/lexical-handler", lh);
      // DefaultHandler does nothing on warnings and throws on fatal errors, so only errors are
      // collected here.
      reader.setErrorHandler(new DefaultHandler() {
        @Override
        public void error(SAXParseException ex) {
          errors.add(ValidationErrorHandler.toMessage(ex));
        }
      });
      reader.parse(new InputSource(in));
    } catch (SAXParseException ex) {
      // A fatal error ends the parse; it is recorded only here, once.
      errors.add(ValidationErrorHandler.toMessage(ex));
    } catch (SAXException ex) {
      // Other SAX failures, such as an unknown property, are recorded with no line or column.
      errors.add(ex.getMessage());
    } catch (IOException ex) {
      // Only read failures are thrown; parse problems end up in the list.
      throw new FoundationException("Failed to read XML: " + ex.getMessage(), ex);
    }
  }

  /**
   * @param xml an XML string
   * @return the well-formedness errors, empty when well-formed
   * @throws SAXException if no parser can be made
   * @throws IOException  never for a string
   */
  public static List<String> validateWellFormednessReturnErrors(String xml) throws SAXException, IOException {
    return validateWellFormednessReturnErrors(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * @param in XML
   * @return the well-formedness errors, empty when well-formed
   * @throws SAXException if no parser can be made
   * @throws IOException  if the XML cannot be read
   */
  public static List<String> validateWellFormednessReturnErrors(InputStream in) throws SAXException, IOException {
    ValidationErrorHandler handler = new ValidationErrorHandler();
    XMLReader reader = safeXMLReader();
    // No content handler is set: only well-formedness is checked, since the factory does not
    // validate.
    reader.setErrorHandler(handler);
    try {
      reader.parse(new InputSource(in));
    } catch (SAXParseException ex) {
      // The fatal error is added only when the list is still empty, that is, when it was thrown
      // without reaching the handler. Other exceptions propagate.
      if (handler.getErrorList().isEmpty()) handler.fatalError(ex);
    }
    return handler.getErrorList();
  }

  /**
   * @param xml       the XML
   * @param schema    the schema ("ps://" for the class path)
   * @param namespace the namespace expected on the root, null for any
   * @return the errors, one per line, empty when valid
   * @throws SAXException if the schema cannot be loaded
   * @throws IOException  if the schema cannot be found
   */
  public static String validateXmlFileWithSchema(String xml, String schema, @Nullable String namespace)
      throws SAXException, IOException {
    // Errors are joined with newlines, so a valid document gives "".
    return String.join("\n", validateXmlFileWithSchemaReturnErrors(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), schema, namespace));
  }

  /**
   * @param in        the XML
   * @param schema    the schema ("ps://" for the class path)
   * @param namespace the namespace expected on the root, null for any
   * @return the errors, empty when valid
   * @throws SAXException if the schema cannot be loaded
   * @throws IOException  if the schema cannot be found or the XML read
   */
  public static List<String> validateXmlFileWithSchemaReturnErrors(InputStream in, String schema, @Nullable String namespace)
      throws SAXException, IOException {
    return validateWithSchemaAndHandler(new InputSource(in), schema, namespace, null).getErrorList();
  }

  /**
   * Validates XML against a W3C schema; a second handler may receive the events at the same time.
   *
   * @param source    the XML
   * @param schema    the schema ("ps://" for the class path)
   * @param namespace the namespace expected on the root element, null for any
   * @param handler   receives the parse events too, may be null
   * @return the handler holding the errors
   * @throws SAXException if the schema cannot be loaded
   * @throws IOException  if the schema cannot be found or the XML read
   */
  public static ValidationErrorHandler validateWithSchemaAndHandler(InputSource source, String schema,
      @Nullable String namespace, @Nullable DefaultHandler handler) throws SAXException, IOException {
    ValidationErrorHandler errors = new ValidationErrorHandler();
    // The schema is loaded again on each call.
    Schema s = loadSchema(schema);
    ValidatorHandler validator = s.newValidatorHandler();
    validator.setErrorHandler(errors);
    // The validator passes each event on to the handler, so one parse both validates and feeds it.
    // With no handler, the events stop at the validator.
    if (handler != null) validator.setContentHandler(handler);
    XMLReader reader = safeXMLReader();
    // The filter sits between the reader and the validator, so it sees the first element before
    // validation does.
    XMLFilterImpl rootCheck = new XMLFilterImpl(reader) {
      private boolean root = true;

      @Override
      public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes atts)
          throws SAXException {
        // Only the first element is checked. A wrong namespace is recorded, with no position, and
        // the parse goes on.
        if (this.root && namespace != null && !namespace.equals(uri)) {
          errors.getErrorList().add("The root element must be in namespace " + namespace);
        }
        this.root = false;
        super.startElement(uri, localName, qName, atts);
      }
    };
    rootCheck.setContentHandler(validator);
    // XMLFilterImpl makes itself the parent reader's error handler during parse and forwards to
    // this one, so parse errors and validation errors share one list.
    rootCheck.setErrorHandler(errors);
    try {
      rootCheck.parse(source);
    } catch (SAXParseException ex) {
      // The fatal error is usually reported to the handler before it is thrown, so it is added
      // only if that message is not already there.
      if (!errors.getErrorList().contains(ValidationErrorHandler.toMessage(ex))) errors.fatalError(ex);
    }
    return errors;
  }

  /**
   * @param xml an XML snippet
   * @return its text, without markup
   */
  public static String xmlToText(String xml) {
    StringBuilder text = new StringBuilder();
    try {
      XMLReader reader = safeXMLReader();
      reader.setContentHandler(new DefaultHandler() {
        @Override
        public void characters(char[] ch, int start, int length) {
          text.append(ch, start, length);
        }
      });
      // Wrapping lets a snippet with several top-level nodes, or plain text, parse as one
      // document. The parser also decodes entities: "a &amp; <b>b</b>" gives "a & b".
      reader.parse(new InputSource(new StringReader("<x>" + xml + "</x>")));
      return text.toString();
    } catch (SAXException | IOException ex) {
      // On any parse failure, tags are stripped by pattern instead and entities stay encoded. "1 <
      // 2" has no closing '>', so it comes back unchanged.
      return xml.replaceAll("<[^>]*>", "");
    }
  }

  private static Schema loadSchema(String schema) throws SAXException, IOException {
    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    // Schema documents may not load external DTDs over any protocol.
    factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    URL url;
    if (schema.startsWith(PS_SCHEME)) {
      url = XMLHelpers.class.getResource("/" + schema.substring(PS_SCHEME.length()));
    } else if (schema.startsWith("/")) {
      url = XMLHelpers.class.getResource(schema);
    } else {
      // Anything else must be a full URL; a relative name throws MalformedURLException, which is
      // an IOException.
      url = new URL(schema);
    }
    // getResource returns null for a missing resource rather than throwing.
    if (url == null) throw new FileNotFoundException("Schema not found: " + schema);
    // Returning null lets the factory resolve imported and included schemas itself, relative to
    // the schema URL.
    factory.setResourceResolver((type, ns, publicId, systemId, baseURI) -> null);
    return factory.newSchema(url);
  }

  private static EntityResolver noEntities() {
    // Each external entity reference expands to nothing, and each external DTD is read as empty.
    return (publicId, systemId) -> new InputSource(new StringReader(""));
  }
}
