package com.obvavik.base.organization;

import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The user interface settings of the organization: theme, logo and icon, the legal documents that
 * members agree to and the content of the account home page.
 */
public final class UIConfig {

  /** The color themes. */
  public enum Theme {
    /** No theme chosen (blue). */
    ANY,
    /** Blue. */
    BLUE,
    /** High contrast. */
    CONTRAST,
    /** Green. */
    GREEN,
    /** Purple. */
    PURPLE,
    /** Red. */
    RED,
    /** Steel. */
    STEEL,
    /** Teal. */
    TEAL,
    /** Yellow. */
    YELLOW;

    /**
     * @param name a theme name, any case
     * @return the theme, ANY if none or unknown
     */
    static Theme forName(@Nullable String name) {
      // Null or blank means no theme, not an error.
      if (name == null || name.isBlank()) return ANY;
      try {
        // " Teal " and "TEAL" both give TEAL.
        return valueOf(name.trim().toUpperCase(Locale.ROOT));
      } catch (IllegalArgumentException ex) {
        // An unknown name falls back to ANY instead of failing the load, unlike an unknown token
        // type.
        return ANY;
      }
    }

    @Override
    public String toString() {
      // The lower-case name, the same form that forName accepts.
      return name().toLowerCase(Locale.ROOT);
    }
  }

  /** A legal document that members agree to. */
  public static final class LegalDocument {

    private final @Nullable String name;
    private final @Nullable String title;
    private final @Nullable String agreeOn;

    /**
     * Any of the three may be null, since empty attributes are read as null.
     */
    LegalDocument(@Nullable String name, @Nullable String title, @Nullable String agreeOn) {
      this.name = name;
      this.title = title;
      this.agreeOn = agreeOn;
    }

    /** @return the name of the document (its file) */
    public @Nullable String getName() {
      return this.name;
    }

    /** @return its title */
    public @Nullable String getTitle() {
      return this.title;
    }

    /** @return when members agree to it (for example "registration") */
    public @Nullable String getAgreeOn() {
      return this.agreeOn;
    }
  }

  private final Theme theme;
  private final @Nullable String logo;
  private final @Nullable String icon;
  private final List<LegalDocument> legalDocuments;
  private final @Nullable String accountHomeXML;

  UIConfig(Theme theme, @Nullable String logo, @Nullable String icon, List<LegalDocument> legalDocuments,
      @Nullable String accountHomeXML) {
    this.theme = theme;
    this.logo = logo;
    this.icon = icon;
    // An immutable copy, so the list returned by getLegalDocuments() cannot be changed.
    this.legalDocuments = List.copyOf(legalDocuments);
    this.accountHomeXML = accountHomeXML;
  }

  /**
   * @return the default settings
   */
  static UIConfig defaults() {
    // No logo, icon, legal documents or account home content.
    return new UIConfig(Theme.ANY, null, null, List.of(), null);
  }

  /** @return the theme */
  public Theme getTheme() {
    return this.theme;
  }

  /** @return the file name of the logo, null if none */
  public @Nullable String getLogo() {
    return this.logo;
  }

  /** @return the file name of the icon, null if none */
  public @Nullable String getIcon() {
    return this.icon;
  }

  /** @return the legal documents */
  public List<LegalDocument> getLegalDocuments() {
    return this.legalDocuments;
  }

  /** @return the XML of the account home page, null if none */
  public @Nullable String getAccountHomeXML() {
    return this.accountHomeXML;
  }
}
