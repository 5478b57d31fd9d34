package com.obvavik.group;

import com.obvavik.base.generator.ErrorID;

/**
 * Error identifiers for group operations, each pairing a numeric code with a fixed message. The
 * codes run consecutively from 4353 to 4369, so a new constant should take the next free number.
 */
public enum GroupErrorID implements ErrorID {
  /**
   * Illegal character in group name.
   */
  ILLEGAL_GROUPNAME(4353, "Illegal character in group name."),

  /**
   * Folder already exists on file system.
   */
  FOLDER_EXISTS(4354, "Folder already exists on file system."),

  /**
   * Group name already in use.
   */
  GROUPNAME_EXISTS(4355, "Group name already in use."),

  /**
   * Default group URI already in use.
   */
  DEFAULT_GROUPURI_EXISTS(4356, "Default group URI already in use."),

  /**
   * There is a parent Group URI.
   */
  PARENT_GROUPURI(4357, "There is a parent Group URI."),

  /**
   * Parent project missing.
   */
  PROJECT_MISSING(4358, "Parent project missing."),

  /**
   * Failed to delete a group URI.
   */
  FAILED_DELETE_GROUPURI(4359, "Failed to delete a group URI."),

  /**
   * Invalid group parameter.
   */
  INVALID_GROUP_PARAMETER(4360, "Invalid group parameter."),

  /**
   * Invalid notification parameter.
   */
  INVALID_NOTIFICATION_PARAMETER(4361, "Invalid notification parameter."),

  /**
   * Invalid role parameter.
   */
  INVALID_ROLE_PARAMETER(4362, "Invalid role parameter."),

  /**
   * Invalid subgroup parameter.
   */
  INVALID_SUBGROUP_PARAMETER(4363, "Invalid subgroup parameter."),

  /**
   * One of the group setting parameters is invalid.
   */
  INVALID_GROUP_SETTING_PARAMETER(4364, "One of the group setting parameters is invalid."),

  /**
   * The subgroup already exists.
   */
  SUBGROUP_ALREADY_EXISTS(4365, "The subgroup already exists."),

  /**
   * Invalid nameprefix parameter for this project.
   */
  INVALID_NAMEPREFIX_PARAMETER(4366, "Invalid nameprefix parameter for this project."),

  /**
   * Cannot change a group to a project or a project to a group.
   */
  GROUP_TO_PROJECT(4367, "Cannot change a group to a project or a project to a group."),

  /**
   * Config folder already exists on file system.
   */
  CONFIG_FOLDER_EXISTS(4368, "Config folder already exists on file system."),

  /**
   * Group is archived.
   */
  GROUP_ARCHIVED(4369, "Group is archived."),
  ;

  private final int id;
  private final String message;

  GroupErrorID(int id, String message) {
    // Negative IDs are rejected when the enum class initialises, so a bad code fails at first use
    // of any constant rather than at report time.
    if (id < 0) throw new IndexOutOfBoundsException("Error ID must be >= 0");
    this.id = id;
    this.message = message;
  }

  @Override
  public int id() {
    return this.id;
  }

  @Override
  public String message() {
    return this.message;
  }

}
