package com.obvavik.base.logback;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter2;
import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

/**
 * Loads the logging configuration of the application.
 *
 * <p>The configuration file is looked up in {@code WEB-INF/config}, then on the class path. Before
 * loading, the property {@value #LOGS_PROPERTY} is set to the logs folder,
 * {@code WEB-INF/state/logs}, so that the configuration can put its files there.
 */
public final class XLogConfigurator {

  /** The logback property holding the logs folder. */
  public static final String LOGS_PROPERTY = "psLogs";

  private XLogConfigurator() {
  }

  /**
   * Replaces the current logging configuration with the one in this file.
   *
   * @param filename the name of the configuration file, for example "logback-obvavik.xml"
   *
   * @return true if the configuration was found and loaded.
   */
  public static boolean reload(String filename) {
    ILoggerFactory factory = LoggerFactory.getILoggerFactory();
    // This works only with logback as the slf4j binding; otherwise it returns false and changes
    // nothing.
    if (!(factory instanceof LoggerContext context)) return false;
    URL url = null;
    try {
      // The context path is joined without a separator, so it must end with one.
      File file = new File(Settings.getContextPath() + "WEB-INF/config/" + filename);
      if (file.isFile()) url = file.toURI().toURL();
    } catch (Exception ex) {
      // Settings not initialised or bad path: fall back on the class path
    }
    // The leading slash looks the file up from the class path root.
    if (url == null) url = XLogConfigurator.class.getResource("/" + filename);
    if (url == null) {
      LoggerFactory.getLogger(XLogConfigurator.class).warn("Logging configuration {} not found", filename);
      return false;
    }
    // The folder is read before reset, which clears the context properties, including the current
    // psLogs value.
    Path logs = getLogsDirectory();
    context.reset();
    // The property is set before configuring so ${psLogs} resolves in the file.
    context.putProperty(LOGS_PROPERTY, logs.toString());
    JoranConfigurator configurator = new JoranConfigurator();
    configurator.setContext(context);
    try {
      configurator.doConfigure(url);
    } catch (JoranException ex) {
      // After a failure the context stays reset, and status messages are printed instead.
      new StatusPrinter2().printInCaseOfErrorsOrWarnings(context);
      return false;
    }
    LoggerFactory.getLogger(XLogConfigurator.class).info("Logging configured from {}", url);
    return true;
  }

  /**
   * Returns the logs folder: the logback property {@value #LOGS_PROPERTY} when set, else
   * {@code WEB-INF/state/logs} in the web application, else {@code logs} in the working folder.
   *
   * @return the logs folder.
   */
  public static Path getLogsDirectory() {
    if (LoggerFactory.getILoggerFactory() instanceof LoggerContext context) {
      String logs = context.getProperty(LOGS_PROPERTY);
      // The property comes first so the folder stays the same across reloads.
      if (logs != null && !logs.isEmpty()) return Path.of(logs);
    }
    try {
      String root = Settings.getContextPath();
      if (root != null && !root.isEmpty()) return Path.of(root, "WEB-INF", "state", "logs");
    } catch (RuntimeException ex) {
      // Settings not initialised
    }
    // The path is made absolute so it keeps its meaning if the working folder changes.
    return Path.of("logs").toAbsolutePath();
  }

}
