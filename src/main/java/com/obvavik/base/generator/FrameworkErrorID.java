package com.obvavik.base.generator;

/**
 * The errors reported by the framework itself rather than by a generator.
 */
public enum FrameworkErrorID implements ErrorID {

  /** An error without a more specific ID. */
  UNSPECIFIED(0x0100, "Unspecified error."),

  /** No service matches the path and method. */
  SERVICE_NOT_FOUND(0x0101, "Service not found."),

  /** The service does not print the requested format. */
  UNSUPPORTED_OUTPUT(0x0102, "Output type not supported by this service."),

  /** A parameter required by the service is missing. */
  MISSING_PARAMETER(0x0103, "Missing required parameter."),

  /** The group required by the service could not be found. */
  GROUP_NOT_FOUND(0x0104, "Group not found."),

  /** The member required by the service could not be found. */
  MEMBER_NOT_FOUND(0x0105, "Member not found."),

  /** The URI required by the service could not be found. */
  URI_NOT_FOUND(0x0106, "URI not found."),

  /** The permission check of the service refused the request. */
  FAILED_PERMISSION_CHECK(0x0107, "Permission check failed."),

  /** The database failed. */
  DATABASE_ERROR(0x0108, "Database error."),

  /** An unexpected error in the generator. */
  GENERATOR_ERROR(0x0109, "Error while generating the response.");

  private final int id;

  private final String message;

  FrameworkErrorID(int id, String message) {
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
