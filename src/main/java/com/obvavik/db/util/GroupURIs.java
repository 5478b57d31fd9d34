package com.obvavik.db.util;

/**
 * Helpers for the paths of group URIs (folders), which end with a wildcard: "/%" for the default
 * folder of a group, "/*" for the group folders made inside it.
 */
public final class GroupURIs {

  private GroupURIs() {
  }

  /**
   * @param path a group URI path, for example "/ps/acme/docs/%"
   * @return the folder path without the wildcard and final slash, for example "/ps/acme/docs"
   */
  public static String truncatePath(String path) {
    String p = path.endsWith("%") || path.endsWith("*") ? path.substring(0, path.length() - 1) : path;
    if (p.endsWith("/") && p.length() > 1) p = p.substring(0, p.length() - 1);
    return p;
  }
}
