package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;

/**
 * Locations are the paths of files from the web application folder, starting with '/', for example
 * "/WEB-INF/config/template/acme/psml/default/document-config.xml".
 */
public final class Locations {

  private Locations() {
  }

  /**
   * @param webapp   the web application folder
   * @param location the location
   * @return the file at that location
   * @throws IOException if the location leads outside the web application folder
   */
  public static File toFile(File webapp, String location) throws IOException {
    // Backslashes and any leading '/' are dropped so the location resolves under the web
    // application folder: "/WEB-INF/a.xml" becomes "WEB-INF/a.xml".
    String path = location.replace('\\', '/');
    while (path.startsWith("/")) path = path.substring(1);
    return Files.descendantFile(webapp, path.replace('/', File.separatorChar));
  }

}
