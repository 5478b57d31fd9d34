package com.obvavik.db.model;

import org.jspecify.annotations.Nullable;

/**
 * The role of a member in a group: the editor flags and editor status that a membership gets.
 */
public enum Role {

  /** Can view and comment. */
  REVIEWER("reviewer", "Reviewer", "", false),

  /** Can also edit. */
  CONTRIBUTOR("contributor", "Contributor", "c", true),

  /** Can also approve. */
  APPROVER("approver", "Approver", "ca", true),

  /** Moderates the comments of the group. */
  MODERATOR("moderator", "Moderator", "c", true),

  /** Moderates and approves. */
  MODERATOR_AND_APPROVER("moderator_and_approver", "Moderator and Approver", "ca", true),

  /** Manages the group. */
  MANAGER("manager", "Manager", "cg", true);

  private final String attribute;

  private final String title;

  private final String flags;

  private final boolean editor;

  Role(String attribute, String title, String flags, boolean editor) {
    this.attribute = attribute;
    this.title = title;
    this.flags = flags;
    this.editor = editor;
  }

  /**
   * @return the value used in attributes and parameters, for example "moderator_and_approver"
   */
  public String attribute() {
    return this.attribute;
  }

  /**
   * @return the title, for example "Moderator and Approver"
   */
  public String title() {
    return this.title;
  }

  /**
   * @return the editor flags of a membership with this role
   */
  public String getFlags() {
    return this.flags;
  }

  /**
   * @return {@code true} if a member with this role can edit
   */
  public boolean isEditor() {
    return this.editor;
  }

  /**
   * Replaces the role flags in the editor flags of a membership, keeping its other flags.
   *
   * @param current the current editor flags, may be null
   * @return the flags with the role flags of this role only
   */
  public String updateFlags(@Nullable String current) {
    StringBuilder kept = new StringBuilder();
    if (current != null) {
      for (char c : current.toCharArray()) {
        // The role flags are c, a and g. Every other character is kept in order, then this role's
        // flags are appended. For example, "xca" with MANAGER gives "xcg", and "ca" with REVIEWER
        // gives "".
        if (c != 'c' && c != 'a' && c != 'g') kept.append(c);
      }
    }
    return kept + this.flags;
  }

  /**
   * @param attribute an attribute value, ignoring case
   * @return the matching role, or null
   */
  public static @Nullable Role forAttribute(@Nullable String attribute) {
    // Attributes and titles are distinct across constants, ignoring case, so the first match is
    // the only one.
    for (Role r : values()) {
      // A null argument matches no role, because equalsIgnoreCase returns false for null.
      if (r.attribute.equalsIgnoreCase(attribute)) return r;
    }
    return null;
  }

  /**
   * @param title a title, ignoring case
   * @return the matching role, or null
   */
  public static @Nullable Role forTitle(@Nullable String title) {
    for (Role r : values()) {
      if (r.title.equalsIgnoreCase(title)) return r;
    }
    return null;
  }
}
