package com.obvavik.common.properties;

/**
 * The settings files of the web application, each a Java properties file (ISO-8859-1 with
 * escapes, as <code>java.util.Properties</code> reads and writes them).
 */
public enum SettingsFile {

  /** The settings of this installation, written by Setup. */
  GLOBAL("WEB-INF/config/global.properties"),

  /** The default global settings shipped with the application, merged into {@link #GLOBAL}. */
  GLOBAL_DEFAULT("WEB-INF/config/global-default.properties"),

  /** The database connection: DBURL, DBDriver, DatabaseType, HostName, DatabaseName, LoginName. */
  DATABASE("WEB-INF/config/database.properties"),

  /** Options of the persistence manager factory (JDO); optional, as the database layer sets its own. */
  JDO("WEB-INF/config/jdo.properties"),

  /** Media types by file extension, for example "psml" to "application/vnd.obvavik.psml+xml". */
  MIME("WEB-INF/config/mime.properties"),

  /** The default properties of groups. */
  GROUP("WEB-INF/config/group.properties"),

  /** The project properties of the default template. */
  PROJECT_DEFAULT("WEB-INF/template/default/config/project.properties");

  /**
   * Relative with '/' separators; Settings resolves it with new File(contextPath, path), which
   * accepts '/' on every platform.
   */
  private final String path;

  SettingsFile(String path) {
    this.path = path;
  }

  /**
   * @return the path of the file from the web application folder
   */
  public String path() {
    return this.path;
  }

}
