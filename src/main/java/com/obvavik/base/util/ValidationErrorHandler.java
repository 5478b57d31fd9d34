package com.obvavik.base.util;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Collects the warnings and errors of an XML validation instead of stopping at the first one.
 */
public final class ValidationErrorHandler implements ErrorHandler {

  private final List<String> errors = new ArrayList<>();

  @Override
  public void warning(SAXParseException ex) {
    // warnings are not errors
  }

  @Override
  public void error(SAXParseException ex) {
    this.errors.add(toMessage(ex));
  }

  @Override
  public void fatalError(SAXParseException ex) {
    // A SAX parser usually throws the same exception after reporting a fatal error. Callers catch
    // it and check the list so that it is not recorded twice.
    this.errors.add(toMessage(ex));
  }

  /**
   * @return the errors found, each with its line and column
   */
  public List<String> getErrorList() {
    // This is the live list; XMLHelpers adds messages to it directly.
    return this.errors;
  }

  static String toMessage(SAXParseException ex) {
    // SAXParseException gives -1 for a line or column it does not know.
    return "Line " + ex.getLineNumber() + ", column " + ex.getColumnNumber() + ": " + ex.getMessage();
  }
}
