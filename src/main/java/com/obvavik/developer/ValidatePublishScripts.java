/*
 * Finds Ant build.xml scripts in a group's template folder and reports each one as valid or
 * invalid, with its error messages. process resolves the template from the request's group,
 * collects scripts with the recursive findScripts, and runs one AntScriptValidator over them in
 * turn, reading its result after each script. Any user passing DevelopCheck may run it; without a
 * group or template it answers with no-style-owner.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;
import com.obvavik.validation.AntScriptValidator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Validates all the scripts we can find on a project.
 */
public final class ValidatePublishScripts implements Generator, SingleCheck {

  /** The WebApp */
  private volatile @Nullable File webapp = null;

  public ValidatePublishScripts() {
    // Default constructor
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new DevelopCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    // Initial setup
    if (this.webapp == null) {
      // The webapp folder is resolved lazily on the first call, and volatile makes the written
      // value visible to other threads.
      this.webapp = new File(Settings.getContextPath());
    }
    XMLWriter xml = res.getXMLWriter();

    // Get list of files to check
    String template = group != null ? GroupRule.getTemplate(group) : null;
    if (template == null) {
      // Reported when there is no template to validate.
      xml.emptyElement("no-style-owner");
      return;
    }
    String projectRoot = "/WEB-INF/config/template/" + template;
    Template t = new Template(template);
    File root = new File(this.webapp, TemplateFiles.Zone.TEMPLATE.folder(t));
    List<File> scripts = findScripts(root);
    // Now validate all available files
    AntScriptValidator validator = new AntScriptValidator();
    xml.openElement("validation");
    xml.attribute("project", template);
    xml.attribute("base", "/WEB-INF/config/template/" + template);
    for (File config : scripts) {
      // Remove base path
      String fullpath = config.getAbsolutePath().replace(File.separatorChar, '/');
      // Example: fullpath "/srv/app/WEB-INF/config/template/acme/publish/build.xml" with template
      // "acme" gives location "/publish/build.xml"; when projectRoot is not found, or is found at
      // index 0, the full path is kept.
      int index = fullpath.indexOf(projectRoot);
      // Add to validation
      xml.openElement("file");
      xml.attribute("name", config.getName());
      xml.attribute("location", index > 0 ? fullpath.substring(index + projectRoot.length()) : fullpath);
      // The validator is reused, so its status and messages must be read before the next script is
      // validated.
      validator.validateScript(config);
      xml.attribute("status", validator.wasValid() ? "valid" : "invalid");
      for (String error : validator.getErrors()) {
        xml.element("message", error);
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

  private List<File> findScripts(File root) {
    // Because && binds tighter than ||, every directory is descended into, while a file is kept
    // only if it is named build.xml in any letter case and its parent folder's name is in
    // PARENT_FOLDERS.
    File[] all = root.listFiles(f -> f.isDirectory() || "build.xml".equalsIgnoreCase(f.getName()) && AntScriptValidator.PARENT_FOLDERS.contains(f.getParentFile().getName()));
    List<File> scripts = new ArrayList<>();
    // listFiles returns null for a missing or unreadable folder, which yields an empty list.
    if (all != null) {
      for (File f : all) {
        if (f.isDirectory()) {
          scripts.addAll(findScripts(f));
        } else {
          scripts.add(f);
        }
      }
    }
    return scripts;
  }

}
