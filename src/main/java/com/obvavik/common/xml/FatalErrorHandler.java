package com.obvavik.common.xml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An error handler that stops parsing on fatal errors only: warnings and recoverable errors (such
 * as validity errors) are logged at debug level and ignored.
 */
public final class FatalErrorHandler implements ErrorHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(FatalErrorHandler.class);

  @Override
  public void warning(SAXParseException ex) {
    LOGGER.debug("XML warning at line {}: {}", ex.getLineNumber(), ex.getMessage());
  }

  @Override
  public void error(SAXParseException ex) {
    // Recoverable errors, including validity errors, are only logged, so the parse goes on.
    LOGGER.debug("XML error at line {}: {}", ex.getLineNumber(), ex.getMessage());
  }

  @Override
  public void fatalError(SAXParseException ex) throws SAXException {
    // Throwing the same exception stops the parse, and the caller receives the parser's line
    // information with it.
    throw ex;
  }

}
