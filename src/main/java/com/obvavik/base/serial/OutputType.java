package com.obvavik.base.serial;

/**
 * The formats that a service can answer with, each with its media type and file extension.
 */
public enum OutputType {

  /** XML. */
  XML("application/xml", "xml"),

  /** JSON. */
  JSON("application/json", "json"),

  /** Comma-separated values. */
  CSV("text/csv", "csv"),

  /** Plain text. */
  TEXT("text/plain", "txt"),

  /** An image of the type the service chooses. */
  IMAGE("image/*", "img"),

  /** A PNG image. */
  PNG("image/png", "png");

  private final String mediaType;

  private final String extension;

  OutputType(String mediaType, String extension) {
    this.mediaType = mediaType;
    this.extension = extension;
  }

  /**
   * @return the media type, for example "application/json"
   */
  public String mediaType() {
    return this.mediaType;
  }

  /**
   * @return the file extension without dot, for example "json"
   */
  public String extension() {
    return this.extension;
  }

}
