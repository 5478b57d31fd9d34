package com.obvavik.base.mail;

import org.jspecify.annotations.Nullable;

/**
 * The email templates: each is an XSLT file {@code email/<filename>.xsl} in the template
 * configuration zone ({@code WEB-INF/template/default/email} for the default template), which turns
 * a {@code <notification>} into an HTML page whose {@code <title>} is the subject.
 */
public enum EmailTemplate {

  /** Any content sent with the SendEmail service. */
  EXTERNAL("external"),
  /** A new member account, with its activation link. */
  NEW_MEMBER("new-member"),
  /** A password reset link. */
  RESET_PASSWORD("reset-password"),
  /** A password was changed. */
  PASSWORD_CHANGE("password-change"),
  /** Confirmation of a new email address. */
  CHANGE_EMAIL("change-email"),
  /** Notice, to the previous address, that the email address changed. */
  EMAIL_CHANGE("email-change"),
  /** A membership to confirm by the member. */
  MEMBERSHIP_CONFIRM("membership-confirm"),
  /** A membership to accept by the moderator. */
  MEMBERSHIP_ACCEPT("membership-accept"),
  /** A membership is complete. */
  MEMBERSHIP_COMPLETE("membership-complete"),
  /** A member was added to a group. */
  NEW_MEMBERSHIP_MEMBER("new-membership-member"),
  /** New documents were created or uploaded. */
  NEW_URI("new-uri"),
  /** An error report. */
  ERROR_REPORT("error-report"),
  /** Workflows due soon. */
  REMINDER("reminder");

  /**
   * Each file name is unique across the constants, so forFilename() finds at most one.
   */
  private final String filename;

  EmailTemplate(String filename) {
    this.filename = filename;
  }

  /**
   * @return the name of the template file, without extension.
   */
  public String filename() {
    return this.filename;
  }

  /**
   * @param filename the name of a template file, with or without ".xsl"
   *
   * @return the template with that file name, or null.
   */
  public static @Nullable EmailTemplate forFilename(@Nullable String filename) {
    if (filename == null) return null;
    // Only a lower-case ".xsl" ending is removed, once: "reminder.xsl" and "reminder" both give
    // REMINDER, but "reminder.XSL" gives null.
    String name = filename.endsWith(".xsl") ? filename.substring(0, filename.length() - 4) : filename;
    for (EmailTemplate t : values()) {
      // The comparison is exact and case-sensitive.
      if (t.filename.equals(name)) return t;
    }
    return null;
  }

}
