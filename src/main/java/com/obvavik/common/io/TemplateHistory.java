package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The history of a template's files: a copy of a file each time it is saved.
 *
 * <p>Copies are kept under "/WEB-INF/state/history", in a folder named after the file's location,
 * as "{time in milliseconds}-{file name}". For example the copies of
 * "/WEB-INF/config/template/acme/psml/a.xml" are
 * "/WEB-INF/state/history/WEB-INF/config/template/acme/psml/a.xml/1741568709000-a.xml" and so on.
 */
public final class TemplateHistory {

  /** The location of the history folder. */
  private static final String HISTORY_FOLDER = "WEB-INF/state/history";

  private final Template template;

  private final File webapp;

  /**
   * @param files the files of the template
   */
  public TemplateHistory(TemplateFiles files) {
    this(files.template(), files.getWebApp());
  }

  /**
   * @param template the template (the default template if <code>null</code>)
   * @param webapp   the web application folder
   */
  public TemplateHistory(@Nullable Template template, File webapp) {
    // A null template means the default template.
    this.template = template != null ? template : Template.DEFAULT;
    this.webapp = webapp;
  }

  /**
   * Saves a copy of a file of the template.
   *
   * @param zone the zone of the file
   * @param path the path of the file in the zone, starting with '/'
   * @throws IOException if the file cannot be copied
   */
  public void backup(TemplateZone zone, String path) throws IOException {
    backup(zone.folder(this.template) + path);
  }

  /**
   * Saves a copy of a file; folders and missing files are ignored.
   *
   * @param location the location of the file, from the web application folder
   * @throws IOException if the file cannot be copied or the location leads outside the web
   *         application folder
   */
  public void backup(String location) throws IOException {
    // Resolved under the web application folder, so a location leading outside throws before
    // anything is copied.
    File file = Locations.toFile(this.webapp, location);
    if (!file.isFile()) return;
    File folder = historyFolder(location);
    // Two saves of the same file in the same millisecond give the same name, and the second
    // replaces the first.
    Files.copy(file, new File(folder, System.currentTimeMillis() + "-" + file.getName()));
  }

  /**
   * @param location the location of a file, from the web application folder
   * @return the saved copies of the file, the latest first (empty if none)
   * @throws IOException if the location leads outside the web application folder
   */
  public List<File> getHistory(String location) throws IOException {
    // listFiles gives null when the folder does not exist yet; only files are kept.
    File[] copies = historyFolder(location).listFiles(File::isFile);
    // A new list rather than a shared empty one, so callers may add to it.
    if (copies == null) return new ArrayList<>();
    List<File> history = new ArrayList<>(Arrays.asList(copies));
    history.sort(Comparator.comparingLong(TemplateHistory::timeOf).reversed());
    return history;
  }

  private File historyFolder(String location) throws IOException {
    String path = location.replace('\\', '/');
    while (path.startsWith("/")) path = path.substring(1);
    // Nested under the history folder and checked against it: "/WEB-INF/a.xml" gives
    // "WEB-INF/state/history/WEB-INF/a.xml", and "../x" throws.
    return Files.descendantFile(new File(this.webapp, HISTORY_FOLDER), path);
  }

  private static long timeOf(File copy) {
    String name = copy.getName();
    int dash = name.indexOf('-');
    try {
      // The time is the digits before the first '-': "1741568709000-a.xml" gives 1741568709000; a
      // leading dash or no number falls back to the modification time.
      return dash > 0 ? Long.parseLong(name.substring(0, dash)) : copy.lastModified();
    } catch (NumberFormatException ex) {
      return copy.lastModified();
    }
  }

}
