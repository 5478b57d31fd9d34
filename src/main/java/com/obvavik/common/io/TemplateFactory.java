package com.obvavik.common.io;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Finds the template that a location belongs to.
 *
 * <p>A location belongs to a template when it is inside one of the template's zones (see
 * {@link TemplateFiles.Zone}): "/WEB-INF/config/template/acme/psml/x.xml" and "/woconfig/acme/a.css"
 * to "acme", "/WEB-INF/template/default/psml/x.xml" and "/weborganic/a.css" to the default template.
 * So do the developer zones of a template, its dropbox and export folder:
 * "/WEB-INF/state/template/acme/export/x.zip" belongs to "acme".
 * The template's name must be followed by '/', so "/WEB-INF/config/template/acme" alone belongs to
 * none: callers add '/' to locations of folders.
 */
public final class TemplateFactory {

  /** A location in a template's developer zones (the dropbox and the export folder). */
  private static final Pattern DEVELOPER_ZONE = Pattern.compile("/WEB-INF/state/template/([^/]+)/(dropbox|export)/.*");

  private TemplateFactory() {
  }

  /**
   * @param location a location from the web application folder (may be <code>null</code>)
   * @return the template it belongs to, or <code>null</code> if none or if the location contains
   *         ".."
   */
  public static @Nullable Template forLocation(@Nullable String location) {
    if (location == null) return null;
    String l = location.replace('\\', '/');
    if (!l.startsWith("/")) l = '/' + l;
    // Any ".." is refused outright rather than resolved.
    if (l.contains("..")) return null;
    for (TemplateFiles.Zone zone : TemplateFiles.Zone.values()) {
      // The default template's folders lie outside the zone roots, so they are tested separately.
      if (l.startsWith(zone.folder(Template.DEFAULT) + '/')) return Template.DEFAULT;
      String root = zone.folder() + '/';
      if (l.startsWith(root)) {
        // slash > root.length() rejects an empty name as in "/woconfig//a.css"; a bare folder with
        // no slash after the name gives -1.
        int slash = l.indexOf('/', root.length());
        if (slash > root.length()) return new Template(l.substring(root.length(), slash));
      }
    }
    Matcher developer = DEVELOPER_ZONE.matcher(l);
    // group(1) is the name segment: "/WEB-INF/state/template/acme/export/x.zip" gives "acme".
    if (developer.matches()) return new Template(developer.group(1));
    return null;
  }

}
