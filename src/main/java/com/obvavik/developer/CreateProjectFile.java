/*
 * Creates an empty file or folder at the requested location inside a custom project template and
 * reports it as an XML file element. The permission check gives developer access only when the
 * location resolves to a non-default template whose name equals the group's template. Process then
 * resolves the same location against the web application folder, finds the zone that holds it, and
 * refuses anything outside that zone. New files, but not folders, are also backed up to the
 * template history. A group with no template gets a no-style-owner element instead.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.io.TemplateHistory;
import com.obvavik.common.io.TemplateZone;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Creates a file or an empty folder in the project.
 *
 */
@Requires(database=true, group=true, parameters="location")
public final class CreateProjectFile implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    if (group == null)
      return new ForbiddenCheck();
    String templateName = GroupRule.getTemplate(group);
    Template template = TemplateFactory.forLocation(req.getParameter(StandardParameters.location));
    // A location in the default template, or in a template named differently from the group's,
    // falls through to the forbidden check.
    if (template != null && !template.isDefault() && template.name().equals(templateName))
      return new DevelopCheck();
    return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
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

      // Is it a file or a folder
      String type = req.getParameter(StandardParameters.type);
      // An explicit type parameter wins; otherwise a location with no extension, such as
      // /x/scripts, is treated as a folder, and /x/main.css as a file.
      boolean isFolder = type != null? "folder".equals(type) : FilenameUtils.getExtension(location).isEmpty();

      // Check the file is in a zone it is allowed
      TemplateZone zone = TemplateFiles.getZone(template, location);
      // Requires a known zone and that the file lies under that zone's folder; a file outside the
      // folder is reported as forbidden.
      boolean isAllowed = zone != null && Files.isDescendantOf(resources.get(zone), f);

      boolean created = false;

      xml.openElement("file");
      xml.attribute("name", f.getName());
      xml.attribute("path", location);

      // Only allow in custom templates not in default
      if (!template.isDefault() && isAllowed) {
        // An existing path is never overwritten; the element is still written, with name and path
        // only, next to the bad-request error.
        if (f.exists()) {
          res.setError(GeneratorStatus.BAD_REQUEST, "File already exist");
        } else {
          if (isFolder) {
            xml.attribute("type", "folder");
            // mkdirs also creates missing parent folders and returns false when nothing was
            // created.
            created = f.mkdirs();
          } else {
            xml.attribute("type", "file");
            String media = Medias.getMediaType(f);
            if (media != null) {
              xml.attribute("mediatype", media);
            }

            // we only create empty files
            created = f.createNewFile();

            xml.attribute("length", "0");
            // Read after createNewFile, so it reflects the new file; if the file still does not
            // exist, lastModified gives 0.
            xml.attribute("modified", ISO8601.DATETIME.format(f.lastModified()));
            if (created) {
              xml.attribute("status", "created");
            }

            // Save the file in the history
            TemplateHistory history = new TemplateHistory(resources);
            // Runs even when createNewFile returned false; the history path is the file's path
            // relative to the zone folder, with a leading slash.
            history.backup(zone, "/" + Files.path(resources.get(zone), f));
          }
          // OK instead of CREATED tells the caller that nothing new was made.
          res.setStatus(created ? GeneratorStatus.CREATED : GeneratorStatus.OK);
        }
      } else {
        // Forbidden is reported only in the XML; the response status is left as it was.
        xml.attribute("status", "forbidden");
      }
      xml.closeElement();
    } else {
      xml.emptyElement("no-style-owner");
    }
    xml.flush();
  }

}
