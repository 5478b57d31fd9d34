/*
 * Lists configuration bundles of one or more comma-separated types as XML inside a bundles
 * element. It builds an ordered list of template kits, then gathers each type's bundle names
 * across those kits without duplicates, keeping first-seen order. Each bundle is loaded from every
 * kit that lists its name, so its files accumulate in kit order before it is written.
 */
package com.obvavik.developer.config;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Template;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * List the configuration bundles of a group.
 *
 * <p>If specified, the 'type' parameter should contain a comma separated list of bundles.
 *
 *
 */
@Requires(database=true, group=true, parameters={"type"})
public final class ListBundles implements Generator, SingleCheck {

  /**
   * The generator constructor.
   */
  public ListBundles() {
    // public constructor required
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ConfigureProjectCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    assert group != null;
    XMLWriter xml = res.getXMLWriter();
    boolean def = "true".equals(req.getParameter(StandardParameters.default_));
    String template = def? "default" : GroupRule.getTemplate(group);
    // loadall defaults to false, leaving a single kit.
    boolean loadAll = req.getParameter(StandardParameters.loadall, false);
    if (template != null) {
      List<Template> kits = new ArrayList<>();
      kits.add(new Template(template));
      // With loadall the kits go from most to least specific: group, global (if different), then
      // default (unless it is one of those).
      if (loadAll) {
        String globalTemplate = GlobalSettings.getGlobalTemplate();
        if (globalTemplate != null && !globalTemplate.equals(template))
          kits.add(new Template(globalTemplate));
        // For group kit "acme" and global "default", the kits become acme then default, added once
        // by the global check and skipped here.
        if (!"default".equals(template) && !"default".equals(globalTemplate))
          kits.add(new Template("default"));
      }
      File webapp = new File(Settings.getContextPath());
      // An empty type value splits into one empty type, which Bundles.list maps to no names, so
      // that type contributes nothing.
      String types = req.getParameter(StandardParameters.type, "");
      xml.openElement("bundles");
      for (String type : types.split(",")) {
        List<String> names = new ArrayList<>();
        for (Template kit : kits) {
          for (String name : Bundles.list(kit, webapp, type)) {
            if (!names.contains(name)) names.add(name);
          }
        }
        for (String name : names) {
          // Names with path separators or dot references give null and are skipped.
          Bundle b = Bundles.getInstance(type, name);
          if (b != null) {
            for (Template kit : kits) {
              // The kit folder is rescanned per name so a bundle is loaded only from kits that
              // contain it.
              if (Bundles.list(kit, webapp, type).contains(name))
                b.load(kit, webapp);
            }
            b.toXML(xml);
          }
        }
      }
      xml.closeElement();
      xml.flush();
    }
  }

}
