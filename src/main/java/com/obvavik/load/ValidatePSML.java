/*
 * Validates a batch of incoming XML and PSML files as one action of a loading thread, and reports
 * progress, status messages and failures to that thread. run skips files without an xml or psml
 * extension and passes the rest to validate. For .psml paths, validate first checks the PSML
 * level, then runs the schema check, then the schematron check; when neither check ran it falls
 * back to a well-formedness check. Each check returns a ValidationResult that records whether it
 * ran and which errors it found. Compiled schematron validators are cached per resource key for
 * the life of this object, and a cancel flag is checked between steps.
 */
package com.obvavik.load;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.util.FileAttribute;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.xml.Schematron;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import org.jspecify.annotations.Nullable;
import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.SchematronResult;
import org.obvavik.schematron.Validator;
import org.obvavik.schematron.svrl.SVRL;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.SAXException;

public final class ValidatePSML implements LoadingThreadAction {

  private final LoadingThread parent;

  /**
   * Created on the first non-empty run from the parent's group owner, or from "default" when there
   * is none.
   */
  private @Nullable TemplateFiles resources = null;

  private int total = 0;

  /**
   * Counts every file visited, including skipped non-XML files, and is never reset, so a second
   * run keeps counting from the first.
   */
  private int alreadyDone = 0;

  private boolean cancelled = false;

  /**
   * When true, problems are reported with WARNING status and this class never calls parent.fail.
   */
  private boolean errorsAreWarnings = false;


  /**
   * Keyed by the schematron resource path, so each schematron is compiled at most once per
   * instance.
   */
  private final Map<String, Validator> validators = new HashMap<>();

  ValidatePSML(LoadingThread dad) {
    this.parent = dad;
  }

  @Override
  public String name() {
    return "Validate";
  }

  @Override
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    out.field("current", this.alreadyDone);
    out.field("total", this.total);
    out.field("name", this.name(), OutputPrinter.FieldOption.XML_TEXT);
    out.endObject();
  }

  @Override
  public void cancel() {
    this.cancelled = true;
  }

  public void setErrorsAsWarnings(boolean warnings) {
    this.errorsAreWarnings = warnings;
  }

  public void run(@Nullable Collection<IncomingFile> files) {

    if (files == null || files.isEmpty()) return;

    this.total = files.size();

    if (this.resources == null) {
      Template template = new Template(this.parent.getGroupOwner() == null ? "default" : this.parent.getGroupOwner());
      this.resources = new TemplateFiles(template);
    }

    boolean error = false;
    // With a single file, validate fails the parent on its first problem. With several files, each
    // problem is only reported, so every file is still checked; for example, with three files
    // where the second is invalid, all three are validated and then fail is called once at the
    // end.
    boolean onlyOne = files.size() == 1;
    for (IncomingFile file : files) {
      this.alreadyDone++;
      if ("xml".equalsIgnoreCase(file.getExtension()) || "psml".equalsIgnoreCase(file.getExtension())) {
        boolean success = validate(file, onlyOne);
        // Once error is set it stays true, so one bad file marks the whole batch as failed.
        error = error ? true : !success;
        // Cancellation is only checked after an XML or PSML file, and returning here skips the
        // final fail check.
        if (this.cancelled)
          return;
      }
    }
    if (!onlyOne && error && !this.errorsAreWarnings)
      this.parent.fail("Validation failed, see process logs for more details");
  }

  /**
   * Returns false only when a problem was reported. It returns true for a valid file, for a file
   * with no schema to check against, and whenever the action was cancelled.
   */
  private boolean validate(IncomingFile toValidate, boolean failIfError) {
    if (this.cancelled)
      return true;

    boolean validated = false;
    // The lowercase check means ".PSML" also matches. Other files, such as .xml files, skip
    // straight to the well-formedness check.
    if (toValidate.getPath().toLowerCase().endsWith(".psml")) {
      String level = toValidate.getAttribute(FileAttribute.PSML_LEVEL);
      // A null level fails both equality checks, so a PSML file without a level is always
      // rejected.
      if (toValidate.isMetadataPSML() && !"metadata".equals(level)) {
        if (failIfError && !this.errorsAreWarnings)
          this.parent.fail("Only PSML files with level \"metadata\" are allowed in the META-INF folder, " + toValidate.getPath() + " has level \"" + level + "\"");
        else
          this.parent.updateStatus(this.errorsAreWarnings ? ProcessStage.Status.WARNING : ProcessStage.Status.ERROR, "Only PSML files with level \"metadata\" are allowed in the META-INF folder, " + toValidate.getPath() + " has level \"" + level + "\"");
        return false;
      }
      if (!toValidate.isMetadataPSML() && !"portable".equals(level)) {
        if (failIfError && !this.errorsAreWarnings)
          this.parent.fail("Only PSML files with level \"portable\" are allowed, " + toValidate.getPath()+ " has level \"" + level + "\"");
        else
          this.parent.updateStatus(this.errorsAreWarnings ? ProcessStage.Status.WARNING : ProcessStage.Status.ERROR, "Only PSML files with level \"portable\" are allowed, " + toValidate.getPath() + " has level \"" + level + "\"");
        return false;
      }
      ValidationResult result = validateWithSchema("psml-portable", toValidate);
      if (result.hasErrors()) {
        Collection<String> errors = result.errors();
        assert errors != null;
        for (String e : errors) {
          this.parent.updateStatus(this.errorsAreWarnings ? ProcessStage.Status.WARNING : ProcessStage.Status.ERROR,
              "Schema error found for " + toValidate.getPath() + ": " + e);
        }
        if (failIfError && !this.errorsAreWarnings)
          this.parent.fail("File " + toValidate.getPath() + " is invalid (" + errors.size() + (errors.size() == 1 ? " schema error" : " schema errors") + " found)");
        // The attribute marks metadata PSML files that failed even when the run goes on, for
        // example when errors are only warnings.
        if (toValidate.isMetadataPSML())
          toValidate.setAttribute(FileAttribute.VALIDATION_FAILED, "true");
        return false;
      } else {
        // Records that the schema check actually ran; the schematron step below is skipped when
        // the schema reports errors.
        validated = result.isValidated();
        if (this.cancelled)
          return true;
        result = validateWithSchematron("psml-portable", toValidate);
        if (result.hasErrors()) {
          Collection<String> errors = result.errors();
          assert errors != null;
          for (String e : errors) {
            this.parent.updateStatus(this.errorsAreWarnings ? ProcessStage.Status.WARNING : ProcessStage.Status.ERROR,
                "Schematron error found for " + toValidate.getPath() + ": " + e);
          }
          if (failIfError && !this.errorsAreWarnings)
            this.parent.fail("File " + toValidate.getPath() + " is invalid (" + errors.size() + (errors.size() == 1 ? " schematron error" : " schematron errors") + " found)");
          if (toValidate.isMetadataPSML())
            toValidate.setAttribute(FileAttribute.VALIDATION_FAILED, "true");
          return false;
        } else {
          validated = validated || result.isValidated();
          if (this.cancelled)
            return true;
        }
      }
    }

    // This runs when neither schema-based check ran, which always includes .xml files.
    if (!validated) {
      ValidationResult result = validateWellFormed(toValidate);
      if (result.hasErrors()) {
        Collection<String> errors = result.errors();
        assert errors != null;
        for (String e : errors) {
          this.parent.updateStatus(this.errorsAreWarnings ? ProcessStage.Status.WARNING : ProcessStage.Status.ERROR,
              "Error found for " + toValidate.getPath() + ": " + e);
        }
        if (failIfError && !this.errorsAreWarnings)
          this.parent.fail("File " + toValidate.getPath() + " is invalid (" + errors.size() + (errors.size() == 1 ? " error" : " errors") + " found)");
        if (toValidate.isMetadataPSML())
          toValidate.setAttribute(FileAttribute.VALIDATION_FAILED, "true");
        return false;
      }
      validated = result.isValidated();
    }

    if (validated) {
      this.parent.updateStatus(ProcessStage.Status.INPROGRESS, "File " + toValidate.getFile().getName() + " is valid.");
      return true;
    } else {
      // A file with no applicable schema still counts as a success, with only a warning.
      this.parent.updateStatus(ProcessStage.Status.WARNING, "File " + toValidate.getFile().getName() + " was not validated because no schema could be found.");
      return true;
    }
  }

  /**
   * Validates the file against the XML schema of the given name.
   */
  private ValidationResult validateWithSchema(String schemaName, IncomingFile original) {
    String schemaPath = "ps://com/obvavik/load/" + schemaName + ".xsd";
    InputStream reader = null;
    String error = null;
    try {
      reader = new FileInputStream(original.getFile());
      // validated is true here even if the returned error list is empty.
      return new ValidationResult(true, XMLHelpers.validateXmlFileWithSchemaReturnErrors(reader, schemaPath, null));
    } catch (SAXException ex) {
      error = "Error when validating file: " + ex.getMessage();
    } catch (IOException ex) {
      error = "Error when reading file: " + ex.getMessage();
    } finally {
      // If the try block already returned, a close failure sets error but does not change the
      // returned result. Only a close failure after an exception is kept, and only when no earlier
      // error is set.
      try {
        if (reader != null)
          reader.close();
      } catch (IOException ex) {
        // leave error if was set
        if (error == null)
          error = "Error when closing stream of file: " + ex.getMessage();
      }
    }
    // Reached only after an exception, so error is set. A non-empty message makes hasErrors true,
    // and validate then treats the file as invalid.
    return new ValidationResult(false, error);
  }

  /**
   * Validates the file against the schematron of the given name.
   */
  private ValidationResult validateWithSchematron(String schematronName, IncomingFile original) {
    String error = null;
    InputStream reader = null;
    InputStream schematronStream = null;
    try {
      // first load the schematron res
      String key = "/com/obvavik/load/" + schematronName + ".sch";
      // The resource stream is opened on every call, even when a cached validator makes it
      // unneeded; the finally block closes it.
      schematronStream = ValidatePSML.class.getResourceAsStream(key);
      Validator validator = loadSchematronValidator(key, schematronStream);
      if (validator == null)
        return new ValidationResult(false, "Schematron validator cannot be created");

      // then validate
      reader = new FileInputStream(original.getFile());
      // The limit comes from the maxForwardXRefs setting, with 3000 as the default.
      Map<String, Object> parameters = Collections.singletonMap("max-xrefs", GlobalSettings.getInt("maxForwardXRefs", 3000));
      SchematronResult result = validator.validate(new StreamSource(reader), parameters);
      // Only failed assertions become error messages; other SVRL output is ignored.
      List<String> errors = SVRL.toMessageList(result.toSchematronOutput().getFailedAsserts());
      return new ValidationResult(true, errors);

    } catch (SchematronException ex) {
      error = "Error when validating file:, " + ex.getMessage();
    } catch (IOException ex) {
      error = "Error when reading file: " + ex.getMessage();
    } finally {
      try {
        if (reader != null)
          reader.close();
      } catch (IOException ex) {
        // leave error if was set
        if (error == null)
          error = "Error when closing stream of file: " + ex.getMessage();
      }
      try {
        if (schematronStream != null)
          schematronStream.close();
      } catch (IOException ex) {
        // leave error if was set
        if (error == null)
          error = "Error when closing stream of schematron: " + ex.getMessage();
      }
    }
    return new ValidationResult(false, error);
  }

  /**
   * On a compile failure it reports ERROR status even when errors are treated as warnings, and
   * returns null without caching anything, so the next file tries to compile again.
   */
  private @Nullable Validator loadSchematronValidator(String key, InputStream schema) {
    Validator validator = this.validators.get(key);
    if (validator == null) {
      try {
        validator = Schematron.newValidator(new StreamSource(schema));
      } catch (SchematronException ex) {
        this.parent.updateStatus(ProcessStage.Status.ERROR, "Failed to load schematron schema " + key + ": " + ex.getMessage());
        return null;
      }
      this.validators.put(key, validator);
    }
    return validator;
  }

  private ValidationResult validateWellFormed(IncomingFile original) {
    // try-with-resources closes the stream on both paths. Any IO or parse failure becomes a single
    // error with validated set to false.
    try (InputStream reader = new FileInputStream(original.getFile())) {
      return new ValidationResult(true, XMLHelpers.validateWellFormednessReturnErrors(reader));
    } catch (IOException | SAXException ex) {
      return new ValidationResult(false, "Error when validating file: " + ex.getMessage());
    }
  }

  /**
   * Results of the validation.
   *
   * <p>The <code>validated</code> flag indicates if the validation
   * actually took place or not. This is necessary so we display information
   * properly.
   */
  private static final class ValidationResult {
    private final boolean validated;
    private final @Nullable Collection<String> errors;

    /**
     * The collection is kept as given; an empty collection still means hasErrors is false.
     */
    ValidationResult(boolean validated, Collection<String> errors) {
      this.validated = validated;
      this.errors = errors;
    }

    ValidationResult(boolean validated, @Nullable String errors) {
      this.validated = validated;
      // A null or empty string becomes null errors, so hasErrors is false. Any other string
      // becomes a one-element collection.
      this.errors = errors == null || errors.isEmpty() ? null : Collections.singleton(errors);
    }

    boolean isValidated() {
      return this.validated;
    }

    @Nullable Collection<String> errors() {
      return this.errors;
    }

    boolean hasErrors() {
      return this.errors != null && !this.errors.isEmpty();
    }

  }
}
