/*
 * Performs one-off upgrade migrations beneath the web application's context path. The first is
 * converting every editor-config.json under WEB-INF/template into an editor-config.xml beside it.
 * The second is relocating logs, cache, index and template folders into the WEB-INF/state and
 * WEB-INF/config/template layout. The conversion reads each JSON file fully with Jackson and
 * streams elements through an XMLWriter, with one entry method handing each section to per-section
 * writers that share the autosuggest and comma-joining helpers. The move methods rely on
 * File.renameTo and stop with an IOException at the first failed rename, create or delete, so
 * moves already done stay done. All members are static and the class cannot be instantiated.
 */
package com.obvavik;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.base.rule.URIRule;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start-up tasks that only need to be run on upgrades.
 */
public final class UpdateConfigs {
 
  private static final Logger LOGGER = LoggerFactory.getLogger(UpdateConfigs.class);
  
  /**
   * Suffixes matched against the end of a destination directory's absolute path in
   * moveTemplateFiles; they are built with the platform separator so the endsWith test agrees with
   * File.getAbsolutePath on any OS.
   */
  private static final String EXPORT_CONFIG_PATH = "document"+File.separator+"psml"+File.separator+"export";
  private static final String UPLOAD_CONFIG_PATH = "document"+File.separator+"docx"+File.separator+"upload";
  
  private UpdateConfigs() {};
  
  /**
   * Task 1.  Go through the rendering templates and convert all editor-config.json files
   * to XML.
   */
  public static void convertAllEditorConfigs() {
    LOGGER.info("Converting all editor-config.json config files to XML");
    // The context path is joined by plain string concatenation, with no separator added here.
    File dir = new File(Settings.getContextPath()+"WEB-INF"+File.separator+"template");
    convertEditorConfigs(dir);    
  }
  
  // Convert the configs from .json to .xml
  public static void convertEditorConfigs(File dir) {
    File[] files = dir.listFiles();
    // Walks depth-first: subdirectories recurse, and only files named exactly editor-config.json
    // are converted, each into editor-config.xml in the same folder.
    for (File file : files) {
      if (file.isDirectory()) {
        convertEditorConfigs(file);
      } else {
        if ("editor-config.json".equals(file.getName())) {
          File target = new File(dir, "editor-config.xml");
          // An existing XML file is never overwritten; the JSON stays in place and only an error
          // is logged.
          if (target.exists()) {
            LOGGER.error("Unable to convert file as editor-config.xml already exists for {}", file.getAbsolutePath());
            
          } else {
            LOGGER.info("Converting {}/editor-config.json to XML", file.getParentFile().getName());
            // Any exception while writing, JSON parse errors included, sets this flag; the partial
            // target is deleted after try-with-resources has closed it, so no truncated XML is
            // left to trigger the already-exists branch on a later run.
            boolean delete = false;
            try (Writer out = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8)) {
              XMLWriter xml = new XMLWriterImpl(out);
              // Output is indented with two spaces per level.
              xml.setIndentChars("  ");
              convertEditorConfigJsonToXml(xml, file);
              xml.flush();
            } catch (Exception ex) {
              LOGGER.error("Unable to convert file {} error: {}", file.getAbsolutePath(), ex.getMessage());
              delete = true;
            }
            if (delete && target.exists()) {
              target.delete();
            }
          }
          
        }
      }
    }
  }

  public static void convertEditorConfigJsonToXml(XMLWriter xml, File json) throws JsonProcessingException, IOException {
    // ALLOW_COMMENTS lets the parser accept comments inside the JSON, which strict JSON forbids.
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
    JsonNode node = mapper.readTree(json);
    
    // The four sections are always written in this fixed order, whatever their order in the JSON;
    // a missing key gives null and that section is skipped.
    xml.openElement("editor-configs", true);
    convertXRefConfig(xml, node.get("PSMLXRefsConfig"));
    convertFieldsConfig(xml, "PSMLProperties", node.get("PSMLPropertiesConfig"));
    convertFieldsConfig(xml, "PSMLMetadata", node.get("PSMLMetadataConfig"));
    convertFieldsConfig(xml, "PSMLLabelValues", node.get("PSMLLabelValuesConfig"));
    xml.closeElement();
  }
  
  private static void convertXRefConfig(XMLWriter xml, @Nullable JsonNode psmlxref) throws IOException {
    if (psmlxref == null) return;
    xml.openElement("editor-config", true);
    xml.attribute("name", "PSMLXRefs");
    
    // Each top-level key of PSMLXRefsConfig is a fragment type and becomes one xref-config element
    // carrying it as the fragmenttype attribute.
    for (Map.Entry<String,JsonNode> topentry : psmlxref.properties()) {
      xml.openElement("xref-config", true);
      // Set the fragment type as attribute
      xml.attribute("fragmenttype", topentry.getKey());
      JsonNode topnode = topentry.getValue();
      // Map the xref configuration parts
      JsonNode xref = topnode.get("xref");
      if (xref != null) {
        xml.openElement("xref", true);
        // Every xref property is copied as an attribute with three exceptions: reversetype is
        // dropped, manualtitle is renamed title, and type is lower-cased, so
        // {"type":"Embed","manualtitle":"x"} becomes type="embed" title="x".
        for (Map.Entry<String, JsonNode> entry : xref.properties()) {
          String name = entry.getKey();
          String value = entry.getValue().asText();
          if ("reversetype".equals(name)) continue;
          if ("manualtitle".equals(name)) {        
            name = "title";
          }
          if ("type".equals(name)) {        
            value = value.toLowerCase(); // type values are written in lower case
          }
          xml.attribute(name, value);
        }
        xml.closeElement();
      }
      // The autosuggest part has a lot of options
      xref = topnode.get("autosuggest");
      if (xref != null) {
        convertAutoSuggest(xml, xref);
      }

      xml.closeElement();
    }
    xml.closeElement();
  }
  
  private static void convertFieldsConfig(XMLWriter xml, String name, @Nullable JsonNode psmlfields) throws IOException {
    if (psmlfields == null) return;
    xml.openElement("editor-config", true);
    xml.attribute("name", name);
    // Loop for each field
    JsonNode fields = psmlfields.get("fields");
    if (fields != null) {
      for (Map.Entry<String, JsonNode> entry: fields.properties()) {
        convertField(xml, entry.getKey(), entry.getValue());
      }
    }
    xml.closeElement();
  }

  private static void convertField(XMLWriter xml, String fieldName, JsonNode field) throws IOException {
    xml.openElement("field", true);
    xml.attribute("name", fieldName);
    // Field attributes
    for (Map.Entry<String, JsonNode> entry : field.properties()) {
      String name = entry.getKey();
      // Only these seven keys are copied as attributes; autosuggest and values are handled below,
      // and any other key is ignored.
      if ("label".equals(name) ||
          "type".equals(name) ||
          "placeholder".equals(name) ||
          "pattern".equals(name) ||
          "autocomplete".equals(name) ||
          "unique".equals(name) ||
          "readonly".equals(name)) {
        xml.attribute(name, entry.getValue().asText());
      }
    }
    // If there is an autosuggest wrap it in an xref-config
    JsonNode autosuggest = field.get("autosuggest");
    // A field's autosuggest is wrapped in xref-config, giving it the same nesting as the
    // autosuggest inside the PSMLXRefs section.
    if (autosuggest != null) {
      xml.openElement("xref-config", true);
      convertAutoSuggest(xml, autosuggest);
      xml.closeElement();
    }
    // The values
    JsonNode values = field.get("values");
    if (values != null) {
      // Each element of values becomes its own value element holding its text, in array order.
      for (JsonNode node : values) {
        xml.element("value", node.asText());
      }
    }
    xml.closeElement();
  }
  
  /**
   * Writes an autosuggest element holding questionfields and displayfields, then, after closing
   * it, a sibling target element holding group, documenttype, folder and filters gathered while
   * reading.
   */
  private static void convertAutoSuggest(XMLWriter xml, JsonNode autosuggest) throws IOException {
    String documenttype = null;
    String folder = null;
    String group = null;

    xml.openElement("autosuggest", false);
    // Group first
    JsonNode node = autosuggest.get("group");
    if (node != null) {
      group = node.asText();
    }
    // Fields
    node = autosuggest.get("fields");
    if (node != null) {
      xml.attribute("questionfields", childrenToCommaSeparated(node));
    }
    // Display fields
    node = autosuggest.get("display");
    if (node != null) {
      xml.attribute("displayfields", childrenToCommaSeparated(node));
    }
    
    // With tags - find the documenttype and folder, then put the rest into the filters attribute
    node = autosuggest.get("with");
    StringBuilder filters = new StringBuilder();
    if (node != null) {
      boolean first = true;
      // Example: with {"psancestor":"/a","psdocumenttype":"ref","label":"y","status":"z"} gives
      // folder="/a", documenttype="ref" and filters="label:y,status:z"; the first flag puts commas
      // only between entries.
      for (Map.Entry<String, JsonNode> entry : node.properties()) {
        String name = entry.getKey();
        String value = entry.getValue().asText();
        if ("psancestor".equals(name)) {
          folder = value;
        } else if ("psdocumenttype".equals(name)) {
          documenttype = value;
        } else {
          if (!first) filters.append(",");
          filters.append(name).append(":").append(value);
          first = false;
        }
      }
    }
    // The autosuggest element must be closed before target is opened, because target is its
    // sibling, not its child.
    xml.closeElement();
    // Output the target info
    if (group != null || documenttype != null || folder != null || !filters.isEmpty()) {
      xml.openElement("target", false);
      if (group != null) {
        xml.attribute("group", group);
      }
      if (documenttype != null) {
        xml.attribute("documenttype", documenttype);
      }
      if (folder != null) {
        xml.attribute("folder", folder);
      }
      if (!filters.isEmpty()) {
        xml.attribute("filters", filters.toString());
      }
      xml.closeElement();
    }
  }
  
  /**
   * Joins the text of each child in iteration order, so ["a","b","c"] gives "a,b,c" and an empty
   * array gives ""; the hasNext check prevents a trailing comma.
   */
  private static String childrenToCommaSeparated(JsonNode node) {
    StringBuilder res = new StringBuilder();
    Iterator<JsonNode> children = node.iterator();
    while (children.hasNext()) {
      JsonNode child = children.next();
      res.append(child.asText());
      if (children.hasNext()) {
        res.append(",");
      }
    }
    return res.toString();
  }
  
  /**
   * Moves WEB-INF/logs to WEB-INF/state/logs only when the old folder exists and the new one does
   * not, so a second run does nothing.
   */
  public static void moveLogFiles() throws IOException {
    File webInfDir = new File(Settings.getContextPath() + "WEB-INF");
    File newStateDir = new File(webInfDir, "state");
    File oldLogs = new File(webInfDir, "logs");
    File newLogs = new File(newStateDir, "logs");
    if (oldLogs.exists() && !newLogs.exists()) {
      LOGGER.info("Moving log files to new location");
      // The state directory is created first because renameTo does not create missing parent
      // folders.
      newStateDir.mkdirs();
      if (!oldLogs.renameTo(newLogs)) {
        throw new IOException("Could not move " + oldLogs.getAbsolutePath() + " to " + newLogs.getAbsolutePath());
      }
    }
  }
  
  /**
   * Runs the moves in a fixed order (cache, index, WEB-INF templates, woconfig styles, publisher
   * templates); a failure partway leaves the earlier moves in place.
   */
  public static void moveConfigAndStateFiles() throws IOException {
    LOGGER.info("Moving config and state files to new file structure");
    File webInfDir = new File(Settings.getContextPath() + "WEB-INF");
    File newStateDir = new File(webInfDir, "state");
    newStateDir.mkdirs();
    
    // Move cache files
    File oldCache = new File(webInfDir, "cache");
    if (oldCache.exists()) {
      LOGGER.info("Moving cache files to new location");
      File newCache = new File(newStateDir, "cache");
      // A false return from renameTo stops the whole migration with an IOException.
      if (!oldCache.renameTo(newCache)) {
        throw new IOException("Could not move " + oldCache.getAbsolutePath() + " to " + newCache.getAbsolutePath());
      }
    }
    // Move index files
    File oldIndex = new File(webInfDir, "index");
    if (oldIndex.exists()) {
      LOGGER.info("Moving index files to new location");
      File newIndex = new File(newStateDir, "index");
      if (!oldIndex.renameTo(newIndex)) {
        throw new IOException("Could not move " + oldIndex.getAbsolutePath() + " to " + newIndex.getAbsolutePath());
      }
    }
    
    // Move templates to config directory
    File configDir = new File(webInfDir, "config");
    File newTemplateDir = new File(configDir, "template");

    LOGGER.info("Moving template files to new location");
    
    File oldTemplateDir = new File(webInfDir, "template");
    File[] olddirs = oldTemplateDir.listFiles();
    for (File olddir : olddirs) {
      // Entries named default, or starting with "default.", are left where they are.
      if ("default".equals(olddir.getName()) || olddir.getName().startsWith("default.")) continue;
      LOGGER.info("Moving directory {}", olddir.getAbsolutePath());
      File newdir = new File(newTemplateDir, olddir.getName());
      // A plain file at the top level is moved as is; a directory has each child moved under a
      // lower-cased name, and the emptied directory is then deleted.
      if (!olddir.isDirectory()) { moveTemplateFiles(olddir, newdir); continue; }
      File[] oldfiles = olddir.listFiles();
      if (oldfiles != null) {
        for (File oldfile : oldfiles) {
          moveTemplateFiles(oldfile, new File(newdir, oldfile.getName().toLowerCase()));
        }
      }
      if (!olddir.delete()) throw new IOException("Could not remove " + olddir.getAbsolutePath());
    }

    LOGGER.info("Moving woconfig files to new location");
    // The woconfig folder sits directly under the context path, beside WEB-INF.
    File oldWoconfigDir = new File(Settings.getContextPath() + "woconfig");
    if (oldWoconfigDir.exists() && oldWoconfigDir.isDirectory()) {
      olddirs = oldWoconfigDir.listFiles();
      for (File olddir : olddirs) {
        if (olddir.isDirectory()) {
          LOGGER.info("Moving directory {}", olddir.getAbsolutePath());
          String project = olddir.getName();
          File orgdir = new File(olddir, "organization");
          if (orgdir.exists() && orgdir.isDirectory()) {
            // A project's organization folder becomes <project>/organization/style under the new
            // template directory.
            File newdir = new File(newTemplateDir, project+File.separator+"organization"+File.separator+"style");
            moveTemplateFiles(orgdir, newdir);
          }  
          File psmldir = new File(olddir, "psml");
          if (psmldir.exists() && psmldir.isDirectory()) {
            // Get the types
            File[] typedirs = psmldir.listFiles();
            for (File typedir : typedirs) {
              if (typedir.isDirectory()) {
                String type = typedir.getName();
                // Each type folder under psml becomes <project>/psml/<type>/style; plain files
                // directly in psml are only warned about.
                File newdir = new File(newTemplateDir, project+File.separator+"psml"+File.separator+type+File.separator+"style");
                // Move to new structure
                moveTemplateFiles(typedir, newdir);
              } else {
                LOGGER.warn("Non-standard file may need to moved manually {}", typedir.getAbsolutePath());
              }
            }
          }
          
          // Warn about other files/dirs that may need to be moved manually
          File[] subdirs = olddir.listFiles();
          for (File file : subdirs) {
            if (!file.isDirectory() ||
                (!".history".equals(file.getName()) &&  
                   !"organization".equals(file.getName()) &&              
                   !"psml".equals(file.getName()))) {
              LOGGER.warn("Non-standard {} may need to moved manually {}", file.isDirectory() ? "folder" : "file", file.getAbsolutePath());
            }              
          }
        }
      }
    }
    
    // Move publish templates
    LOGGER.info("Moving publish template files to new location");
    // The publisher application's template folder is located as a sibling of this context path
    // through "..".
    File oldPublishDir = new File(Settings.getContextPath() + ".." + File.separator + "ps-publisher" + File.separator + "WEB-INF" + File.separator + "template");
    if (oldPublishDir.exists() && oldPublishDir.isDirectory()) {
      olddirs = oldPublishDir.listFiles();
      for (File olddir : olddirs) {
        // Only the exact name default is skipped here, unlike the WEB-INF/template loop, which
        // also skips names starting with "default.".
        if ("default".equals(olddir.getName())) continue; // Skip the default dir
        moveTemplateFiles(olddir, new File(newTemplateDir, olddir.getName()));
      }
    }

  }
  
  private static void moveTemplateFiles(File oldfile, File newfile) throws IOException {
    // Files are renamed into place; directories are created at the destination, their children
    // moved one by one through recursion, and the emptied source deleted.
    if (!oldfile.isDirectory()) {
      if (!newfile.getParentFile().exists()) { // shouldn't normally be needed 
        if (!newfile.getParentFile().mkdirs()) {
          throw new IOException("Could not create " + newfile.getParentFile().getAbsolutePath());
        }
      }
      if (!newfile.exists()) {
        if (!oldfile.renameTo(newfile)) {
          throw new IOException("Could not move " + oldfile.getAbsolutePath() + " to " + newfile.getAbsolutePath());
        }
      } else {
        // Handle a clash by adding a -2 suffix to the file name
        String[] filename = URIRule.getFilename(newfile.getName());
        File newfile2 = new File(newfile.getParentFile(), filename[0]+"-2"+filename[1]);
        if (newfile2.exists()) {
          throw new IOException("Could not move " + oldfile.getAbsolutePath() + " as it would clash with " + newfile2.getAbsolutePath());
        }
        if (!oldfile.renameTo(newfile2)) {
          throw new IOException("Could not move " + oldfile.getAbsolutePath() + " to " + newfile2.getAbsolutePath());
        }
        LOGGER.warn("Renamed {} to {} as that file already exists in new location.", oldfile.getAbsolutePath(), newfile2.getAbsolutePath());
      }
    } else {
      LOGGER.info("Moving directory {}", oldfile.getAbsolutePath());
      if (!newfile.exists()) {
        if (!newfile.mkdirs()) {
          throw new IOException("Could not create " + newfile.getAbsolutePath());
        }
      }

      File[] files = oldfile.listFiles();
      for (File file : files) {
        String name = file.getName();
        // Lower-case the names of files in history folders
        if (".history".equals(newfile.getName())) {
          name = name.toLowerCase();
        }
        // Also copy export/upload configs to the parent folder
        if (newfile.getAbsolutePath().endsWith(EXPORT_CONFIG_PATH)) {
          if ("pdf-export-config.xml".equals(name) || 
              "word-export-config.xml".equals(name) ||
              "word-export-template.docx".equals(name)) {
            try {
              if (!new File(oldfile.getParentFile(), name).exists()) {
                Files.copy(file, new File(newfile.getParentFile(), name));
              } else {
                LOGGER.warn("Could not copy {} to {} because that file already exists.", file.getAbsolutePath(), newfile.getParentFile().getAbsolutePath());
              }
              
            } catch (Exception ex) {
              LOGGER.warn("Could not copy {} to {} because: {}", file.getAbsolutePath(), newfile.getParentFile().getAbsolutePath(), ex.getMessage());
            }
          }
        } else if (newfile.getAbsolutePath().endsWith(UPLOAD_CONFIG_PATH)) {
          if ("word-import-config.xml".equals(name)) {
            try {
              if (!new File(oldfile.getParentFile(), name).exists()) {
                Files.copy(file, new File(newfile.getParentFile(), name));
              } else {
                LOGGER.warn("Could not copy {} to {} because that file already exists.", file.getAbsolutePath(), newfile.getParentFile().getAbsolutePath());
              }
              
            } catch (Exception ex) {
              LOGGER.warn("Could not copy {} to {} because: {}", file.getAbsolutePath(), newfile.getParentFile().getAbsolutePath(), ex.getMessage());
            }
            
          }
        }
        // The child is always moved after any copy, under the possibly lower-cased name.
        moveTemplateFiles(file, new File(newfile, name));
      }
      // The delete succeeds only when the directory is empty, which holds once every child has
      // been moved above.
      if (!oldfile.delete()) throw new IOException("Could not remove " + oldfile.getAbsolutePath());
    }
  }
  
}
