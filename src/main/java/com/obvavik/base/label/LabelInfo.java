package com.obvavik.base.label;

import org.jspecify.annotations.Nullable;

/**
 * A label that may be put on objects: its name, description and color.
 */
public final class LabelInfo {

  private final String name;

  private final @Nullable String description;

  /**
   * Color is the only mutable field; it is set after construction.
   */
  private @Nullable String color;

  /**
   * @param name        the name of the label
   * @param description what it means, may be null
   */
  public LabelInfo(String name, @Nullable String description) {
    this.name = name;
    this.description = description;
  }

  /**
   * @return the name
   */
  public String name() {
    return this.name;
  }

  /**
   * @return the description, null if none
   */
  public @Nullable String description() {
    return this.description;
  }

  /**
   * @return the color (for example "#ff0000"), null if none
   */
  public @Nullable String color() {
    return this.color;
  }

  /**
   * @param color the color (for example "#ff0000"), null for none
   */
  public void setColor(@Nullable String color) {
    // An empty color becomes null, so save omits the attribute rather than writing color="".
    this.color = color == null || color.isEmpty() ? null : color;
  }
}
