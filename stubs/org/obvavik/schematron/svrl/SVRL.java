/*
 * Stand-in for the Schematron library's SVRL model: the result document of a validation.
 */
package org.obvavik.schematron.svrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Schematron Validation Report Language output of a validation: its failed asserts and
 * successful reports.
 */
public final class SVRL {

  /** The SVRL namespace. */
  public static final String NAMESPACE = "http://purl.oclc.org/dsdl/svrl";

  private final List<AssertOrReport> failedAsserts = new ArrayList<>();

  private final List<AssertOrReport> successfulReports = new ArrayList<>();

  /**
   * Adds a failed assert or successful report.
   *
   * @param item the assert or report.
   */
  public void add(AssertOrReport item) {
    (item.isAssert() ? this.failedAsserts : this.successfulReports).add(item);
  }

  /** @return the failed asserts, in document order. */
  public List<AssertOrReport> getFailedAsserts() {
    return Collections.unmodifiableList(this.failedAsserts);
  }

  /** @return the successful reports, in document order. */
  public List<AssertOrReport> getSuccessfulReports() {
    return Collections.unmodifiableList(this.successfulReports);
  }

  /**
   * @param items asserts or reports.
   * @return their messages, one string each, without location.
   */
  public static List<String> toMessageList(List<AssertOrReport> items) {
    List<String> messages = new ArrayList<>(items.size());
    for (AssertOrReport item : items) {
      messages.add(item.toMessageString(false));
    }
    return messages;
  }
}
