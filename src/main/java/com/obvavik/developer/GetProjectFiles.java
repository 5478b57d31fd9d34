/*
 * Writes an XML tree of the files in one or more zones of the group's template. Locations "schema"
 * and "member" need only a configure-project check for the group; every other request needs a
 * develop check. process caches the web application root and builds the zone list from the "zones"
 * parameter. For each zone, toXML optionally narrows the zone root to the "location" subfolder and
 * then recurses through folders, writing one "file" element per entry. A group with no template
 * gets a "no-style-owner" element.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.io.TemplateZone;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Lists the content of the template.
 */
@Requires(database=true, group=true)
public final class GetProjectFiles implements Generator, SingleCheck {

  /**
   * Web application root, set on first use and shared by later requests. It is volatile so other
   * threads see the assignment, and a race only builds the same path twice.
   */
  private volatile File webapp = null;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    String location = req.getParameter(StandardParameters.location);
    // The group is null-checked here because the relaxed rule needs a group to check against.
    // Without one, the stricter develop check applies.
    if (group != null &&
        ("schema".equals(location) || "member".equals(location)))
      return new ConfigureProjectCheck(group);
    return new DevelopCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    assert group != null;

    // Lazily caches the root. Each later call to toXML relies on this field being set before it
    // runs.
    if (this.webapp == null)
      this.webapp = new File(Settings.getContextPath());

    XMLWriter xml = res.getXMLWriter();
    String template = GroupRule.getTemplate(group);

    if (template != null) {
      // Zones come from the request. An absent "zones" parameter yields only the template zone.
      List<TemplateZone> zones = toZones(req);
      String location = req.getParameter(StandardParameters.location);
      toXML(xml, new Template(template), zones, location);
    } else {
      xml.emptyElement("no-style-owner");
    }
    xml.flush();
  }

  /**
   * A location narrows each zone to that sub-path. A null location lists each zone from its root.
   */
  private void toXML(XMLWriter xml, Template template, List<TemplateZone> zones, @Nullable String location) throws IOException {
    TemplateFiles resources = new TemplateFiles(template, this.webapp);
    for (TemplateZone zone : zones) {
      // Each zone contributes its own root folder under the web application. One tree is written
      // per zone, in the order given.
      File root = new File(this.webapp, zone.folder(template));
      if (location != null) {
        File zoneRoot = root;
        root = new File(root, location);
        // Skips the zone when the location climbs out of it after normalizing. For example,
        // "../../other" resolves above the zone root and is left out rather than listed.
        if (!root.toPath().toAbsolutePath().normalize().startsWith(zoneRoot.toPath().toAbsolutePath().normalize())) {
          continue;
        }
      }
      toXML(root, xml, resources);
    }
  }

  /**
   * Writes f and, for folders, every child that DevUtils.READABLE_AND_VISIBLE accepts, depth
   * first. The path attribute is f's path relative to the web application root with a leading "/".
   * A missing f gets status "not-found" and no type.
   */
  public void toXML(File f, XMLWriter xml, TemplateFiles resources) throws IOException {
    String location = "/" + Files.path(this.webapp, f);
    xml.openElement("file");
    xml.attribute("name", f.getName());
    xml.attribute("path", location);
    if (f.exists()) {
      if (f.isDirectory()) {
        xml.attribute("type", "folder");
        for (File x : f.listFiles(DevUtils.READABLE_AND_VISIBLE)) {
          toXML(x, xml, resources);
        }
      } else {
        String type = Medias.getMediaType(f);
        boolean isText = Medias.isText(type);
        // Tells whether this template file replaces one of the same path in the default template.
        // The path includes the leading "/".
        boolean overrides = resources.overridesDefault(location);
        xml.attribute("type", "file");
        if (type != null) {
          // could be not there if it does not match a media type
          xml.attribute("mediatype", type);
        }
        xml.attribute("length", Long.toString(f.length()));
        // Last-modified time in milliseconds, formatted as an ISO 8601 date and time.
        xml.attribute("modified", ISO8601.DATETIME.format(f.lastModified()));
        xml.attribute("text", Boolean.toString(isText));
        xml.attribute("overrides", Boolean.toString(overrides));
      }
    } else {
      xml.attribute("status", "not-found");
    }
    xml.closeElement();
  }

  /**
   * Splits the "zones" parameter on commas and matches names without regard to case. Unknown names
   * are ignored and repeats are kept. For example, "Template,dropbox,bogus,template" gives
   * TEMPLATE, DROPBOX, TEMPLATE. An empty result writes nothing.
   */
  private static List<TemplateZone> toZones(GeneratorRequest req) {
    List<TemplateZone> zones = new ArrayList<>();
    String[] p = Strings.split(req.getParameter(StandardParameters.zones, "template"), ',');
    for (String z : p) {
      if ("template".equalsIgnoreCase(z))
        zones.add(TemplateFiles.Zone.TEMPLATE);
      if ("dropbox".equalsIgnoreCase(z))
        zones.add(DeveloperZone.DROPBOX);
      if ("export".equalsIgnoreCase(z))
        zones.add(DeveloperZone.EXPORT);
    }
    return zones;
  }
}
