/*
 * Packs the template files of the group's custom template into a zip in that template's export
 * folder, then answers with an export object naming the file, in JSON or XML. Groups whose
 * template is the default one are refused; otherwise developer rights are required. The zip name
 * is built from the template name and today's date, and the packer is given the authenticated
 * member's username.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplatePacker;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Exports the template files of the project as a zip file.
 *
 */
@Requires(database=true, group=true)
@Output(types={OutputType.JSON, OutputType.XML})
public final class ExportProjectFiles implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    if (group == null)
      return new ForbiddenCheck();

    // Custom Style Owners only
    String templateName = GroupRule.getTemplate(group);
    Template template = new Template(templateName);
    // Only custom templates may be exported; the default one is always forbidden.
    if (template.isDefault()) {
      return new ForbiddenCheck();
    }
    return new DevelopCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    assert group != null; // caught in Requires

    // create pack
    String template = GroupRule.getTemplate(group);
    Template kit = new Template(template);
    File webapp = new File(Settings.getContextPath());
    File export = new File(webapp, DeveloperZone.EXPORT.folder(kit));
    if (!export.exists()) {
      // forceMkdir creates any missing parent folders and throws IOException if the folder cannot
      // be made.
      FileUtils.forceMkdir(export);
    }

    // For template acme this gives ps-acme- followed by today's ISO date and .zip, so two exports
    // on the same day produce the same name.
    File pack = new File(export, "ps-"+kit.name()+"-"+ISO8601.today()+".zip");

    TemplatePacker packer = new TemplatePacker(webapp);
    Member self = req.getAuthenticatedMember();
    assert self != null;
    packer.pack(kit, pack, self.getUsername());

    // The status is set before any body is written.
    res.setStatus(GeneratorStatus.CREATED);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("export");
    out.field("project", template);
    out.field("datetime", ISO8601.now());
    out.field("file", pack.getName());
    out.endObject();
    out.flush();
  }

}
