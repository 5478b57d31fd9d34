package com.obvavik.base.generator;

/**
 * The status of a generator's response, each with the HTTP code that the service answers with.
 */
public enum GeneratorStatus {

  /** The request succeeded (200). */
  OK(200),

  /** A resource was created (201). */
  CREATED(201),

  /** The request was accepted and goes on in the background (202). */
  ACCEPTED(202),

  /** The request is wrong (400). */
  BAD_REQUEST(400),

  /** The requester may not do this (403). */
  FORBIDDEN(403),

  /** What the request names does not exist (404). */
  NOT_FOUND(404),

  /** The server failed (500). */
  SERVER_ERROR(500),

  /** The server cannot do it at the moment (503). */
  UNAVAILABLE(503);

  private final int code;

  GeneratorStatus(int code) {
    this.code = code;
  }

  /**
   * @return the HTTP status code
   */
  public int code() {
    return this.code;
  }

  /**
   * @return true if this status is an error (400 and above)
   */
  public boolean isError() {
    // Among these constants, 200, 201 and 202 are not errors; every 4xx and 5xx one is.
    return this.code >= 400;
  }

}
