package com.obvavik.common.io;

import com.obvavik.common.Immutable;

import org.jspecify.annotations.Nullable;

/**
 * A template (or "kit"): the named set of configuration and style files that a project uses.
 *
 * <p>The default template ships with the application; any other is named after the project that
 * owns it. See {@link TemplateFiles.Zone} for where their files are.
 */
@Immutable
public final class Template {

  /** The name of the default template. */
  private static final String DEFAULT_NAME = "default";

  /** The default template. */
  public static final Template DEFAULT = new Template(DEFAULT_NAME);

  private final String name;

  /**
   * @param name the name of the template; <code>null</code> or empty for the default template
   */
  public Template(@Nullable String name) {
    // null, "" and "default" all become "default", so new Template(null) equals DEFAULT and has
    // the same hash code.
    this.name = isDefault(name) ? DEFAULT_NAME : name;
  }

  /**
   * @return the name of the template ("default" for the default template)
   */
  public String name() {
    return this.name;
  }

  /**
   * @return whether this is the default template
   */
  public boolean isDefault() {
    return DEFAULT_NAME.equals(this.name);
  }

  /**
   * @param name the name of a template
   * @return whether the name is <code>null</code>, empty or "default", that is the default
   *         template
   */
  public static boolean isDefault(@Nullable String name) {
    return name == null || name.isEmpty() || DEFAULT_NAME.equals(name);
  }

  @Override
  public boolean equals(@Nullable Object o) {
    // Equality is by name alone, and names are normalised in the constructor.
    return o instanceof Template t && t.name.equals(this.name);
  }

  @Override
  public int hashCode() {
    return this.name.hashCode();
  }

  @Override
  public String toString() {
    return this.name;
  }

}
