package com.obvavik.common.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import org.jspecify.annotations.Nullable;

/**
 * The files of a template in the web application folder.
 *
 * <p>Each template has two zones (see {@link Zone}): its configuration files and its public web
 * files. Files are looked up in the template, then in the global template (global setting
 * "globalTemplate"), then in the default template.
 */
public final class TemplateFiles {

  /**
   * The zones of a template.
   *
   * <ul>
   *   <li>{@link #TEMPLATE}: configuration, "/WEB-INF/config/template/{name}", and
   *   "/WEB-INF/template/default" for the default template;</li>
   *   <li>{@link #WEB}: public web files, "/woconfig/{name}", and "/weborganic" for the default
   *   template.</li>
   * </ul>
   */
  public enum Zone implements TemplateZone {

    /** Configuration files. */
    TEMPLATE("/WEB-INF/config/template", "/WEB-INF/template/default"),

    /** Public web files (styles, scripts, images). */
    WEB("/woconfig", "/weborganic");

    private final String root;

    private final String defaultFolder;

    Zone(String root, String defaultFolder) {
      this.root = root;
      this.defaultFolder = defaultFolder;
    }

    /**
     * @return the location of the folder holding this zone for each template other than the
     *         default, for example "/WEB-INF/config/template"
     */
    public String folder() {
      return this.root;
    }

    @Override
    public String folder(Template template) {
      // The default template has its own folder, not root + "/default".
      return template.isDefault() ? this.defaultFolder : this.root + '/' + template.name();
    }
  }

  private final Template template;

  private final File webapp;

  /**
   * Files of the template in this web application.
   *
   * @param template the template
   */
  public TemplateFiles(Template template) {
    // The context path from Settings serves as the web application folder.
    this(template, new File(Settings.getContextPath()));
  }

  /**
   * Files of the named template in this web application.
   *
   * @param name the name of the template; <code>null</code> for the default template
   */
  public TemplateFiles(@Nullable String name) {
    this(new Template(name));
  }

  /**
   * @param template the template
   * @param webapp   the web application folder
   */
  public TemplateFiles(Template template, File webapp) {
    this.template = template;
    this.webapp = webapp;
  }

  /**
   * @return the template
   */
  Template template() {
    return this.template;
  }

  /**
   * @return the web application folder
   */
  public File getWebApp() {
    return this.webapp;
  }

  /**
   * @return the folder of the template's configuration files
   */
  public File getTemplateDirectory() {
    return getTemplateDirectory(this.template, this.webapp);
  }

  /**
   * @return the folder of the template's public web files
   */
  public File getWebDirectory() {
    return getWebDirectory(this.template, this.webapp);
  }

  /**
   * @param zone a zone
   * @return the folder of the zone for this template
   */
  public File get(TemplateZone zone) {
    return new File(this.webapp, zone.folder(this.template));
  }

  /**
   * @param zone a zone
   * @param path a path in the zone, for example "/psml/default/document-config.xml"
   * @return the file in that zone of this template, whether or not it exists
   */
  public File get(TemplateZone zone, String path) {
    // The path is appended as is, so it must start with '/': "/psml/a.xml" in WEB for "acme" gives
    // "/woconfig/acme/psml/a.xml".
    return new File(this.webapp, zone.folder(this.template) + path);
  }

  /**
   * Finds a file in the configuration zone of this template, else of the global template, else of
   * the default template.
   *
   * @param path the path of the file in the zone, for example "/psml/default/default.sch"
   * @return the first file that exists, or <code>null</code>
   */
  public @Nullable File findFile(String path) {
    return findFile(this.template, this.webapp, path);
  }

  /**
   * Tells whether a location of this template has a counterpart in the default template, that is
   * a file at the same path in the same zone.
   *
   * @param location the location of a file of this template
   * @return <code>true</code> if the file overrides a file of the default template
   */
  public boolean overridesDefault(String location) {
    // The default template overrides nothing.
    if (this.template.isDefault()) return false;
    Zone zone = getZone(this.template, location);
    if (zone == null) return false;
    // Example: "/woconfig/acme/a.css" for "acme" leaves "/a.css", which is checked as
    // "/weborganic/a.css".
    String path = location.replace('\\', '/').substring(zone.folder(this.template).length());
    return new File(this.webapp, zone.folder(Template.DEFAULT) + path).isFile();
  }

  /**
   * @param template the template
   * @param webapp   the web application folder
   * @return the folder of the template's configuration files
   */
  public static File getTemplateDirectory(Template template, File webapp) {
    return new File(webapp, Zone.TEMPLATE.folder(template));
  }

  /**
   * @param template the template
   * @param webapp   the web application folder
   * @return the folder of the template's public web files
   */
  public static File getWebDirectory(Template template, File webapp) {
    return new File(webapp, Zone.WEB.folder(template));
  }

  /**
   * @param template the template
   * @param location a location from the web application folder
   * @return the zone of the template that the location is in (or is the folder of), or
   *         <code>null</code> if none
   */
  public static @Nullable Zone getZone(Template template, String location) {
    String l = location.replace('\\', '/');
    for (Zone zone : Zone.values()) {
      String folder = zone.folder(template);
      // The trailing '/' keeps "/woconfig/acme2/x" out of the zone of "acme".
      if (l.equals(folder) || l.startsWith(folder + '/')) return zone;
    }
    return null;
  }

  /**
   * Finds a file in the configuration zone of a template, else of the global template, else of
   * the default template.
   *
   * @param template the template
   * @param webapp   the web application folder
   * @param path     the path of the file in the zone, with or without leading '/'
   * @return the first file that exists, or <code>null</code>
   */
  public static @Nullable File findFile(Template template, File webapp, String path) {
    String p = path.replace('\\', '/');
    // A leading '/' is added because the path is appended straight to the zone folder.
    if (!p.startsWith("/")) p = '/' + p;
    for (Template t : lookupOrder(template)) {
      File f = new File(webapp, Zone.TEMPLATE.folder(t) + p);
      // exists, so a folder at the path also counts as found.
      if (f.exists()) return f;
    }
    return null;
  }

  private static List<Template> lookupOrder(Template template) {
    List<Template> order = new ArrayList<>(3);
    order.add(template);
    // The global template is read on every lookup, so a changed setting applies to the next call.
    String global = GlobalSettings.getGlobalTemplate();
    if (global != null) {
      Template g = new Template(global);
      // Duplicates are skipped, so the list holds one to three templates and each folder is tried
      // once.
      if (!order.contains(g)) order.add(g);
    }
    if (!order.contains(Template.DEFAULT)) order.add(Template.DEFAULT);
    return order;
  }

}
