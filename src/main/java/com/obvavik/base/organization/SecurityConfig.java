package com.obvavik.base.organization;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The security settings of the organization: who may sign in, how long tokens last and the email
 * domains of members.
 */
public final class SecurityConfig {

  /** The kinds of tokens sent to members. */
  public enum TokenType {
    /** Activates a new account. */
    ACTIVATE_MEMBER(Duration.ofDays(7)),
    /** Resets a forgotten password. */
    RESET_PASSWORD(Duration.ofDays(1)),
    /** Confirms a new email address. */
    CHANGE_EMAIL(Duration.ofDays(1)),
    /** Gives access to the API. */
    ACCESS(Duration.ofHours(1));

    private final Duration defaultExpiration;

    TokenType(Duration defaultExpiration) {
      this.defaultExpiration = defaultExpiration;
    }

    /**
     * @return how long such a token lasts unless configured
     */
    public Duration defaultExpiration() {
      return this.defaultExpiration;
    }

    /**
     * @param name a type as in the configuration ("reset-password")
     * @return the type, null if unknown
     */
    static @Nullable TokenType forName(@Nullable String name) {
      if (name == null) return null;
      try {
        // "reset-password" maps to RESET_PASSWORD; surrounding spaces and case are ignored.
        return valueOf(name.trim().replace('-', '_').toUpperCase(Locale.ROOT));
      } catch (IllegalArgumentException ex) {
        return null;
      }
    }

    @Override
    public String toString() {
      // The inverse of forName, so ACTIVATE_MEMBER prints as "activate-member".
      return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
  }

  private final List<String> loginGroups;

  private final List<String> loginProjects;

  private final List<String> emailDomains;

  private final Map<TokenType, Duration> tokens = new EnumMap<>(TokenType.class);

  SecurityConfig(List<String> loginGroups, List<String> loginProjects, List<String> emailDomains,
      Map<TokenType, Duration> expirations) {
    // The lists are immutable copies, so the getters can return them as they are.
    this.loginGroups = List.copyOf(loginGroups);
    this.loginProjects = List.copyOf(loginProjects);
    this.emailDomains = List.copyOf(emailDomains);
    // Every type gets an entry, so a lookup in getTokenExpirations() is never null; unconfigured
    // types use their default, e.g. 1 day for RESET_PASSWORD.
    for (TokenType t : TokenType.values()) this.tokens.put(t, expirations.getOrDefault(t, t.defaultExpiration()));
  }

  /**
   * @return the default settings: anyone may sign in, default token durations, any email domain
   */
  static SecurityConfig defaults() {
    // Empty lists mean no restriction, and the empty map gives every type its default duration.
    return new SecurityConfig(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), Map.of());
  }

  /**
   * @return the groups whose members may sign in (empty for any)
   */
  public List<String> getLoginGroups() {
    return this.loginGroups;
  }

  /**
   * @return the projects whose members may sign in (empty for any)
   */
  public List<String> getLoginProjects() {
    return this.loginProjects;
  }

  /**
   * @return the email domains of the organization's members (empty for any)
   */
  public List<String> getEmailDomains() {
    return this.emailDomains;
  }

  /**
   * @return how long each kind of token lasts
   */
  public Map<TokenType, Duration> getTokenExpirations() {
    return Collections.unmodifiableMap(this.tokens);
  }
}
