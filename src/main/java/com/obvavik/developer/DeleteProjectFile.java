/*
 * Deletes a file or folder from a custom project template and reports the outcome as an XML file
 * element. Permission follows the same template match as creation: the location must belong to a
 * non-default template named like the group's template, and then project configuration rights on
 * the group are required. Process resolves the location against the web application folder and
 * keeps the delete inside the allowed zone. It logs a security event on success and sets a
 * not-found or server-error status otherwise. Deleting the project properties file clears the
 * group properties cache for the template.
 */
package com.obvavik.developer;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.io.TemplateZone;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Deletes a custom file or folder.
 *
 */
@Requires(database=true, group=true, parameters="location")
public final class DeleteProjectFile implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    if (group == null)
      return new ForbiddenCheck();
    String templateName = GroupRule.getTemplate(group);
    Template template = TemplateFactory.forLocation(req.getParameter(StandardParameters.location));
    if (template != null && !template.isDefault() && template.name().equals(templateName))
      return new ConfigureProjectCheck(group);
    return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, QueryFailedException {
    Group group = req.getGroup();
    assert group != null;
    XMLWriter xml = res.getXMLWriter();
    String templateName = GroupRule.getTemplate(group);
    if (templateName != null) {
      String location = req.getParameter(StandardParameters.location);
      assert location != null;
      Template template = TemplateFactory.forLocation(location);
      TemplateFiles resources = new TemplateFiles(template);
      File f = new File(resources.getWebApp(), location);

      // Check the file is in a zone it is allowed
      TemplateZone zone = TemplateFiles.getZone(template, location);
      // Both a known zone and placement under that zone's folder are needed; anything else is
      // marked forbidden and left untouched.
      boolean isAllowed = zone != null && Files.isDescendantOf(resources.get(zone), f);

      boolean deleted = false;

      xml.openElement("file");
      xml.attribute("name", f.getName());
      xml.attribute("path", location);

      // Only allow in custom templates not in default
      if (!template.isDefault() && isAllowed) {
        if (f.exists()) {
          if (f.isDirectory()) {
            xml.attribute("type", "folder");
            // deleteQuietly removes a folder with all its contents and returns false instead of
            // throwing when it fails.
            deleted = FileUtils.deleteQuietly(f);
          } else {
            xml.attribute("type", "file");
            String type = Medias.getMediaType(f);
            if (type != null) {
              xml.attribute("mediatype", type);
            }
            deleted = FileUtils.deleteQuietly(f);
          }

          if (deleted) {
            xml.attribute("status", "deleted");
            // A successful delete counts as a configuration change, so it goes to the security log
            // with the location and template name.
            SecurityLog.warn(SecurityLog.EventType.CONFIGURATION_CHANGE, "Template file {} was deleted in {}", location, template.name());
          } else {
            req.getLogger(this).warn("Unable to delete {}", location);
            // A failed delete is logged and returned as a server error, and the element carries no
            // status attribute.
            res.setError(GeneratorStatus.SERVER_ERROR, "Unable to delete this file");
          }
        } else {
          xml.attribute("status", "not-found");
          // A missing file is not an error in the XML; it is marked not-found and the response
          // status is set to match.
          res.setStatus(GeneratorStatus.NOT_FOUND);
        }
      } else {
        xml.attribute("status", "forbidden");
      }
      xml.closeElement();

      // reload properties
      if (location.endsWith("/config/project.properties")) {
        // Runs after the element is closed, whatever the outcome, including forbidden or
        // not-found, so the template's cached group properties are dropped whenever this path is
        // requested.
        GroupProperties.clearCache(req.getDatabase(), templateName);
      }

    } else {
      xml.emptyElement("no-style-owner");
    }
    xml.flush();
  }

}
