package com.obvavik.base.rule;

import org.jspecify.annotations.Nullable;

/**
 * When a member of a group receives the group's notifications by email.
 */
public enum Notification {

  /** An email for each change. */
  IMMEDIATE("Immediate", '\0'),
  /** A daily digest. */
  DAILY("Daily", 'y'),
  /** A weekly digest. */
  WEEKLY("Weekly", 'w'),
  /** Only the essential notifications (tasks assigned, invitations...). */
  ESSENTIAL("Essential", 'e'),
  /** No notification. */
  NONE("None", 'x');

  private final String type;

  /** The group flag for a group whose default notification is this one. */
  private final char flag;

  Notification(String type, char flag) {
    this.type = type;
    this.flag = flag;
  }

  /**
   * @return the type as stored on memberships ("Immediate", "Daily", ...)
   */
  public String type() {
    return this.type;
  }

  /**
   * @return the group flag of this default notification, '\0' for the default (immediate)
   */
  char flag() {
    return this.flag;
  }

  /**
   * @param type a notification type, any case
   * @return the matching notification, null if none or null given
   */
  public static @Nullable Notification forType(@Nullable String type) {
    if (type == null) return null;
    for (Notification n : values()) {
      // Matching trims and ignores case, so " daily " gives DAILY and an empty string gives null.
      if (n.type.equalsIgnoreCase(type.trim())) return n;
    }
    return null;
  }

  /**
   * @param groupFlags the flags of a group
   * @return the default notification of the group's members
   */
  public static Notification forFlags(@Nullable String groupFlags) {
    if (groupFlags != null) {
      for (Notification n : values()) {
        // IMMEDIATE has no flag and is skipped. When several flags are present the first in
        // declaration order wins, so "wy" gives DAILY.
        if (n.flag != '\0' && groupFlags.indexOf(n.flag) >= 0) return n;
      }
    }
    // IMMEDIATE is also returned for null flags or flags that name no notification.
    return IMMEDIATE;
  }
}
