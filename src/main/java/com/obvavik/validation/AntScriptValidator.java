package com.obvavik.validation;

import com.obvavik.base.xml.Schematron;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.jspecify.annotations.Nullable;
import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.SchematronResult;
import org.obvavik.schematron.Validator;
import org.obvavik.schematron.svrl.SVRL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks whether a given Ant script is valid.
 *
 */
public final class AntScriptValidator {

  /**
   * Names of the folders that may contain ANT scripts.
   */
  public static final Collection<String> PARENT_FOLDERS = List.of(
      "export","process","publish","schedule","upload","upload-preview"
    );

  /**
   * Loggers.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(AntScriptValidator.class);

  /**
   * The Schematron validator to use.
   */
  private static @Nullable Validator validator = null;

  /**
   * Errors found during validation.
   */
  private final List<String> errors = new ArrayList<>();

  /**
   * When {@code true} the last validation performed was successful.
   */
  private boolean valid = false;

  /**
   * Creates a new validator for ANT script.
   */
  public AntScriptValidator() {
    // The validator is static and loaded only once, by the first instance that finds it null; if
    // loading fails it stays null and the next instance tries again.
    if (validator == null) {
      String schema = "/com/obvavik/developer/ant-script.sch";
      // If the resource is missing, the stream is null and the failure is only logged, so
      // validator may still be null when validateScript is called.
      try (InputStream in = AntScriptValidator.class.getResourceAsStream(schema)){
        validator = Schematron.newValidator(new StreamSource(in));
      } catch (IOException | SchematronException ex) {
        LOGGER.error("Failed to load schematron schema for ANT scripts", ex);
      }
    }
  }

  /**
   * Validates the provided ANT script.
   *
   * @param file   The file to validate
   */
  public void validateScript(File file) {
    // Results are cleared before the file is opened, so a file that cannot be read leaves
    // wasValid() false and exactly one error.
    this.reset();
    try (FileInputStream in = new FileInputStream(file)) {
      this.validateScript(in);
    } catch (IOException ex) {
      String cause = ex.getCause() != null? ex.getCause().getMessage() : null;
      this.errors.add("Failed to load ANT script: "+ ex.getMessage()+": "+cause);
    }
  }

  /**
   * Validates the provided ANT script.
   *
   * @param in   The input stream to check
   */
  public void validateScript(InputStream in) {
    // Resetting again here means calling this overload directly also starts from an empty error
    // list.
    this.reset();
    try {
      Source source = new StreamSource(in);
      // This throws a NullPointerException, not a SchematronException, if the schema failed to
      // load in the constructor.
      SchematronResult result = validator.validate(source);
      if (result.hasAsserts()) {
        List<String> errors = SVRL.toMessageList(result.toSchematronOutput().getFailedAsserts());
        this.errors.addAll(errors);
      }
      // The script is valid only when no failed asserts were reported; an exception above leaves
      // valid false.
      this.valid = this.errors.isEmpty();
    } catch (SchematronException ex) {
      String cause = ex.getCause() != null? ex.getCause().getMessage() : null;
      this.errors.add("Failed to validate ANT script "+ex.getMessage()+": "+cause);
    }
  }

  /**
   * @return the errors as a list of strings.
   */
  public List<String> getErrors() {
    // This is the live internal list, so the next validation clears what a caller holds.
    return this.errors;
  }

  /**
   * @return {@code true} if the script was valid.
   */
  public boolean wasValid() {
    return this.valid;
  }

  // Private helpers
  // ---------------------------------------------------------------------------------------------

  /**
   * Clean up previous results.
   */
  private void reset() {
    this.errors.clear();
    this.valid = false;
  }

}
