package com.obvavik.base.security;

import java.util.List;
import java.util.Locale;

/**
 * Which members sign in with a password: members whose email is in a domain signed in by an
 * outside identity provider have no password here.
 *
 * @param externalDomains the email domains of the outside identity providers, in lower case
 */
public record IdentityConfig(List<String> externalDomains) {

  /**
   * @param externalDomains the email domains of the outside identity providers
   */
  public IdentityConfig {
    // Entries are trimmed and lower-cased, and blank ones are dropped, so an empty setting or a
    // trailing comma adds no domain.
    externalDomains = externalDomains.stream().map(d -> d.trim().toLowerCase(Locale.ROOT)).filter(d -> !d.isEmpty()).toList();
  }

  /**
   * @param email an email address
   *
   * @return whether a member with that email may have a password (its domain, or a parent of its
   *         domain, is not that of an outside identity provider)
   */
  public boolean allowsPasswordForEmail(String email) {
    int at = email.lastIndexOf('@');
    if (at < 0) return true;
    String domain = email.substring(at + 1).trim().toLowerCase(Locale.ROOT);
    for (String external : this.externalDomains) {
      // The leading dot matches subdomains only. With "example.com", "mail.example.com" is refused
      // but "badexample.com" is not.
      if (domain.equals(external) || domain.endsWith("." + external)) return false;
    }
    return true;
  }
}
