package com.obvavik.base.xml;

import javax.xml.transform.stream.StreamSource;

import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.Validator;

/**
 * Entry point to Schematron validation: compiles schemas into validators.
 */
public final class Schematron {

  private Schematron() {
  }

  /**
   * Compiles a Schematron schema; includes are resolved relative to the source's system ID.
   *
   * @param schema the schema (a stream, reader or system ID).
   * @return a validator for the schema.
   * @throws SchematronException if the schema is missing or cannot be compiled.
   */
  public static Validator newValidator(StreamSource schema) throws SchematronException {
    // A source with no stream, reader or system ID has nothing to read, so it is refused with a
    // clear message before any compiling.
    if (schema.getInputStream() == null && schema.getReader() == null && schema.getSystemId() == null)
      throw new SchematronException("Unable to generate new Validator: no schema");
    return Validator.compile(schema);
  }
}
