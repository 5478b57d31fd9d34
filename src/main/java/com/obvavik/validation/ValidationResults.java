package com.obvavik.validation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.svrl.AssertOrReport;
import org.obvavik.schematron.svrl.SVRLParser;

/**
 * Holds either cached validation results or a failure message, never both: the failure constructor
 * leaves results null, the other leaves the error message null.
 */
public class ValidationResults {

  private final @Nullable CachedResults results;
  private final boolean cacheable;
  private final boolean schemaNotFound;
  private final @Nullable String errorMessage;
  private @Nullable List<String> failedAssertions = null;
  private final boolean urlMetadataRequested;

  /**
   * Creates the results for a failure
   *
   * @param error the error
   *
   * @param schemaNotFound whether the schema was not found
   */
  public ValidationResults(String error, boolean schemaNotFound) {
    this.results = null;
    this.errorMessage = error;
    // A failure is never cacheable and never carries URL metadata, so callers need not check those
    // flags on error.
    this.cacheable = false;
    this.schemaNotFound = schemaNotFound;
    this.urlMetadataRequested = false;
  }

  /**
   * Creates the results
   *
   * @param results   the results
   * @param cacheable whether the results are cacheable
   * @param urlMetadataRequested whether url based parameters were required
   */
  public ValidationResults(CachedResults results, boolean cacheable, boolean urlMetadataRequested) {
    this.results = results;
    this.errorMessage = null;
    this.cacheable = cacheable;
    this.schemaNotFound = false;
    this.urlMetadataRequested = urlMetadataRequested;
  }

  /**
   * @return the SVRL results as a string; <code>null</code> if there are no results.
   */
  public @Nullable String getSVRLResults() {
    return results == null ? null : new String(this.results.getSVRLResults(), StandardCharsets.UTF_8);
  }

  /**
   * @return true if the results are valid; false otherwise.
   */
  public boolean isValid() {
    // A failure result has no cached results, so it always counts as invalid.
    return this.results != null && this.results.isValid();
  }

  /**
   * Any invalid outcome counts as an error, including a document that was validated but failed its
   * assertions, not only failures with a message.
   */
  public boolean hasError() {
    return !isValid();
  }

  public @Nullable String getErrorMessage() {
    return this.errorMessage;
  }

  /**
   * @return the list of failed assertions
   */
  public List<String> listFailedAssertions() {
    // Parsed lazily on first call and then kept, so the SVRL bytes are parsed at most once; the
    // check-then-set is unsynchronised.
    if (this.failedAssertions == null) {
      this.failedAssertions = loadFailedAssertions();
    }
    return this.failedAssertions;
  }

  /**
   * Only reached through listFailedAssertions; on a failure result the results field is null and
   * no assertions are listed.
   */
  private List<String> loadFailedAssertions() {
    if (this.results == null) {
      return Collections.emptyList();
    }
    // Get the SVRL result
    try (InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(this.results.getSVRLResults()), StandardCharsets.UTF_8)) {
      return SVRLParser.parse(reader).getFailedAsserts().stream()
          .map(AssertOrReport::getText)
          .map(text -> text.toPlainText())
          .toList();
    } catch (IOException | SchematronException ex) {
      // A parse failure returns its message as the single entry, so callers always get a list and
      // cannot tell a parse error from a failed assertion.
      return Collections.singletonList(ex.getMessage());
    }
  }

  /**
   * @return whether the validation results was found in the cache or generated
   */
  public boolean wasValidated() {
    return this.results != null;
  }

  /**
   * @return the cacheable
   */
  public boolean areCacheable() {
    return this.cacheable;
  }

  /**
   * @return true if the schema was not found, false otherwise
   */
  public boolean wasSchemaNotFound() {
    return this.schemaNotFound;
  }

  /**
   * @return true if URL meta data was requested.
   */
  public boolean urlMetadataRequested() {
    return this.urlMetadataRequested;
  }

  /**
   * @return the results
   */
  protected @Nullable CachedResults getCachedResults() {
    return this.results;
  }

}
