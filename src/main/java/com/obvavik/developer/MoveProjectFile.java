/*
 * Moves a file or folder inside the template or web zone of the group's own template. The
 * permission check needs both the source location and the target to resolve to the owner's
 * non-default template before it returns a develop check. process checks again that source and
 * target lie in those zones, using canonical paths. It applies overwrite rules, creates missing
 * parent folders, renames, and reports the outcome as one "file" element with a status and a
 * matching response status. A file that is moved is then backed up in the template history at its
 * new path.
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
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Moves a file within the template.
 */
@Requires(database=true, group=true, parameters={"location", "to"})
public final class MoveProjectFile implements Generator, SingleCheck {

  // Forbidden unless the source belongs to a non-default template named like the group's template,
  // and the target (with "/" appended) resolves to that same template.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    if (group == null) return new ForbiddenCheck();

    String owner = GroupRule.getTemplate(group);

    Template kit = TemplateFactory.forLocation(req.getParameter(StandardParameters.location));
    if (kit == null || kit.isDefault()) return new ForbiddenCheck();
    if (!kit.name().equals(owner)) return new ForbiddenCheck();

    Template toTemplate = TemplateFactory.forLocation(req.getParameter(StandardParameters.to) + '/');
    // A null target template, meaning the target is outside every template, falls through to
    // forbidden.
    if (toTemplate != null && toTemplate.name().equals(owner))
      return new DevelopCheck();

    return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    assert group != null;
    XMLWriter xml = res.getXMLWriter();
    String owner = GroupRule.getTemplate(group);
    if (owner != null) {
      String location = req.getParameter(StandardParameters.location);
      assert location != null;
      Template template = TemplateFactory.forLocation(location);
      TemplateFiles resources = new TemplateFiles(template);
      File webapp = new File(Settings.getContextPath());
      // Both paths are resolved against the web application root, so each must start with the
      // template's folder path.
      File from = new File(webapp, location);
      File to = new File(webapp, req.getParameter(StandardParameters.to));

      // isTemplate and isWebFile test the paths as given. isInZone and isTarget use canonical
      // paths, which resolve ".." and links and accept the zone folder itself. All of them must
      // pass before anything moves.
      boolean isTemplate = Files.isDescendantOf(resources.getTemplateDirectory(), from);
      boolean isWebFile  = Files.isDescendantOf(resources.getWebDirectory(), from);
      boolean isInZone   = isWithin(resources.getTemplateDirectory(), from) || isWithin(resources.getWebDirectory(), from);
      boolean isTarget   = isWithin(resources.getTemplateDirectory(), to) || isWithin(resources.getWebDirectory(), to);

      xml.openElement("file");

      // Only allow moves within the template or web zones of a non-default template
      if (template.isDefault() || (!isTemplate && !isWebFile) || !isInZone || !isTarget) {
        xml.attribute("status", "forbidden");
      } else if (from.exists()) {

        // Checks before the move
        if (from.isDirectory()) {
          xml.attribute("type", "folder");
          if (to.exists()) {
            if (to.isFile()) {
              res.setError(GeneratorStatus.BAD_REQUEST, "Cannot move a directory to a file");
            } else if (to.isDirectory() && !"yes".equals(req.getParameter(StandardParameters.overwrite))) {
              res.setError(GeneratorStatus.BAD_REQUEST, "Target directory already exists.");
            }
          }
        } else {
          xml.attribute("type", "file");
          if (to.exists()) {
            if (to.isDirectory()) {
              // A file moved onto an existing folder goes inside it under its own name. For
              // example, moving "css/a.css" to "styles" targets "styles/a.css", and that path is
              // then checked for overwrite.
              to = new File(to, from.getName());
              if (to.exists() && to.isDirectory())
                res.setError(GeneratorStatus.BAD_REQUEST, "Target file is a directory.");
              else if (to.exists() && !"yes".equals(req.getParameter(StandardParameters.overwrite)))
                res.setError(GeneratorStatus.BAD_REQUEST, "Target file already exists.");
            } else if (!"yes".equals(req.getParameter(StandardParameters.overwrite))) {
              res.setError(GeneratorStatus.BAD_REQUEST, "Target file already exists.");
            }
          }
        }

        // If no errors, proceed
        if (res.getStatus() != GeneratorStatus.BAD_REQUEST) {
          File dir = to.getParentFile();
          // Creates the whole missing parent chain so the rename has a folder to land in.
          // forceMkdir throws IOException if it cannot.
          if (!dir.exists()) {
            FileUtils.forceMkdir(dir);
          }
          // renameTo reports failure by returning false, not by throwing. That case becomes
          // "move-failed" with a server error.
          boolean ok = from.renameTo(to);

          if (ok) {
            xml.attribute("name", to.getName());
            xml.attribute("path", "/" + Files.path(webapp, to));
            xml.attribute("status", "moved");
            xml.attribute("from", "/" + Files.path(webapp, from));
            xml.attribute("modified", ISO8601.DATETIME.format(to.lastModified()));
            if (to.isFile()) {
              String type = Medias.getMediaType(to);
              if (type != null) {
                // could be not there if it does not match a media type
                xml.attribute("mediatype", type);
              }
              xml.attribute("text", Boolean.toString(Medias.isText(type)));
              xml.attribute("length", Long.toString(to.length()));
              // Back up the destination
              TemplateHistory history = new TemplateHistory(resources);
              history.backup("/" + Files.path(webapp, to));
            }

          } else {
            xml.attribute("status", "move-failed");
            res.setStatus(GeneratorStatus.SERVER_ERROR);
          }
        }
      } else {
        xml.attribute("status", "not-found");
        res.setStatus(GeneratorStatus.NOT_FOUND);
      }
      xml.closeElement();
    } else {
      xml.emptyElement("no-style-owner");
    }
    xml.flush();
  }

  // True when f is dir itself or lies below it once both are made canonical. For example,
  // "tpl/x/../../etc" is canonicalized before the test, so it is not counted as inside "tpl".
  private static boolean isWithin(File dir, File f) throws IOException {
    File base = dir.getCanonicalFile();
    File file = f.getCanonicalFile();
    return base.equals(file) || Files.isDescendantOf(base, file);
  }

}
