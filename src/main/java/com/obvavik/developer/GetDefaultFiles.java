/*
 * Lists the default template's files for developers as a tree of nested XML file elements. Process
 * walks two zones, template and web, starting at each zone's default folder, or at the optional
 * location below it. A location whose canonical path falls outside a zone's folder is skipped for
 * that zone. The recursive writer emits one element per file or folder and enters only the
 * children that the zone's filter accepts.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

@Requires(database=true)
public final class GetDefaultFiles implements Generator, SingleCheck {

    /**
     * The only folders entered directly under the default template folder; names are matched
     * exactly.
     */
    private static final Set<String> ALLOWED_DEFAULT_DIRS = Set.of(
      "batch",
      "document",
      "folder",
      "group",
      "index",
      "newgroup",
      "notification",
      "publish",
      "publication",
      "psml",
      "url");

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Allow access to default template if developing
    return new DevelopCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    File webapp =  new File(Settings.getContextPath());
    XMLWriter xml = res.getXMLWriter();
    String location = req.getParameter(StandardParameters.location);
    toXML(xml, webapp, location);
    xml.flush();
  }

  private void toXML(XMLWriter xml, File webapp, @Nullable String location) throws IOException {
    // EnumSet yields the two zones in the enum's declaration order, so the template and web trees
    // come out in that order.
    for (TemplateFiles.Zone zone : EnumSet.of(TemplateFiles.Zone.TEMPLATE, TemplateFiles.Zone.WEB)) {
      File root = new File(webapp, zone.folder(Template.DEFAULT));
      if (location != null) {
        File base = root;
        root = new File(root, location);
        // Keeps a location such as ../.. from listing folders outside the zone; only that zone is
        // skipped, and the other is still listed.
        if (!isWithin(base, root)) {
          continue;
        }
      }
      toXML(root, xml, webapp, zone);
    }
  }

  /**
   * Compares canonical paths, so . and .. segments are resolved first; the added separator stops
   * /a/webx from counting as inside /a/web.
   */
  private static boolean isWithin(File base, File f) throws IOException {
    String b = base.getCanonicalPath();
    String p = f.getCanonicalPath();
    return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
  }

  private void toXML(File f, XMLWriter xml, File webapp, TemplateFiles.Zone zone) throws IOException {
    // The path relative to the web application, with a leading slash, is both written out and
    // passed to the filters that choose which children to enter.
    String location = '/'+Files.path(webapp, f);
    xml.openElement("file");
    xml.attribute("name", f.getName());
    xml.attribute("path", location);
    if (f.exists()) {
      if (f.isDirectory()) {
        xml.attribute("type", "folder");
        // Hidden or unreadable entries, and names starting with a dot, are left out before
        // filtering.
        for (File x : f.listFiles(DevUtils.READABLE_AND_VISIBLE)) {
          if (filter(location, x, zone)) {
            toXML(x, xml, webapp, zone);
          }
        }
      } else {
        String type = Medias.getMediaType(f);
        boolean isText = Medias.isText(type);
        xml.attribute("type", "file");
        if (type != null) xml.attribute("mediatype", type);
        xml.attribute("length", Long.toString(f.length()));
        xml.attribute("modified", ISO8601.DATETIME.format(f.lastModified()));
        // The text flag comes from the media type and is written even when no media type was
        // found.
        xml.attribute("text", Boolean.toString(isText));
      }
    } else
      xml.attribute("status", "not-found");
    xml.closeElement();
  }

  private boolean filter(String location, File f, TemplateFiles.Zone zone) {
    if (TemplateFiles.Zone.TEMPLATE == zone) {
      return filterTemplate(location, f);
    } else if (TemplateFiles.Zone.WEB == zone){
      return filterWeb(location, f);
    }
    // Any zone other than template or web lists no children.
    return false;
  }

  private boolean filterWeb(String location, File f) {
    final String name = f.getName();
    // Default web folder
    if ("/weborganic".equals(location)) {
      // Directly under /weborganic, only entries named email or document are listed.
      return "email".equals(name) || "document".equals(name);
    }

    // Once a folder is entered, its files are always listed, while subfolders are entered only
    // under /weborganic/document or /weborganic/email, e.g. /weborganic/document/x but not
    // /weborganic/other/x.
    if (f.isFile()) {
      return true;
    }

    // Dive deeper depending on folder
    return location.startsWith("/weborganic/document") || location.startsWith("/weborganic/email"); //NON-NLS
  }

  private boolean filterTemplate(String location, File f) {
    // All files get included
    if (f.isFile()) {
      return true;
    }

    // Anywhere below the default template folder, every subfolder is entered.
    if (location.startsWith("/WEB-INF/template/default/")) {
      return true;
    }

    // For directories we only dive into a few
    if ("/WEB-INF/template/default".equals(location)) {
      // At the default template root, only folders named in ALLOWED_DEFAULT_DIRS, such as psml or
      // publish, are entered.
      return ALLOWED_DEFAULT_DIRS.contains(f.getName());
    }

    return false;
  }
}
