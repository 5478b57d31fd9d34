package com.obvavik.base.generator;

import com.obvavik.base.serial.UniversalPrinter;

import java.io.PrintWriter;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The response that a generator writes to: a status, an optional error, and one of three writers
 * (plain text, XML, or the universal printer for XML or JSON).
 */
public interface GeneratorResponse {

  /**
   * @return the writer for plain output
   */
  PrintWriter getPrinter();

  /**
   * @return the XML writer; a response uses either this or the universal printer
   */
  XMLWriter getXMLWriter();

  /**
   * @return the printer that writes XML or JSON depending on the requested output
   */
  UniversalPrinter getUniversalWriter();

  /**
   * @return the status of the response
   */
  GeneratorStatus getStatus();

  /**
   * @param status the status of the response
   */
  void setStatus(GeneratorStatus status);

  /**
   * Reports an error without an ID.
   *
   * @param status  the status (an error status)
   * @param message the message
   */
  void setError(GeneratorStatus status, String message);

  /**
   * Reports an identified error with its default message.
   *
   * @param status the status (an error status)
   * @param id     the error ID
   */
  void setError(GeneratorStatus status, ErrorID id);

  /**
   * Reports an identified error.
   *
   * @param status  the status (an error status)
   * @param id      the error ID, may be null
   * @param message the message
   */
  void setError(GeneratorStatus status, @Nullable ErrorID id, String message);

  /**
   * @return the ID of the error reported, if any
   */
  @Nullable ErrorID getErrorID();

  /**
   * @return the message of the error reported, if any
   */
  @Nullable String getMessage();

}
