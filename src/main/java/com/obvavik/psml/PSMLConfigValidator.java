package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.URIException;
import com.obvavik.base.util.ValidationErrorHandler;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.xml.Schematron;
import com.obvavik.common.properties.GlobalSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.Nullable;
import org.obvavik.psml.template.DocumentTemplate;
import org.obvavik.psml.template.TemplateException;
import org.obvavik.psml.template.TemplateFactory;
import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.SchematronResult;
import org.obvavik.schematron.Validator;
import org.obvavik.schematron.svrl.SVRL;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Validates configuration files and PSML templates.
 */
public final class PSMLConfigValidator {

  private static final String LABEL_CONFIG_SCHEMA = "ps://com/obvavik/developer/label-config.xsd";

  private static final String DOCUMENT_CONFIG_SCHEMA = "ps://com/obvavik/developer/document-config.xsd";

  private static final String URL_CONFIG_SCHEMA = "ps://com/obvavik/developer/url-config.xsd";

  private static final String PUBLICATION_CONFIG_SCHEMA = "ps://com/obvavik/developer/publication-config.xsd";

  private static final String XREF_CONFIG_SCHEMA = "ps://com/obvavik/developer/xref-config.xsd";

  private static final String EDITOR_CONFIG_SCHEMA = "ps://com/obvavik/developer/editor-config.xsd";

  private static final String PUBLISH_CONFIG_SCHEMA = "ps://com/obvavik/developer/publish-config.xsd";

  private static final String PUBLISH_CONFIG_SCHEMATRON = "/com/obvavik/developer/publish-config.sch";

  private static final String SCHEDULE_CONFIG_SCHEMA = "ps://com/obvavik/developer/schedule-config.xsd";

  /**
   * The schema for the ISO Schematron schema.
   */
  private static final String SCHEMATRON_SCHEMA = "ps://com/obvavik/developer/iso-schematron-2016.xsd";

  private static final String MEMBER_DETAILS_SCHEMA = "ps://com/obvavik/developer/member-details.xsd";

  private static final String PDF_EXPORT_CONFIG_SCHEMA = "ps://org/obvavik/pdf/schema/pdf-export-config.xsd";

  private static final String WORD_EXPORT_CONFIG_SCHEMA = "ps://org/obvavik/docx/schema/word-export-config.xsd";

  private static final String WORD_IMPORT_CONFIG_SCHEMA = "ps://org/obvavik/docx/schema/word-import-config.xsd";

  private static final String PSML_SPLIT_CONFIG_SCHEMA = "ps://org/obvavik/psml/split/psml-split-config.xsd";

  private static final String DOCUMENT_TEMPLATE_SCHEMATRON = "/com/obvavik/developer/document-template.sch";

  private static final String MEDIA_TEMPLATE_SCHEMATRON = "/com/obvavik/developer/media-template.sch";

  private static final String URL_TEMPLATE_SCHEMATRON = "/com/obvavik/developer/url-template.sch";

  private static final String PSML_SCHEMA = "ps://com/obvavik/load/psml-portable.xsd";

  private static final String PSML_SCHEMATRON = "/com/obvavik/load/psml-portable.sch";

  /**
   * To ensure content does not contain a doctype.
   */
  private static final Pattern ENTITIES_MATCHER = Pattern.compile("(<!ENTITY)|(<!DOCTYPE)");

  /**
   * To ensure content does not contain a unparsed-text() function.
   */
  private static final Pattern UNPARSED_TEXT_MATCHER = Pattern.compile("unparsed-text\\W*\\(");

  /**
   * List of errors encountered during validation.
   */
  private final List<String> errors = new ArrayList<>();

  /**
   * Was the validated file valid or not.
   */
  private boolean valid = false;

  /**
   * Standard validation with PSML schematron.
   */
  private @Nullable Validator schematronPSML = null;

  /**
   * Rules for the document template.
   */
  private @Nullable Validator schematronDocumentTemplate = null;

  /**
   * Rules for the media template.
   */
  private @Nullable Validator schematronMediaTemplate = null;

  /**
   * Rules for publish-config.xml
   */
  private @Nullable Validator schematronPublishConfig = null;

  /**
   * Rules for the URL template.
   */
  private @Nullable Validator schematronURLTemplate = null;

  /**
   * Validate a file.
   *
   * @param config The configuration file to be validated.
   *
   * @return true if the file was validated. False otherwise.
   */
  public boolean validateConfigFile(File config) {
    String location = config.getAbsolutePath().replace(File.separatorChar, '/');
    try {
      // Templates are recognised by exact file name at the end of the path and go through template
      // resolution rather than an XSD, so they never reach findSchema.
      if (location.endsWith("/document-template.psml") || location.endsWith("/media-template.psml") || location.endsWith("/url-template.psml")) {
        this.validateDocumentTemplate(config);
        return true;
      }
      String schema = findSchema(location);
      if (schema != null) {
        validateConfig(config, schema);
        return true;
      }
      // no schema was found to validate the provided file
      return false;
    } catch (URIException ex) {
      // Read or validation failures are recorded as errors and still return true, because a
      // validator was found for the file; false means only that no schema matched.
      this.errors.add(ex.getMessage());
      return true;
    }
  }

  /**
   * Validate a file.
   *
   */
  public void validateConfigFile(String location, String content) throws URIException {
    if (location.endsWith("/document-template.psml") || location.endsWith("/media-template.psml") || location.endsWith("/url-template.psml")) {
      // The template kind is taken from the last path segment in lower case, so
      // "Media-Template.psml" picks the media rules, while the endsWith test above is
      // case-sensitive.
      this.validateDocumentTemplate(content.getBytes(StandardCharsets.UTF_8), location.substring(location.lastIndexOf('/') + 1).toLowerCase());
    } else {
      String schema = findSchema(location);
      if (schema != null) {
        // Unlike the File route, this route does not clear earlier errors or update the valid
        // flag, so errors pile up across calls until a method that resets runs.
        List<String> errors = validateContent(content, schema);
        if (errors != null)
          this.errors.addAll(errors);
      }
      // Runs for every non-template location, but only publish-config.xml has extra rules; for any
      // other name it does nothing.
      this.validateConfigWithSchematron(location, content.getBytes(StandardCharsets.UTF_8));
    }

  }

  /**
   * Validate the given config file (publish-config) with schematron.
   *
   * @throws URIException If the PSML is not valid or cannot be read for any reason
   */
  private void validateConfigWithSchematron(String location, byte[] content) throws URIException {
    if (location.endsWith("/publish-config.xml")) {
      validateWithSchematron(new ByteArrayInputStream(content), getPublishConfigSchematron());
    }
  }

  private void validateDocumentTemplate(File config) throws URIException {
    // A missing file and a directory give the same "not found" message.
    if ((config.exists() && config.isFile())) {
      try (InputStream in = new FileInputStream(config)) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        IOUtils.copy(in, baos);
        this.validateDocumentTemplate(baos.toByteArray(), config.getName());
      } catch (FileNotFoundException ex) {
        throw new URIException("Config file was not found");
      } catch (IOException ex) {
        throw new URIException(("Invalid config file was found: " + ex.getMessage()), ex);
      }
    } else {
      throw new URIException("Config file was not found");
    }
  }

  /**
   * Get the validation errors if any occurred.
   *
   * @return The list of errors found during the validation.
   */
  public List<String> getErrors() {
    // Returns the live internal list, which is cleared on the next reset.
    return this.errors;
  }

  /**
   * Was the validation done valid.
   *
   * @return True if the validation did not report any errors, otherwise false.
   *
   */
  public boolean wasValid() {
    return this.valid;
  }

  /**
   * Validate the given config file against the given schema.
   *
   * @throws URIException If the config file is not valid or cannot be read for any reason
   */
  private void validateConfig(File config, String schema) throws URIException {
    // Clears the previous results, so a single instance can be reused, with errors and validity
    // always describing the last file.
    reset();
    if ((config.exists() && config.isFile())) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try (InputStream in = new FileInputStream(config)) {
        IOUtils.copy(in, baos);
      } catch (FileNotFoundException ex) {
        throw new URIException("Config file was not found");
      } catch (IOException ex) {
        throw new URIException(("Failed to read config file " + config.getName()), ex);
      }
      // The file bytes are decoded as UTF-8 no matter what encoding the XML declaration names.
      List<String> errors = validateContent(new String(baos.toByteArray(), StandardCharsets.UTF_8), schema);
      if (!errors.isEmpty()) {
        this.errors.addAll(errors);
      }
      // Backslashes are normalised so the publish-config suffix check also works with Windows
      // paths.
      this.validateConfigWithSchematron(config.getAbsolutePath().replace("\\", "/"), baos.toByteArray());
      // The flag is set only after both XSD and Schematron errors are collected; if an exception
      // is thrown first, it stays false.
      this.valid = this.errors.isEmpty();
    } else {
      throw new URIException("Config file was not found");
    }
  }

  /**
   *
   * @param content The content string.
   * @param schema  The schema to follow.
   *
   * @return List of validation errors if any occurred. Empty array if no errors.
   *
   * @throws URIException If there is an issue in obtaining or parsing the schema definition (for further
   *                      information refer to the exception cause).
   */
  public List<String> validateContent(String content, String schema) throws URIException {
    boolean isSchematron = SCHEMATRON_SCHEMA.equals(schema);
    // A plain text scan runs before any XML parser sees the content, so DOCTYPE and ENTITY
    // declarations are rejected even inside comments or CDATA, and no entity can ever be expanded.
    if (ENTITIES_MATCHER.matcher(content).find()) {
      return List.of("Doctype declaration and entity declarations are not allowed in this content.");
    }
    try {
      // check schematron references
      String namespace = isSchematron ? "http://purl.oclc.org/dsdl/schematron" : null;
      // The attribute scanner and the Schematron namespace are only supplied when the schema is
      // the ISO Schematron schema; for every other schema, both are passed as null.
      SchematronValidator schematronValidator = isSchematron ? new SchematronValidator() : null;
      ValidationErrorHandler eh = XMLHelpers.validateWithSchemaAndHandler(new InputSource(new StringReader(content)), schema, namespace, schematronValidator);
      List<String> errors = eh.getErrorList();
      // Scanner findings are appended after the schema errors, so both kinds come back in one
      // list.
      if (schematronValidator != null)
        errors.addAll(schematronValidator.errors);
      return errors;
    } catch (SAXException ex) {
      throw new URIException(("Invalid config file: " + ex.getMessage()), ex);
    } catch (IOException ex) {
      throw new URIException(("Failed to valid config file: " + ex.getMessage()), ex);
    }
  }

  /**
   * Validate the given document template content.
   *
   * @throws URIException If the template is not valid or cannot be read for any reason
   */
  private void validateDocumentTemplate(byte[] content, String contName) throws URIException {
    reset();
    // The same DOCTYPE and ENTITY guard as validateContent runs here, before the template factory
    // parses the raw bytes; on a match, valid stays false.
    if (ENTITIES_MATCHER.matcher(new String(content, StandardCharsets.UTF_8)).find()) {
      this.errors.add("Doctype declaration and entity declarations are not allowed in this content.");
      return;
    }
    if ("media-template.psml".equals(contName)) {
      // specific rules that apply to the media template
      validateWithSchematron(new ByteArrayInputStream(content), getMediaTemplateSchematron());
    } else if ("url-template.psml".equals(contName)) {
      validateWithSchematron(new ByteArrayInputStream(content), getURLTemplateSchematron());
    } else {
      // general rules that apply to all templates
      validateWithSchematron(new ByteArrayInputStream(content), getDocumentTemplateSchematron());
    }
    // parameters used to resolve the template
    Map<String, String> params = Collections.singletonMap("psparam.fragmentid", "fragment.id");
    // create a template and resolve it
    TemplateFactory factory = new TemplateFactory(StandardCharsets.UTF_8);
    try {
      // The cast assumes the parsed template is a DocumentTemplate; any other result type fails
      // with a ClassCastException.
      DocumentTemplate documentTemplate = (DocumentTemplate) factory.parse(new InputSource(new ByteArrayInputStream(content)));
      // resolve the template document with as a PSML document
      StringWriter document = new StringWriter();
      documentTemplate.process(new PrintWriter(document), params);
      // The template is checked twice: first against its own Schematron rules, then as resolved
      // PSML against the PSML XSD and Schematron.
      validatePSML(document.toString(), "document template");
      // resolve fragments
      for (String fragType : documentTemplate.getFragments()) {
        // resolve
        StringWriter fragContent = new StringWriter();
        documentTemplate.getFragmentTemplate(fragType).process(new PrintWriter(fragContent), params);
        // give empty name attributes a placeholder value
        String fragContentString = fragContent.toString().replaceAll("\\sname=\"\"\\s", " name=\"x\" ");
        // re-push the fragment through the incoming content handler
        StringWriter newFragContent = new StringWriter();
        // The handler rewrites each fragment into stored form under the id "fragment-id"; a media
        // fragment may be dropped entirely, and then there is nothing left to check.
        IncomingContentHandler handler = new IncomingContentHandler(newFragContent, "fragment-id", fragType);
        try {
          XMLHelpers.parse(new ByteArrayInputStream(fragContentString.getBytes(StandardCharsets.UTF_8)), handler);
        } catch (FoundationException ex) {
          throw new URIException(("Failed to parse resolved content: " + ex.getMessage()), ex);
        }
        // check if the content was stripped from IncomingContentHandler (media fragment)
        if (!handler.wasMediaFragmentStripped()) {
          // Output is trimmed before parsing, so leading whitespace from template resolution does
          // not sit in front of the root element.
          validatePSML(newFragContent.toString().trim(), "fragment with type " + fragType);
        } // else skip (silent)
      }
    } catch (IOException | TemplateException ex) {
      throw new URIException(("Failed to resolve document template: " + ex.getMessage()), ex);
    }
    // Validity is taken from every error collected since reset, across the whole document and all
    // fragments.
    this.valid = this.errors.isEmpty();
  }

  private void reset() {
    this.errors.clear();
    this.valid = false;
  }

  /**
   * Validate a PSML content.
   *
   * @param content the content to validate
   * @param contName the name of the content of the elements
   *
   * @throws URIException If the PSML is not valid or cannot be read for any reason
   */
  private void validatePSML(String content, String contName) throws URIException {
    // schema validation
    List<String> xsdErrors = validateContent(content, PSML_SCHEMA);
    if (!xsdErrors.isEmpty()) {
      // The header line separates XSD errors by source, because a single template can add errors
      // from the document and from several fragments. Schematron messages are added without a
      // header.
      this.errors.add("Invalid " + contName + ":");
      this.errors.addAll(xsdErrors);
    }
    // schematron validation
    validateWithSchematron(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), getPSMLSchematron());
  }

  /**
   * Build PSML schematron validator.
   *
   * @return the PSML schematron validator.
   *
   * @throws URIException if the schematron cannot be loaded.
   */
  private Validator getPSMLSchematron() throws URIException {
    // Compiled validators are cached per instance and built on first use, so a missing or broken
    // rules resource only surfaces when that kind of content is first validated.
    if (this.schematronPSML == null) {
      try (InputStream schema = PSMLConfigValidator.class.getResourceAsStream(PSML_SCHEMATRON)) {
        this.schematronPSML = Schematron.newValidator(new StreamSource(schema));
      } catch (SchematronException | IOException ex) {
        throw new URIException("Invalid PSML schematron schema: " + ex.getMessage(), ex);
      }
    }
    return this.schematronPSML;
  }

  private Validator getDocumentTemplateSchematron() throws URIException {
    if (this.schematronDocumentTemplate == null) {
      try (InputStream schStream = PSMLConfigValidator.class.getResourceAsStream(DOCUMENT_TEMPLATE_SCHEMATRON)) {
        this.schematronDocumentTemplate = Schematron.newValidator(new StreamSource(schStream));
      } catch (SchematronException | IOException ex) {
        throw new URIException("Invalid document template schematron schema: " + ex.getMessage(), ex);
      }
    }
    return this.schematronDocumentTemplate;
  }

  private Validator getMediaTemplateSchematron() throws URIException {
    if (this.schematronMediaTemplate == null) {
      try (InputStream schStream = PSMLConfigValidator.class.getResourceAsStream(MEDIA_TEMPLATE_SCHEMATRON)) {
        this.schematronMediaTemplate = Schematron.newValidator(new StreamSource(schStream));
      } catch (SchematronException | IOException ex) {
        throw new URIException("Invalid media template schematron schema: " + ex.getMessage(), ex);
      }
    }
    return this.schematronMediaTemplate;
  }

  private Validator getPublishConfigSchematron() throws URIException {
    if (this.schematronPublishConfig == null) {
      try (InputStream schStream = PSMLConfigValidator.class.getResourceAsStream(PUBLISH_CONFIG_SCHEMATRON)) {
        this.schematronPublishConfig = Schematron.newValidator(new StreamSource(schStream));
      } catch (SchematronException | IOException ex) {
        throw new URIException("Invalid publish config schematron schema: " + ex.getMessage(), ex);
      }
    }
    return this.schematronPublishConfig;
  }

  private Validator getURLTemplateSchematron() throws URIException {
    if (this.schematronURLTemplate == null) {
      try (InputStream schStream = PSMLConfigValidator.class.getResourceAsStream(URL_TEMPLATE_SCHEMATRON)) {
        this.schematronURLTemplate = Schematron.newValidator(new StreamSource(schStream));
      } catch (SchematronException | IOException ex) {
        throw new URIException("Invalid URL template schematron schema: " + ex.getMessage(), ex);
      }
    }
    return this.schematronURLTemplate;
  }

  /**
   * Validate the content against the rules of the given schematron validator.
   *
   * @throws URIException If the content cannot be validated for any reason
   */
  private void validateWithSchematron(InputStream content, Validator validator) throws URIException {
    try {
      // Rules may read the forward cross-reference limit as "max-xrefs"; the value comes from the
      // global setting "maxForwardXRefs" and defaults to 3000 if unset.
      Map<String, Object> parameters = Collections.singletonMap("max-xrefs", GlobalSettings.getInt("maxForwardXRefs", 3000));
      SchematronResult result = validator.validate(new StreamSource(content), parameters);

      if (result.hasAsserts()) {
        // Only failed asserts become errors; successful reports are ignored.
        List<String> failedAssertText = SVRL.toMessageList(result.toSchematronOutput().getFailedAsserts());
        this.errors.addAll(failedAssertText);
      }
    } catch (SchematronException ex) {
      // The cause message, which may be null, is appended because the Schematron wrapper's own
      // message often leaves out the underlying parser detail.
      String cause = ex.getCause() != null? ex.getCause().getMessage(): null;
      throw new URIException("Failed to validate PSML with schematron: " + ex.getMessage() + ": " + cause, ex);
    }
  }

  /**
   * {@return schema to use for the given file}
   */
  private @Nullable String findSchema(@Nullable String location) {
    // A location with no '/' (a bare file name) or a null location never gets a schema.
    int i = location == null? -1: location.lastIndexOf('/');
    if (i == -1) return null;
    // Matching ignores case, e.g. "/Config/URL-Config.XML" yields filename "url-config.xml" and
    // resolves to the URL config schema.
    String filename = location.substring(i + 1).toLowerCase();
    String folder = location.substring(0, i).toLowerCase();

    if ("document-config.xml".equals(filename)) {
      return DOCUMENT_CONFIG_SCHEMA;
    } else if ("url-config.xml".equals(filename)) {
      return URL_CONFIG_SCHEMA;
    } else if ("xref-config.xml".equals(filename)) {
      return XREF_CONFIG_SCHEMA;
    } else if ("publication-config.xml".equals(filename)) {
      return PUBLICATION_CONFIG_SCHEMA;
    } else if ("editor-config.xml".equals(filename)) {
      return EDITOR_CONFIG_SCHEMA;
    } else if ("word-export-config.xml".equals(filename)) {
      return WORD_EXPORT_CONFIG_SCHEMA;
    } else if ("pdf-export-config.xml".equals(filename)) {
      return PDF_EXPORT_CONFIG_SCHEMA;
    } else if ("word-import-config.xml".equals(filename)) {
      return WORD_IMPORT_CONFIG_SCHEMA;
    } else if ("psml-split-config.xml".equals(filename)) {
      return PSML_SPLIT_CONFIG_SCHEMA;
    } else if ("label-config.xml".equals(filename)) {
      return LABEL_CONFIG_SCHEMA;
    } else if ("publish-config.xml".equals(filename)) {
      return PUBLISH_CONFIG_SCHEMA;
    } else if ("schedule-config.xml".equals(filename)) {
      return SCHEDULE_CONFIG_SCHEMA;
    } else if ("organization-config.xml".equals(filename)) {
      return "ps://com/obvavik/base/organization/organization-config.xsd";
    } else if (filename.endsWith(".sch")) {
      return SCHEMATRON_SCHEMA;
    } else if (folder.endsWith("/member") && filename.endsWith(".xml")) {
      return MEMBER_DETAILS_SCHEMA;
    }
    return null;
  }

  /**
   * Reports unparsed-text() references found in attribute values.
   */
  private static class SchematronValidator extends DefaultHandler {

    private final List<String> errors = new ArrayList<>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
      for (int i = 0; i < attributes.getLength(); i++) {
        String value = attributes.getValue(i);
        // One message per element at most: the loop stops at the first matching attribute, so an
        // element with several offending attributes adds only one error.
        if (value != null && UNPARSED_TEXT_MATCHER.matcher(value).find()) {
          this.errors.add("unparsed-text references are not allowed in this content.");
          break;
        }
      }
    }
  }

}
