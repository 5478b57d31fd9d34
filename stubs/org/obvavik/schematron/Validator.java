/*
 * Stand-in for the Schematron library's validator: runs a compiled schema (XSLT made by
 * SchematronCompiler) with the JDK's XSLT processor and returns the SVRL.
 */
package org.obvavik.schematron;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;

import org.jspecify.annotations.Nullable;

/**
 * Validates documents against one compiled Schematron schema. A validator is immutable and can
 * be shared between threads; {@link #resolver(URIResolver)} gives a copy that resolves the
 * documents loaded by the schema through the given resolver.
 */
public final class Validator {

  private final Templates templates;

  private final @Nullable URIResolver resolver;

  private Validator(Templates templates, @Nullable URIResolver resolver) {
    this.templates = templates;
    this.resolver = resolver;
  }

  /**
   * Compiles a Schematron schema into a validator.
   *
   * @param schema the schema.
   * @return the validator.
   * @throws SchematronException if the schema cannot be compiled; the message starts with
   *                             "Unable to generate new Validator".
   */
  public static Validator compile(Source schema) throws SchematronException {
    return new Validator(SchematronCompiler.compile(schema), null);
  }

  /**
   * @param uriresolver the resolver for documents that the schema loads with document().
   * @return a validator on the same schema using that resolver.
   */
  public Validator resolver(@Nullable URIResolver uriresolver) {
    return new Validator(this.templates, uriresolver);
  }

  /**
   * @param source the document to validate.
   * @return the result.
   * @throws SchematronException if the validation could not run.
   */
  public SchematronResult validate(Source source) throws SchematronException {
    return validate(source, Collections.emptyMap());
  }

  /**
   * @param source     the document to validate.
   * @param parameters values for the schema's top-level lets, by name.
   * @return the result.
   * @throws SchematronException if the validation could not run.
   */
  public SchematronResult validate(Source source, Map<String, Object> parameters) throws SchematronException {
    try {
      Transformer transformer = this.templates.newTransformer();
      // the SVRL goes inside the callers' reports, so without an XML declaration
      transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
      if (this.resolver != null) transformer.setURIResolver(this.resolver);
      for (Map.Entry<String, Object> p : parameters.entrySet()) {
        transformer.setParameter(p.getKey(), p.getValue());
      }
      StringWriter svrl = new StringWriter();
      transformer.transform(source, new StreamResult(svrl));
      return new SchematronResult(svrl.toString());
    } catch (TransformerConfigurationException ex) {
      throw new SchematronException("Unable to create transformer: " + ex.getMessage(), ex);
    } catch (TransformerException ex) {
      throw new SchematronException("Validation failed: " + ex.getMessageAndLocation(), ex);
    }
  }
}
