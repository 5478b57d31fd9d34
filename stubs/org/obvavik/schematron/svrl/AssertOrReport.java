/*
 * Stand-in for the Schematron library's SVRL model: one failed assert or successful report.
 */
package org.obvavik.schematron.svrl;

import org.jspecify.annotations.Nullable;

/**
 * A failed assert or a successful report from an SVRL document.
 */
public final class AssertOrReport {

  /**
   * The text of an assert or report: the XML markup of the message and its plain text.
   *
   * @param xml   the message as XML (the content of svrl:text)
   * @param plain the message as plain text
   */
  public record Text(String xml, String plain) {

    /**
     * @return the message as plain text, whitespace normalised.
     */
    public String toPlainText() {
      return this.plain.trim().replaceAll("\\s+", " ");
    }

    @Override
    public String toString() {
      return toPlainText();
    }
  }

  private final boolean isAssert;
  private final @Nullable String id;
  private final @Nullable String role;
  private final @Nullable String flag;
  private final String test;
  private final String location;
  private final Text text;

  /**
   * @param isAssert Whether this is a failed assert (true) or a successful report (false).
   * @param id       The id of the assert or report, if any.
   * @param role     The role, if any.
   * @param flag     The flag, if any.
   * @param test     The XPath test.
   * @param location The XPath location of the node in the validated document.
   * @param text     The message.
   */
  public AssertOrReport(boolean isAssert, @Nullable String id, @Nullable String role, @Nullable String flag,
      String test, String location, Text text) {
    this.isAssert = isAssert;
    this.id = id;
    this.role = role;
    this.flag = flag;
    this.test = test;
    this.location = location;
    this.text = text;
  }

  /** @return true for a failed assert, false for a successful report. */
  public boolean isAssert() {
    return this.isAssert;
  }

  /** @return the id of the assert or report, if any. */
  public @Nullable String getId() {
    return this.id;
  }

  /** @return the role, if any. */
  public @Nullable String getRole() {
    return this.role;
  }

  /** @return the flag, if any. */
  public @Nullable String getFlag() {
    return this.flag;
  }

  /** @return the XPath test. */
  public String getTest() {
    return this.test;
  }

  /** @return the location of the node the rule fired on. */
  public String getLocation() {
    return this.location;
  }

  /** @return the message. */
  public Text getText() {
    return this.text;
  }

  /**
   * The message as one line.
   *
   * @param withLocation whether to add the location of the node.
   * @return the message, prefixed by the id when there is one, followed by the location if asked.
   */
  public String toMessageString(boolean withLocation) {
    StringBuilder s = new StringBuilder();
    if (this.id != null && !this.id.isEmpty()) s.append('[').append(this.id).append("] ");
    s.append(this.text.toPlainText());
    if (withLocation) s.append(" (").append(this.location).append(')');
    return s.toString();
  }

  @Override
  public String toString() {
    return toMessageString(true);
  }
}
