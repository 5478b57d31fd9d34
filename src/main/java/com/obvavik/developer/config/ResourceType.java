package com.obvavik.developer.config;

import java.io.File;

/**
 * An enumeration of resource types.
 *
 *
 */
public enum ResourceType {

  // XML
  XML("text/xml","xml"),
  /**
   * XSLT shares the XML mime type; only the extension tells them apart.
   */
  XSLT("text/xml","xsl","xslt"),

  // CSS
  CSS("text/css", "css"),

  // JAVASCRIPT
  JAVASCRIPT("application/javascript", "js"),

  // JSON
  JSON("application/json", "json"),

  // Properties
  PROPERTIES("text/plain", "prp", "properties"),

  // Others
  UNKNOWN("text/plain");

  /** The Mime type. */
  private final String mime;

  /** The file extensions. */
  private final String[] extensions;

  /**
   * Create a new Resource type.
   *
   * @param mime       The Mime type
   * @param extensions The file extensions
   */
  ResourceType(String mime, String... extensions) {
    this.mime = mime;
    this.extensions = extensions;
  }

  /**
   * @return The Mime type.
   */
  public String getMimeType() {
    return this.mime;
  }

  @Override
  public String toString() {
    // Lowercase names are what get written as the resource type, e.g. "javascript".
    return name().toLowerCase();
  }

  /**
   * @param f The file to evaluate (cannot be <code>null</code>).
   *
   * @return The type matching the specified file or {@link #UNKNOWN} if no match was found for the file.
   */
  public static ResourceType getType(File f) {
    String name = f.getName();
    // One is added, so a name with no dot gives 0 and UNKNOWN. A name ending in a dot gives an
    // empty extension, which also ends as UNKNOWN.
    int dot = name.lastIndexOf('.') + 1;
    if (dot <= 0) return UNKNOWN;
    String ext = name.substring(dot);
    for (ResourceType type : values()) {
      for (String x : type.extensions) {
        // Matching ignores case, e.g. "STYLE.CSS" gives CSS; the first type listing the extension
        // wins.
        if (x.equalsIgnoreCase(ext))
          return type;
      }
    }
    return UNKNOWN;
  }

}
