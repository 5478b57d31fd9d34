package com.obvavik.common.properties;

import com.obvavik.common.net.URLs;
import com.obvavik.common.util.Rules;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The global settings ({@link SettingsFile#GLOBAL}, falling back to
 * {@link SettingsFile#GLOBAL_DEFAULT}), with typed access and the settings of the website.
 *
 * <p>The website: "webSiteScheme" (http by default), "webSiteAddress" (the host name, localhost by
 * default) and "webSitePort" (the scheme's default port by default); "sitePrefix" is the path of
 * the site (the servlet context path, "/ps", by default) and "servletPrefix" that of the servlets
 * ("{sitePrefix}/servlet" by default). "globalTemplate" names the template that all projects
 * share, if any.
 */
public final class GlobalSettings {

  private static final Logger LOGGER = LoggerFactory.getLogger(GlobalSettings.class);

  private GlobalSettings() {
  }

  /**
   * @param key the name of the setting
   * @return its value, or <code>null</code> if not set
   */
  public static @Nullable String get(String key) {
    return Settings.get(SettingsFile.GLOBAL, key);
  }

  /**
   * @param key          the name of the setting
   * @param defaultValue the value if not set
   * @return the value, or the default value
   */
  public static String getString(String key, String defaultValue) {
    // Settings.get already falls back to the global default settings, so the default value applies
    // only when neither file has the key.
    String value = get(key);
    return value != null ? value : defaultValue;
  }

  /**
   * @param key          the name of the setting
   * @param defaultValue the value if not set or not a number
   * @return the value as a number
   */
  public static int getInt(String key, int defaultValue) {
    String value = get(key);
    // Blank counts as not set, and spaces are trimmed: " 8080 " gives 8080, while "8080x" logs a
    // warning and gives the default.
    if (value == null || value.isBlank()) return defaultValue;
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException ex) {
      LOGGER.warn("Global setting {} is not a number: {}", key, value);
      return defaultValue;
    }
  }

  /**
   * @param key          the name of the setting
   * @param defaultValue the value if not set or not a number
   * @return the value as a number
   */
  public static long getLong(String key, long defaultValue) {
    String value = get(key);
    if (value == null || value.isBlank()) return defaultValue;
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException ex) {
      LOGGER.warn("Global setting {} is not a number: {}", key, value);
      return defaultValue;
    }
  }

  /**
   * @param key          the name of the setting
   * @param defaultValue the value if not set or neither "true" nor "false"
   * @return the value as a boolean
   */
  public static boolean getBoolean(String key, boolean defaultValue) {
    String value = get(key);
    // Only "true" or "false" in any case; "yes", "1" or "" give the default.
    if (value == null) return defaultValue;
    String v = value.trim();
    if ("true".equalsIgnoreCase(v)) return true;
    if ("false".equalsIgnoreCase(v)) return false;
    return defaultValue;
  }

  /**
   * @return the name of the global template, or <code>null</code> if there is none
   */
  public static @Nullable String getGlobalTemplate() {
    String name = get("globalTemplate");
    // Blank becomes null so callers test only for null.
    return name == null || name.isBlank() ? null : name.trim();
  }

  /**
   * @param defaultValue the name to return if there is no global template
   * @return the name of the global template, or the default value
   */
  public static String getGlobalTemplate(String defaultValue) {
    String name = getGlobalTemplate();
    return name != null ? name : defaultValue;
  }

  /**
   * @return the path of the site, for example "/ps"
   */
  public static String getSitePrefix() {
    String prefix = get("sitePrefix");
    if (prefix == null || prefix.isBlank()) {
      String context = Settings.getServletContextPath();
      // Order: the setting, then the servlet context path, then "/ps"; the root context path ""
      // and a null before initialisation both give "/ps".
      prefix = context != null && !context.isEmpty() ? context : "/ps";
    }
    return prefix.trim();
  }

  /**
   * @return the path of the servlets, for example "/ps/servlet"
   */
  public static String getServletPrefix() {
    String prefix = get("servletPrefix");
    // Derived from the site prefix when not set: "/ps" gives "/ps/servlet".
    return prefix == null || prefix.isBlank() ? getSitePrefix() + "/servlet" : prefix.trim();
  }

  /**
   * @return the scheme of the website, "http" by default
   */
  public static String getWebsiteScheme() {
    String scheme = get("webSiteScheme");
    return scheme == null || scheme.isBlank() ? "http" : scheme.trim();
  }

  /**
   * @return the host name of the website, "localhost" by default
   */
  public static String getWebsiteAddress() {
    String address = get("webSiteAddress");
    return address == null || address.isBlank() ? "localhost" : address.trim();
  }

  /**
   * @return the port of the website, the default port of its scheme by default
   */
  public static int getWebsitePort() {
    // The default follows the scheme read now, so changing only "webSiteScheme" changes the
    // default port too.
    return getInt("webSitePort", Rules.getDefaultPort(getWebsiteScheme()));
  }

  /**
   * @return the URL of the website without path, the port left out when it is the scheme's
   *         default, for example "http://localhost:8080"
   */
  public static String getBaseUrl() {
    // An empty path, so the URL never ends with '/'.
    return URLs.asString(getWebsiteScheme(), getWebsiteAddress(), getWebsitePort(), "");
  }

}
