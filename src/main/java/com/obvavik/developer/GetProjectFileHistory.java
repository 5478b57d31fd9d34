/*
 * Lists the saved versions of one file in a template. The permission rule allows default
 * templates, the group's own template and the global template, and forbids a missing group or a
 * location outside any template. process builds a TemplateHistory from the location's template and
 * the web application root, asks it for the history of that location, and writes each returned
 * file inside a "history" object. A group with no template gets an empty "no-style-owner" object.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplateHistory;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Gets the history of a file in the current website.
 */
@Requires(database=true, group=true, parameters="location")
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetProjectFileHistory implements Generator, SingleCheck {

  // Forbids a null group or an unknown template. It grants a configure-project check only for a
  // default template, the owner's template or the global template.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    if (group == null) return new ForbiddenCheck();

    String template = GroupRule.getTemplate(group);
    String globalTemplate = GlobalSettings.getGlobalTemplate();

    Template kit = TemplateFactory.forLocation(req.getParameter(StandardParameters.location));
    if (kit == null) return new ForbiddenCheck();

    // Only allow access to default templates or if they have access to the template
    if (kit.isDefault() || kit.name().equals(template) || kit.name().equals(globalTemplate))
      return new ConfigureProjectCheck(group);
    return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    assert group != null;
    UniversalPrinter out = res.getUniversalWriter();
    String owner = GroupRule.getTemplate(group);
    if (owner != null) {
      String location = req.getParameter(StandardParameters.location);
      assert location != null;
      // getPermissionCheck forbids locations whose template is null, so this template is expected
      // to be non-null here.
      Template template = TemplateFactory.forLocation(location);

      File webapp = new File(Settings.getContextPath());
      // The history is looked up relative to the web application root. The files it returns are
      // the stored versions, and may not include the current file.
      TemplateHistory history = new TemplateHistory(template, webapp);
      List<File> files = history.getHistory(location);
      out.startObject("history");
      // The JSON_ONLY option adds the named collection wrapper only for JSON output. In XML the
      // file entries sit directly in the "history" object.
      out.startCollection("history", OutputPrinter.CollectionOption.JSON_ONLY);
      for (File f : files) {
        // Each version is written without an extra-fields callback, so history entries carry no
        // "editable" field.
        out.writeFile(f, 0, false);
      }
      out.endCollection();
      out.endObject();

    } else {
      out.startObject("no-style-owner");
      out.endObject();
    }
    out.flush();
  }

}
