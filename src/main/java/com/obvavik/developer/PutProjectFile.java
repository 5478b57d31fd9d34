/*
 * Creates or overwrites a file or folder inside the template that belongs to a group, and reports
 * the outcome as a "file" XML element. Permission checks resolve the template from the location,
 * confirm that the group owns it and that the file falls inside a template zone. They then require
 * configure rights for the file names in managerCanEdit and develop rights for all others. Text
 * content is validated before it is written, and each written file is backed up to the template
 * history. Changes to index fields or project.properties also refresh the related caches.
 */
package com.obvavik.developer;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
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
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.psml.PSMLConfigValidator;
import com.obvavik.search.flint.IndexAnalyzers;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.validation.AntScriptValidator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.LoggerFactory;

@Requires(database=true, group=true, parameters={ "location" })
public final class PutProjectFile implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    // A missing group, a default template, a template owned by another group, or an unresolved
    // template all lead to ForbiddenCheck.
    if (group == null) return new ForbiddenCheck();
    String owner = GroupRule.getTemplate(group);
    String location = req.getParameter(StandardParameters.location);
    assert location != null;
    Template template = TemplateFactory.forLocation(location);
    if (template == null || template.isDefault() || !template.name().equals(owner))
      return new ForbiddenCheck();
    TemplateFiles templateFiles = new TemplateFiles(template);
    File f = new File(templateFiles.getWebApp(), location);
    TemplateZone zone = TemplateFiles.getZone(template, location);
    try {
      // The target must lie under the folder of a zone of the template; a failure to compare paths
      // is logged and denied.
      if (zone == null || !Files.isDescendantOf(templateFiles.get(zone), f)) return new ForbiddenCheck();
    } catch (IOException ex) {
      LoggerFactory.getLogger(PutProjectFile.class).error("Failed to compute permissions", ex);
      return new ForbiddenCheck();
    }
    // Can managers edit the file?
    if (managerCanEdit(location))
      return new ConfigureProjectCheck(group);
    // File names accepted by managerCanEdit need only ConfigureProjectCheck on the group; every
    // other file needs DevelopCheck.
    return new DevelopCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, QueryFailedException {
    Group group = req.getGroup();
    Database db = req.getDatabase();
    assert group != null;
    // Start XML
    XMLWriter xml = res.getXMLWriter();
    String owner = GroupRule.getTemplate(group);
    // A group without a template owner gets only a "no-style-owner" element and nothing is
    // written.
    if (owner != null) {
      String location = req.getParameter(StandardParameters.location);
      assert location != null;
      Template template = TemplateFactory.forLocation(location);
      TemplateFiles templateFiles = new TemplateFiles(template);
      File f = new File(templateFiles.getWebApp(), location);
      String type = req.getParameter(StandardParameters.type);
      // An explicit type wins; otherwise a location with no extension counts as a folder. For
      // example, "/x/css" is a folder and "/x/a.xml" is a file.
      boolean isFolder = type != null ? "folder".equals(type) : FilenameUtils.getExtension(location).isEmpty();
      // Takes the part of the absolute path after the template directory. The file matches only
      // when that remainder is exactly the index/fields.xml path built with the platform
      // separator.
      boolean isIndexFields = f.getAbsolutePath().substring(templateFiles.getTemplateDirectory().getAbsolutePath().length())
          .equals(File.separatorChar + "index" + File.separatorChar + "fields.xml");
      TemplateZone zone    = TemplateFiles.getZone(template, location);
      // Unlike the other parameters here, this one has no default, and null compares as false.
      boolean overwrite = "true".equals(req.getParameter(StandardParameters.overwrite));
      String content = req.getParameter(StandardParameters.content);
      // Load existing file
      boolean exists = f.exists();
      boolean created = false;
      List<String> errors = null;
      // Set XML
      xml.openElement("file");
      xml.attribute("name", f.getName());
      xml.attribute("path", location);
      // Don't overwrite if overwrite is not set to true
      if (exists && !overwrite) {
        // After setting this error, the method still closes the element and flushes the XML.
        res.setError(GeneratorStatus.BAD_REQUEST, "File already exist");
      // Don't change folder to file
      } else if (exists && isFolder) {
        // An existing target is never replaced when a folder is requested, even with overwrite
        // set.
        res.setError(GeneratorStatus.BAD_REQUEST, "Folder already exist");
      // Create folder
      } else if (isFolder) {
        xml.attribute("type", "folder");
        // mkdirs returns false when nothing was created, and then no status attribute is written.
        created = f.mkdirs();
        if (created)
          xml.attribute("status", "created");
      // Create file or overwrite
      } else {
        xml.attribute("type", "file");
        // Get the media type
        String media = Medias.getMediaType(f);
        // The request body is read only when no content parameter was sent. Text media types are
        // read as a string, and all other types as bytes into this array.
        byte[] data = new byte[0];
        // Read content from the POST data first
        if (content == null) {
          // Load as text into a string
          if (Medias.isText(media))
            content = req.getContent();
          // Load as binary into a byte array
          else
            data = req.getData();
        }
        if (media != null) {
          xml.attribute("mediatype", media);
          // TODO: Check if media matches extension?
        }
        // Validates content first xml=psml
        if (content != null)
          errors = validateContent(location, content);

        // Each validation error goes on its own line in the BAD_REQUEST message. Nothing is
        // written to disk in that case.
        if (errors != null && !errors.isEmpty()) {
          StringBuilder allErrors = new StringBuilder();
          for (String error : errors) {
            allErrors.append(error).append('\n');
          }
          res.setError(GeneratorStatus.BAD_REQUEST, allErrors.toString());
          return;

        } else {
          // Missing parent folders are created first, so a new file can sit at any depth.
          if (!exists) {
            // Create parent folder
            File dir = f.getParentFile();
            if (!dir.exists())
              FileUtils.forceMkdir(dir);
            // Create file
            created = f.createNewFile();
            if (created) {
              xml.attribute("status", "created");
              res.setStatus(GeneratorStatus.CREATED);
            } else {
              res.setError(GeneratorStatus.SERVER_ERROR, "Unable to create resource");
            }
          } else {
            // For an existing file, the status depends only on whether text content is present; a
            // binary body reports "not-modified".
            xml.attribute("status", content != null ? "modified" : "not-modified");
          }
          // Write the content to disk
          if (content != null) {
            FileUtils.writeStringToFile(f, content, StandardCharsets.UTF_8);
            xml.writeText(content);
            // The cached analyzer for the template is cleared before the template indexes are
            // updated, so the update sees the new field definitions.
            if (isIndexFields) {
              IndexAnalyzers.clearCachedAnalyzer(owner);
              IndexMaster.getInstance().updateTemplateIndexes(owner, db);
            }
          } else {
            FileUtils.writeByteArrayToFile(f, data);
          }
          // Save in history directory
          TemplateHistory history = new TemplateHistory(templateFiles);
          // The backup path is the file path relative to its zone folder, prefixed with "/".
          history.backup(zone, "/" + Files.path(templateFiles.get(zone), f));
        }
      }
      xml.closeElement();
      // Clear group properties cache if project.properties
      if (location.endsWith("/config/project.properties")) {
        GroupProperties.clearCache(db, owner);
      }
    } else {
      xml.emptyElement("no-style-owner");
    }
    xml.flush();
  }

  // Any location ending in "/build.xml", in any case, goes to the Ant script validator; every
  // other location is checked as a PSML config file. A URIException becomes a single error
  // message, and the caller accepts either a null or an empty list as no errors.
  private List<String> validateContent(String location, String content) {
    if (location.toLowerCase().endsWith("/build.xml")) {
      AntScriptValidator validator = new AntScriptValidator();
      validator.validateScript(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
      return validator.getErrors();
    } else {
      PSMLConfigValidator validator = new PSMLConfigValidator();
      try {
        validator.validateConfigFile(location, content);
        return validator.getErrors();
      } catch (URIException ex) {
        return Collections.singletonList(ex.getMessage());
      }
    }
  }

  // Both the file name and the folder are lower-cased before matching. A location with no "/" is
  // never manager-editable. For example, "/t/Member/Profile.XML" matches through the member-folder
  // rule, and "/t/rules.sch" matches through the ".sch" rule.
  private boolean managerCanEdit(String location) {
    int separatorIndex = location.lastIndexOf('/');
    if (separatorIndex == -1) return false;
    String filename = location.substring(separatorIndex + 1).toLowerCase();
    String folder = location.substring(0, separatorIndex).toLowerCase();
    return "document-template.psml".equals(filename)
        || "document-config.xml".equals(filename)
        || "publish-config.xml".equals(filename)
        || "xref-config.xml".equals(filename)
        || "publication-config.xml".equals(filename)
        || "editor-config.xml".equals(filename)
        || "document.css".equals(filename)
        || "media-template.psml".equals(filename)
        || "pdf-export-config.xml".equals(filename)
        || "word-export-config.xml".equals(filename)
        || "word-import-config.xml".equals(filename)
        || "psml-split-config.xml".equals(filename)
        || "project.properties".equals(filename)
        || filename.endsWith(".sch")
        || (folder.endsWith("/member") && filename.endsWith(".xml"));
  }

}
