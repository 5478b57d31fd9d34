/*
 * Error codes for host name validation and duplicates, each pairing a numeric id with a default
 * message exposed through the ErrorID interface.
 */
package com.obvavik.host;

import com.obvavik.base.generator.ErrorID;

/**
 * Errors related to hosts.
 */
public enum HostErrorID implements ErrorID {

  NAME_INVALID(5633, "Host name contains invalid characters."),
  NAME_TOO_LONG(5634, "Host name is too long."),
  NAME_ALREADY_EXISTS(5635,  "Host name already exists.");

  private final int id;

  private final String message;

  HostErrorID(int number, String message) {
    // A negative number throws while the enum constants are created, so the enum would fail to
    // initialise; all three ids here are positive.
    if (number < 0)
      throw new IndexOutOfBoundsException("Error ID must be >= 0");
    this.id = number;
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
