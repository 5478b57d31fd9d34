package com.obvavik.load.servlets;

/**
 * An exception async upload process: minimal, including the HTTP Code to return.
 */
public final class UploadException extends Exception {

  private static final long serialVersionUID = 826296506491989883L;

  /**
   * The HTTP error code to return.
   */
  private final int code;

  /**
   * The code is meant to be an HTTP status, such as 400, for the response.
   */
  public UploadException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int httpCode() {
    return this.code;
  }

}
