package com.obvavik.base.rule;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The role that the members of a subgroup get in the group they are a subgroup of.
 */
public enum SubGroupRole {

  /** Reviewers. */
  REVIEWER(""),
  /** Contributors. */
  CONTRIBUTOR("c"),
  /** Approvers. */
  APPROVER("ca"),
  /** Moderators. */
  MODERATOR("c"),
  /** Moderators and approvers. */
  MODERATOR_AND_APPROVER("ca"),
  /** Managers. */
  MANAGER("cg");

  /** The editor flags of the role (see {@link MemberRule}). */
  private final String flags;

  SubGroupRole(String flags) {
    this.flags = flags;
  }

  /**
   * @return the editor flags stored on the subgroup link
   */
  public String groupForGroupFlags() {
    // MODERATOR shares "c" with CONTRIBUTOR, and MODERATOR_AND_APPROVER shares "ca" with APPROVER,
    // so these flags alone cannot tell the roles apart. REVIEWER's empty flags grant no editor
    // role.
    return this.flags;
  }

  /**
   * @param attribute the role as in the API ("reviewer", "contributor", "moderator_and_approver"...)
   * @return the role, null if unknown
   */
  public static @Nullable SubGroupRole forAttribute(@Nullable String attribute) {
    if (attribute == null) return null;
    try {
      // Hyphens count as underscores, so "moderator-and-approver" gives MODERATOR_AND_APPROVER.
      return valueOf(attribute.trim().replace('-', '_').toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }
}
