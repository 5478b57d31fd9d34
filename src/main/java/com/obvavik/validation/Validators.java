package com.obvavik.validation;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.FastKey;
import com.obvavik.common.util.KeyQuad;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Locates Schematron schemas in the template folders, preferring the group owner's template, then
 * the global template, then the default.
 */
public final class Validators {

  private Validators() {}

  /**
   * Returns the specific schema for this document.
   *
   * @param group    The related group.
   * @param uri      The document URI.
   * @param filename The filename of schema to locate.
   *
   * @return The schema file if found; <code>null</code> otherwise.
   */
  public static @Nullable File findSchema(Group group, URI uri, String filename) {
    String owner = group.getOwnerDirectory();
    String ext = URIRule.getFileExtension(uri);
    String type = URIRule.getStyleConfig(uri);
    // PSML documents without a style configuration fall back to the "default" type.
    if ("psml".equals(ext) && Strings.isEmpty(type)) {
      type = "default";
    }
    return findSchema(new SchemaID(owner, ext, type, filename));
  }

  /**
   * Returns the specific schema for this document.
   *
   * @param group     The related group.
   * @param extension The extension
   * @param config    The URL configuration
   * @param filename  The filename of schema to locate.
   *
   * @return The schema file if found; <code>null</code> otherwise.
   */
  public static @Nullable File findSchema(Group group, String extension, String config, String filename) {
    String owner = group.getOwnerDirectory();
    return findSchema(new SchemaID(owner, extension, config, filename));
  }

  /**
   * Returns the default schema for this document.
   *
   * @param group    The related group.
   * @param uri      The document URI.
   *
   * @return The schema file if found; <code>null</code> otherwise.
   */
  public static @Nullable File findDefaultSchema(Group group, URI uri) {
    File webapp = new File(Settings.getContextPath());
    File template = new File(webapp, "WEB-INF/config/template");
    String owner = group.getOwnerDirectory();
    String config = URIRule.getStyleConfig(uri);
    String ext = URIRule.getFileExtension(uri);
    boolean external = URIs.isExternal(uri);
    List<File> dirs = listSchemaDirs(template, owner, ext, config, external, false);
    for (File dir : dirs) {
      File defaultSchema = new File(dir, "default.sch");
      if (defaultSchema.exists()) return defaultSchema;
    }
    return null;
  }

  /**
   * List the directories where to store schemas for this URI.
   *
   * @param uri   The word, presentation folder or ZIP file uri.
   * @param owner The group directory
   * @param def   Whether to include the default template.
   *
   * @return the list of directories where to store schema
   */
  public static List<File> listSchemaDir(@Nullable URI uri, String owner, boolean def) {
    File webapp = new File(Settings.getContextPath());
    File template = new File(webapp, "WEB-INF/config/template");
    String type = URIRule.getStyleConfig(uri);
    String ext = null; // Folders
    if (uri != null && !"folder".equals(uri.getType())) {
      ext = URIRule.getFileExtension(uri);
    }
    boolean external = URIs.isExternal(uri);
    return listSchemaDirs(template, owner, ext, type, external, def);
  }

  /**
   * Returns the specific schema for this document.
   *
   * @param key      The key to find a schema.
   *
   * @return The schema file if found; <code>null</code> otherwise.
   */
  public static @Nullable File findSchema(SchemaID key) {
    String extension = RuleUtils.replaceNonFolderChars(key.extension());
    // With no extension, the lookup runs in the global "default" template instead of the owner's.
    Template template = new Template(extension.isEmpty() ? GlobalSettings.getGlobalTemplate("default") : key.ownerDir());
    TemplateFiles resources = new TemplateFiles(template);
    String name = RuleUtils.replaceNonFilenameChars(key.name());
    File found = null;
    // Best match first
    if ("psml".equals(extension)) {
      String psmlDocumentType = RuleUtils.replaceNonFolderChars(key.type());
      if (psmlDocumentType != null) {
        found = resources.findFile("/psml/"+psmlDocumentType+"/"+name);
        if (found != null) return found;
      }
      found = resources.findFile("/document/psml/"+name);
    } else if ("".equals(extension)) {
      String urlType = RuleUtils.replaceNonFolderChars(key.type());
      if (urlType != null) {
        found = resources.findFile("/url/"+urlType+"/"+name);
        if (found != null) return found;
      }
      found = resources.findFile("/url/default/"+name);
    } else {
      found = resources.findFile("/document/"+extension+"/"+name);
    }
    // Next, we check the default folder
    if (found == null) {
      found = resources.findFile("/document/default/"+name);
    }
    return found;
  }

  /**
   * @param ext     The extension of the schema (psml, docx, ...)
   * @param owner   The group owner (<code>null</code> if none) ex: "11111_0"
   * @param type    The type of configuration (<code>null</code> if none) ex: "default"
   * @param def     Whether to include the default template.
   * @param external Whether the schema is for external documents.
   *
   * @return The directories where to look for schema, by order of priority.
   */
  private static List<File> listSchemaDirs(File template, String owner, @Nullable String ext, @Nullable String type, boolean external, boolean def) {
    // The default template sits two levels above the given template folder, as "template".
    File deftemplate = new File(template.getParentFile().getParentFile(), "template");
    // 1. Normalise arguments to check they can be applied on a file system
    ext = RuleUtils.replaceNonFolderChars(ext);
    // Matches findSchema: PSML without a type is treated as type "default".
    if (type == null && "psml".equals(ext)) type = "default";
    type = RuleUtils.replaceNonFolderChars(type);
    // 2. List the directories to check
    List<File> directories = new ArrayList<>();
    String globalTemplate = GlobalSettings.getGlobalTemplate(); // the name of the global template folder
    boolean hasType = !Strings.isEmpty(type);
    boolean hasExtension = !Strings.isEmpty(ext);
    // External document => only URL
    if (external) {
      if (hasType) {
        String folder = toURLFolder(type);
        // Each group is added owner, then global, then default, giving the priority order callers
        // rely on.
        if (globalTemplate != null)
          directories.add(new File(template, globalTemplate + folder));
        if (def) directories.add(new File(deftemplate, "default" + folder));
      }
      // Default folder
      String defaultFolder = toURLFolder("default");
      if (globalTemplate != null)
        directories.add(new File(template, globalTemplate + defaultFolder));
      if (def) directories.add(new File(deftemplate, "default" + defaultFolder));
      return directories;
    }
    // 2.a Start with psml
    if (hasType) {
      String folder = toPSMLFolder(type);
      if (owner != null)
        directories.add(new File(template, owner + folder));
      if (globalTemplate != null)
        directories.add(new File(template, globalTemplate + folder));
      if (def) directories.add(new File(deftemplate, "default" + folder));
    }
    if (hasExtension) {
      String folder = toDocumentFolder(ext);
      if (owner != null)
        directories.add(new File(template, owner + folder));
      if (globalTemplate != null)
        directories.add(new File(template, globalTemplate + folder));
      if (def) directories.add(new File(deftemplate, "default" + folder));
      // Default folder
      String defaultFolder = toDocumentFolder("default");
      if (owner != null)
        directories.add(new File(template, owner + defaultFolder));
      if (globalTemplate != null)
        directories.add(new File(template, globalTemplate + defaultFolder));
      if (def) directories.add(new File(deftemplate, "default" + defaultFolder));
    }
    // With neither type nor extension, every subfolder under "/psml" and "/document" is included,
    // in listing order.
    if (!hasType && !hasExtension) {
      String folder = "/psml";
      if (owner != null)
        directories.addAll(listAllDirs(new File(template, owner + folder)));
      if (globalTemplate != null)
        directories.addAll(listAllDirs(new File(template, globalTemplate + folder)));
      if (def) directories.addAll(listAllDirs(new File(deftemplate, "default" + folder)));
      // 3. all document types
      folder = "/document";
      if (owner != null)
        directories.addAll(listAllDirs(new File(template, owner + folder)));
      if (globalTemplate != null)
        directories.addAll(listAllDirs(new File(template, globalTemplate + folder)));
      if (def) directories.addAll(listAllDirs(new File(deftemplate, "default"+folder)));
    }
    // 4. Include all the folders in url
    if (!hasType && !hasExtension) {
      String folder = "/url";
      if (globalTemplate != null)
        directories.addAll(listAllDirs(new File(template, globalTemplate + folder)));
      if (def) directories.addAll(listAllDirs(new File(deftemplate, "default"+folder)));
    }
    return directories;
  }

  /**
   * Returns the immediate subdirectories, or an empty list when base is missing or not a
   * directory.
   */
  private static List<File> listAllDirs(File base) {
    List<File> dirs = new ArrayList<>();
    if (base.exists() && base.isDirectory()) {
      for (File file : base.listFiles()) {
        if (file.isDirectory()) dirs.add(file);
      }
    }
    return dirs;
  }

  private static String toPSMLFolder(String type) {
    return "/psml/"+type;
  }

  private static String toURLFolder(String type) {
    return "/url/"+type;
  }

  private static String toDocumentFolder(String ext) {
    return "/document/"+ext;
  }

  /**
   * Cache key for schema lookups: equal when owner directory, extension, type and filename all
   * match.
   */
  public static final class SchemaID implements FastKey {
    private final KeyQuad<String, /* ownerDir */
                         String, /* extension */
                         String, /* type     */
                         String> /* name     */ quad;
    public SchemaID (String ownerDir, String extension, String type, String filename) {
      this.quad = new KeyQuad<>(ownerDir, extension, type, filename);
    }
    public String ownerDir() {return this.quad.first();}
    public String extension() {return this.quad.second();}
    public String type()      {return this.quad.third();}
    public String name()      {return this.quad.fourth();}
    @Override
    public int hashCode() {
      return this.quad.hashCode();
    }
    @Override
    public boolean equals(@Nullable Object o) {
      if (o == this) return true;
      if (!(o instanceof SchemaID)) return false;
      // Hash comparison is a cheap early exit before the full field comparison.
      if (o.hashCode() != this.hashCode()) return false;
      return this.quad.equals(((SchemaID)o).quad);
    }
  }

}
