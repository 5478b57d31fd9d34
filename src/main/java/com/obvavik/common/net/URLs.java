package com.obvavik.common.net;

import com.obvavik.common.util.Rules;

/**
 * Helpers to write URLs.
 */
public final class URLs {

  private URLs() {
  }

  /**
   * Writes a URL from its parts, leaving out the port when it is the scheme's default or negative:
   * ("http", "example.org", 80, "/ps") gives "http://example.org/ps" and ("http", "localhost",
   * 8080, "/ps") gives "http://localhost:8080/ps".
   *
   * @param scheme the scheme
   * @param host   the host
   * @param port   the port
   * @param path   the path, starting with '/' (or empty)
   * @return the URL
   */
  public static String asString(String scheme, String host, int port, String path) {
    StringBuilder url = new StringBuilder(scheme).append("://").append(host);
    if (port > 0 && port != Rules.getDefaultPort(scheme)) {
      url.append(':').append(port);
    }
    // The path is appended as given; an empty path leaves no trailing '/'.
    return url.append(path).toString();
  }

}
