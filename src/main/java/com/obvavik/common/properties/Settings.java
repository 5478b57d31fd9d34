package com.obvavik.common.properties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings of the web application, read from the files that {@link SettingsFile} names.
 *
 * <p>{@link #init(ServletContext, boolean)} finds the web application folder and loads every
 * file that exists; a missing file leaves its settings empty. Values set are kept in memory until
 * {@link #save(SettingsFile)} writes the file, after copying the previous one to
 * "{file}.bak". Global settings fall back to the global default settings.
 *
 * <p>Folders: the web application (context path), its WEB-INF folder, the settings in
 * "WEB-INF/config", the templates in "WEB-INF/config/template" and "WEB-INF/template/default",
 * and the documents in the folder of the global setting "documentPath" (relative to the web
 * application folder unless absolute; "WEB-INF/data" by default). The document folder mirrors the
 * site prefix: the document at URL path "{sitePrefix}/acme/docs/a.psml" is the file
 * "{documentPath}/acme/docs/a.psml".
 */
public final class Settings {

  private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

  /** The version of this application. */
  private static final String VERSION = "6.30";

  /** The document folder when the global setting "documentPath" is not set. */
  private static final String DEFAULT_DOCUMENT_PATH = "WEB-INF/data";

  /** The web application folder, ending with a separator. */
  private static volatile @Nullable String contextPath;

  /** The servlet context path, for example "/ps". */
  private static volatile @Nullable String servletContextPath;

  /** The settings loaded, by file. */
  private static final Map<SettingsFile, Properties> SETTINGS = Collections.synchronizedMap(new EnumMap<>(SettingsFile.class));

  /** The files that were found when last loaded. */
  private static final Set<SettingsFile> DEFINED = Collections.synchronizedSet(new HashSet<>());

  private Settings() {
  }

  /**
   * Finds the web application folder and loads all settings files; called again, reloads them.
   *
   * @param context the servlet context
   * @param startup <code>true</code> at start-up, to log where the settings come from
   * @throws IllegalStateException if the web application is not in a folder (an unpacked WAR)
   */
  public static void init(ServletContext context, boolean startup) {
    String root = context.getRealPath("/");
    // getRealPath returns null when the application is not unpacked into a folder.
    if (root == null) throw new IllegalStateException("The web application must be deployed as a folder");
    // Ends with the separator, so getContextPath callers may append a relative path directly.
    if (!root.endsWith(File.separator)) root += File.separator;
    // Set before the files are loaded and logged, since getDocumentPath below calls
    // getContextPath.
    contextPath = root;
    servletContextPath = context.getContextPath();
    // Each file is reloaded in full: values set in memory but not saved are lost.
    for (SettingsFile file : SettingsFile.values()) {
      load(file, root);
    }
    if (startup) {
      LOGGER.info("Web application folder: {}", root);
      LOGGER.info("Settings folder: {}", new File(root, "WEB-INF/config").getAbsolutePath());
      LOGGER.info("Document folder: {}", getDocumentPath());
    }
  }

  /**
   * Loads (or reloads) a settings file, replacing the values in memory.
   *
   * @param file        the settings file
   * @param contextPath the web application folder
   */
  public static void load(SettingsFile file, String contextPath) {
    File f = new File(contextPath, file.path());
    Properties p = new Properties();
    if (f.isFile()) {
      try (InputStream in = java.nio.file.Files.newInputStream(f.toPath())) {
        p.load(in);
        DEFINED.add(file);
      } catch (IOException | IllegalArgumentException ex) {
        LOGGER.error("Unable to read settings {}: {}", f.getAbsolutePath(), ex.getMessage());
        // A file that cannot be read counts as not defined, but what was read before the error is
        // still stored below.
        DEFINED.remove(file);
      }
    } else {
      DEFINED.remove(file);
    }
    // A new Properties replaces the old one, so keys removed from the file disappear on reload,
    // and a missing file gives empty settings.
    SETTINGS.put(file, p);
  }

  /**
   * @return the web application folder, ending with the file separator
   * @throws IllegalStateException if the settings are not initialised
   */
  public static String getContextPath() {
    String path = contextPath;
    // The volatile field is read once so the check and the return see the same value.
    if (path == null) throw new IllegalStateException("Settings are not initialised");
    return path;
  }

  /**
   * @return the folder of the documents (global setting "documentPath")
   */
  public static String getDocumentPath() {
    String path = GlobalSettings.getString("documentPath", DEFAULT_DOCUMENT_PATH);
    File folder = new File(path);
    // A relative "documentPath" is taken from the web application folder, so this throws before
    // init.
    if (!folder.isAbsolute()) folder = new File(getContextPath(), path);
    return folder.getAbsolutePath();
  }

  /**
   * @return the scheme of document URLs (global setting "documentScheme", else the website's)
   */
  public static String getDocumentScheme() {
    return GlobalSettings.getString("documentScheme", GlobalSettings.getWebsiteScheme());
  }

  /**
   * @return the port of document URLs (global setting "documentPort", else the website's)
   */
  public static int getDocumentPort() {
    // The website port defaults from the website scheme, not from "documentScheme", so setting
    // only the document scheme keeps the website's port.
    return GlobalSettings.getInt("documentPort", GlobalSettings.getWebsitePort());
  }

  /**
   * @return the version of this application, for example "6.30"
   */
  public static String getObvaVikVersion() {
    return VERSION;
  }

  /**
   * @param file the settings file
   * @param key  the name of the setting
   * @return its value, or <code>null</code> if not set; global settings fall back to the default
   *         global settings
   */
  public static @Nullable String get(SettingsFile file, String key) {
    String value = properties(file).getProperty(key);
    // Only global settings have a fallback; a key set to "" in global.properties does not fall
    // back.
    if (value == null && file == SettingsFile.GLOBAL) {
      value = properties(SettingsFile.GLOBAL_DEFAULT).getProperty(key);
    }
    return value;
  }

  /**
   * @param file         the settings file
   * @param key          the name of the setting
   * @param defaultValue the value if not set
   * @return the value of the setting, or the default value
   */
  public static String getString(SettingsFile file, String key, String defaultValue) {
    String value = get(file, key);
    return value != null ? value : defaultValue;
  }

  /**
   * Sets a value in memory; {@link #save(SettingsFile)} writes it.
   *
   * @param file  the settings file
   * @param key   the name of the setting
   * @param value its value; <code>null</code> removes the setting
   */
  public static void set(SettingsFile file, String key, @Nullable String value) {
    if (value == null) {
      remove(file, key);
    } else {
      properties(file).setProperty(key, value);
    }
  }

  /**
   * Removes a setting in memory; {@link #save(SettingsFile)} writes the change.
   *
   * @param file the settings file
   * @param key  the name of the setting
   */
  public static void remove(SettingsFile file, String key) {
    properties(file).remove(key);
  }

  /**
   * Writes the settings in memory to their file, after copying the current file to
   * "{file}.bak".
   *
   * @param file the settings file
   * @throws UncheckedIOException if the file cannot be written
   */
  public static void save(SettingsFile file) {
    File f = new File(getContextPath(), file.path());
    try {
      java.nio.file.Files.createDirectories(f.getParentFile().toPath());
      if (f.isFile()) {
        // The backup is replaced on each save, so only the previous version is kept; for DATABASE
        // it may hold a plain password.
        java.nio.file.Files.copy(f.toPath(), backupOf(f).toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      // newOutputStream truncates the file first; if writing fails, the ".bak" copy holds the
      // previous contents.
      try (OutputStream out = java.nio.file.Files.newOutputStream(f.toPath())) {
        // store escapes characters outside ISO-8859-1 and writes the comment and a date line at
        // the top.
        properties(file).store(out, "ObvaVik settings");
      }
      DEFINED.add(file);
      LOGGER.info("Saved settings {}", f.getAbsolutePath());
    } catch (IOException ex) {
      throw new UncheckedIOException("Unable to save settings " + f.getAbsolutePath(), ex);
    }
  }

  /**
   * @param file the settings file
   * @return whether the file existed when last loaded or has been saved
   */
  public static boolean isDefined(SettingsFile file) {
    return DEFINED.contains(file);
  }

  /**
   * @param file the settings file
   * @return the names of its settings (without the defaults of global settings)
   */
  public static Set<String> keySet(SettingsFile file) {
    return Collections.unmodifiableSet(properties(file).stringPropertyNames());
  }

  /**
   * Adds to the global settings each default global setting that they do not have, and saves them
   * if any was added. Settings already set are kept.
   */
  public static void mergeTemplateWithGlobalSettings() {
    Properties defaults = properties(SettingsFile.GLOBAL_DEFAULT);
    Properties global = properties(SettingsFile.GLOBAL);
    int added = 0;
    for (String key : defaults.stringPropertyNames()) {
      // Only missing keys are added; a key already in the global settings keeps its value, even if
      // empty.
      if (global.getProperty(key) == null) {
        global.setProperty(key, defaults.getProperty(key));
        added++;
      }
    }
    // Saves even when nothing was added if global.properties did not exist, so the first run
    // creates it.
    if (added > 0 || !isDefined(SettingsFile.GLOBAL)) {
      LOGGER.info("Merged {} default settings into the global settings", added);
      save(SettingsFile.GLOBAL);
    }
  }

  /**
   * Deletes the backup of the database settings, which may hold a password.
   */
  public static void removeBackupDatabaseSettings() {
    // Same ".bak" naming as save, so this deletes the copy save made of database.properties.
    File backup = backupOf(new File(getContextPath(), SettingsFile.DATABASE.path()));
    try {
      java.nio.file.Files.deleteIfExists(backup.toPath());
    } catch (IOException ex) {
      LOGGER.warn("Unable to delete {}: {}", backup.getAbsolutePath(), ex.getMessage());
    }
  }

  /**
   * @return the servlet context path, for example "/ps", or <code>null</code> before
   *         initialisation
   */
  static @Nullable String getServletContextPath() {
    return servletContextPath;
  }

  private static Properties properties(SettingsFile file) {
    // Before a file is loaded, this gives empty settings rather than failing; values set then are
    // replaced by the next load.
    return SETTINGS.computeIfAbsent(file, f -> new Properties());
  }

  private static File backupOf(File file) {
    return new File(file.getParentFile(), file.getName() + ".bak");
  }

}
