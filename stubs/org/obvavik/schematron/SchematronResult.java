/*
 * Stand-in for the Schematron library's validation result: the SVRL that a validation produced.
 */
package org.obvavik.schematron;

import java.io.StringReader;

import org.obvavik.schematron.svrl.SVRL;
import org.obvavik.schematron.svrl.SVRLParser;

/**
 * The result of validating one document: the SVRL output and its parsed form.
 */
public final class SchematronResult {

  private final String svrl;

  private final SVRL output;

  /**
   * @param svrl the SVRL output as XML.
   * @throws SchematronException if the SVRL cannot be parsed.
   */
  public SchematronResult(String svrl) throws SchematronException {
    this.svrl = svrl;
    this.output = SVRLParser.parse(new StringReader(svrl));
  }

  /** @return the SVRL as an XML string. */
  public String getSVRLAsString() {
    return this.svrl;
  }

  /** @return the parsed SVRL. */
  public SVRL toSchematronOutput() {
    return this.output;
  }

  /** @return whether any assert failed. */
  public boolean hasAsserts() {
    return !this.output.getFailedAsserts().isEmpty();
  }

  /** @return whether the document is valid: no assert failed. */
  public boolean isValid() {
    return !hasAsserts();
  }
}
