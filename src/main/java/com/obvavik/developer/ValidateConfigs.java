/*
 * Checks the config files under a group's template folder with PSMLConfigValidator and reports
 * each one as valid or invalid, with its messages, in XML. getPermissionCheck admits only project
 * configurers of a group whose template is not the default. process then walks the TEMPLATE zone
 * recursively through validateFolder, sharing one validator across files, so its result is read
 * right after each file is checked. A group without a template gets a no-style-owner element
 * instead.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.db.model.Group;
import com.obvavik.psml.PSMLConfigValidator;

import java.io.File;
import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Returns all .psml config files and whether all are valid PSML files.
 *
 */
@Requires(database = true, group = true)
public final class ValidateConfigs implements Generator, SingleCheck {

  public ValidateConfigs() {
    // Default constructor
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    // A missing group or the default template forbids the request, so only custom templates are
    // validated.
    if (group == null) return new ForbiddenCheck();
    String template = GroupRule.getTemplate(group);
    if (Template.isDefault(template))
      return new ForbiddenCheck();
    return new ConfigureProjectCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    // getPermissionCheck forbids requests without a group, so a group is expected here.
    assert group != null;
    XMLWriter xml = res.getXMLWriter();
    // Find the template
    String template = GroupRule.getTemplate(group);
    if (template != null) {
      TemplateFiles templateFiles = new TemplateFiles(template);
      // Get template files
      xml.openElement("validation");
      validateAll(templateFiles, xml);
      xml.closeElement();
    } else {
      xml.emptyElement("no-style-owner");
    }

    xml.flush();
  }

  private void validateFolder(File folder, TemplateFiles templateFiles, PSMLConfigValidator validator, XMLWriter xml) throws IOException {
    // A missing folder produces no file elements, which leaves the validation element empty.
    if (!folder.exists()) return;
    File[] files = folder.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          validateFolder(file, templateFiles, validator, xml);
        } else if (validator.validateConfigFile(file)) {
          // Only files for which validateConfigFile returns true appear in the output; all others
          // are skipped silently.
          outputValidatedFile(file, templateFiles.getWebApp(), validator, xml);
        }
      }
    }
  }

  /**
   * Validate all config files in the template folder.
   *
   * @param templateFiles The template
   * @param xml The XML output
   * @throws IOException on IO error
   */
  private void validateAll(TemplateFiles templateFiles, XMLWriter xml) throws IOException {
    PSMLConfigValidator validator = new PSMLConfigValidator();
    File validated = templateFiles.get(TemplateFiles.Zone.TEMPLATE);
    validateFolder(validated, templateFiles, validator, xml);
  }

  private static void outputValidatedFile(File file, File root, PSMLConfigValidator validator, XMLWriter xml) throws IOException {
    xml.openElement("file");
    xml.attribute("name", file.getName());
    // The path is relative to the webapp folder and starts with '/'.
    xml.attribute("path", '/' + Files.path(root, file));
    // wasValid and getErrors describe the most recently validated file, which is why this runs
    // directly after validateConfigFile.
    xml.attribute("status", validator.wasValid() ? "valid" : "invalid");
    for (String error : validator.getErrors()) {
      xml.element("message", error);
    }
    xml.closeElement();
  }

}
