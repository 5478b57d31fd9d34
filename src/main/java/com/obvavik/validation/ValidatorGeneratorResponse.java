/*
 * Builds a generator response whose only output channel is the given universal printer; the print
 * writer and XML writer getters return null.
 */
package com.obvavik.validation;

import com.obvavik.base.generator.GeneratorResponseBase;
import com.obvavik.base.serial.UniversalPrinter;

import java.io.PrintWriter;
import java.util.Objects;

import org.obvavik.xmlwriter.XMLWriter;

public class ValidatorGeneratorResponse extends GeneratorResponseBase {

  private final UniversalPrinter uni;

  public ValidatorGeneratorResponse(UniversalPrinter uni) {
    // A null printer is rejected here, so getUniversalWriter never returns null.
    this.uni = Objects.requireNonNull(uni);
  }

  @Override
  public PrintWriter getPrinter() {
    return null;
  }

  @Override
  public XMLWriter getXMLWriter() {
    return null;
  }

  @Override
  public UniversalPrinter getUniversalWriter() {
    return this.uni;
  }

}
