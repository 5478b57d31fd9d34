/*
 * Writes a single configuration bundle as XML, picked either by type and name or by a file
 * location. The permission check forbids requests with no group, or with a location that maps to
 * no template kit or to a non-default kit other than the group's; otherwise it requires project
 * configuration rights. Processing resolves the bundle through Bundles, loads its files from the
 * chosen kit under the context path, and writes the bundle or an empty no-bundle element.
 */
package com.obvavik.developer.config;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Write the config files of the bundle specified by type and name, or by location, as XML.
 *
 *
 */
@Requires(database=true, group=true)
public final class GetBundle implements Generator, SingleCheck {

  /**
   * The generator constructor.
   */
  public GetBundle() {
    // public constructor required
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    if (group == null) return new ForbiddenCheck();
    String location = req.getParameter(StandardParameters.location);
    if (location != null) {
      Template template = TemplateFactory.forLocation(req.getParameter(StandardParameters.location));
      if (template == null) return new ForbiddenCheck();
      String owner = GroupRule.getTemplate(group);
      if (!template.isDefault() && !template.name().equals(owner)) return new ForbiddenCheck();
    }
    return new ConfigureProjectCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    assert group != null;
    XMLWriter xml = res.getXMLWriter();
    boolean def = "true".equals(req.getParameter(StandardParameters.default_));
    // Only the exact value "true" selects the default kit; a group without a template gets no
    // output, not even a flush.
    String template = def? "default" : GroupRule.getTemplate(group);
    if (template != null) {
      Template kit = new Template(template);
      Bundle bundle = null;
      // Check parameters
      String type = req.getParameter(StandardParameters.type);
      String name = req.getParameter(StandardParameters.name);
      // Type and name win only when both are given; otherwise the location decides, and only
      // document bundles are found that way.
      if (type != null && name != null)
        bundle = Bundles.getInstance(type, name);
      else {
        String location = req.getParameter(StandardParameters.location);
        bundle = Bundles.forLocation(location);
      }
      if (bundle != null) {
        // Set the context
        File webapp = new File(Settings.getContextPath());
        // The bundle is loaded from the kit chosen above, not from the kit the location names.
        bundle.load(kit, webapp);
        // Write the bundle
        bundle.toXML(xml);
      } else {
        xml.emptyElement("no-bundle");
      }
      xml.flush();
    }
  }

}
