package com.obvavik.base.organization;

import org.jspecify.annotations.Nullable;

/**
 * The email settings of a project: DKIM signing, the domain of its addresses and the settings of
 * its notifications (kept as XML).
 */
public final class EmailConfig {

  private final @Nullable String dkimDomain;
  private final @Nullable String dkimSelector;
  /**
   * Three states: null means the file does not set it, which differs from false.
   */
  private final @Nullable Boolean dkimDisabled;
  private final @Nullable String emailDomain;
  /**
   * Never null: it is the empty string when there is no notification element.
   */
  private final String notificationXML;

  /**
   * Built only by the organization reader; empty attributes arrive here as null.
   */
  EmailConfig(@Nullable String dkimDomain, @Nullable String dkimSelector, @Nullable Boolean dkimDisabled,
      @Nullable String emailDomain, String notificationXML) {
    this.dkimDomain = dkimDomain;
    this.dkimSelector = dkimSelector;
    this.dkimDisabled = dkimDisabled;
    this.emailDomain = emailDomain;
    this.notificationXML = notificationXML;
  }

  /** @return the domain that signs the emails, null if none */
  public @Nullable String getDKIMDomain() {
    return this.dkimDomain;
  }

  /** @return the DKIM selector, null if none */
  public @Nullable String getDKIMSelector() {
    return this.dkimSelector;
  }

  /** @return whether DKIM signing is off, null if not set */
  public @Nullable Boolean getDKIMDisabled() {
    return this.dkimDisabled;
  }

  /** @return the domain of the email addresses, null if none */
  public @Nullable String getEmailDomain() {
    return this.emailDomain;
  }

  /** @return the XML of the notification settings, empty if none */
  public String getNotificationXML() {
    return this.notificationXML;
  }
}
