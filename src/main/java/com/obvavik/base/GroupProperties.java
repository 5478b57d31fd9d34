package com.obvavik.base;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The properties of a group: the defaults of its template project, in the file
 * "config/project.properties" of the template folder (else of the global or default template),
 * overwritten by those set on the group, kept in "WEB-INF/config/groups/{group ID}.properties".
 */
public final class GroupProperties {

  private static final Logger LOGGER = LoggerFactory.getLogger(GroupProperties.class);

  /** The merged properties, by group ID. */
  private static final Map<Long, Properties> CACHE = new ConcurrentHashMap<>();

  private GroupProperties() {
  }

  /**
   * @param db    the database
   * @param group a group, null for the properties of the global (else default) template
   * @return the properties of the group: the template defaults overwritten by the group's own
   * @throws QueryFailedException if the template project cannot be loaded
   * @throws IOException          if a properties file cannot be read
   */
  public static Properties get(Database db, @Nullable Group group) throws QueryFailedException, IOException {
    // Properties asked for without a group are read every time and never cached.
    if (group == null) {
      // No group: the project properties of the global template, else of the default one
      Properties p = new Properties();
      File defaults = TemplateFiles.findFile(Template.DEFAULT, new File(Settings.getContextPath()), "config/project.properties");
      if (defaults != null) load(defaults, p);
      return p;
    }
    Properties cached = CACHE.get(group.getId());
    if (cached != null) return copy(cached);
    Properties merged = new Properties();
    String template = GroupRule.getTemplate(group);
    File defaults = TemplateFiles.findFile(new Template(template), new File(Settings.getContextPath()), "config/project.properties");
    if (defaults != null) load(defaults, merged);
    // Added after the template defaults, so a key the group sets replaces the template's value.
    merged.putAll(getOverwritten(db, group));
    // Cached until setOverwritten, delete or clearCache forgets it.
    CACHE.put(group.getId(), merged);
    return copy(merged);
  }

  /**
   * @param db    the database
   * @param group a group
   * @return the properties set on the group itself
   * @throws QueryFailedException never, kept for the callers that look up the group
   * @throws IOException          if the properties file cannot be read
   */
  public static Properties getOverwritten(Database db, Group group) throws QueryFailedException, IOException {
    Properties p = new Properties();
    load(toFile(group), p);
    return p;
  }

  /**
   * Replaces the properties set on the group.
   *
   * @param group      a group
   * @param properties the properties, empty to remove them all
   * @throws IOException if the file cannot be written
   */
  public static void setOverwritten(Group group, Properties properties) throws IOException {
    File f = toFile(group);
    // An empty set removes the file instead of writing an empty one, so the group falls back to
    // the template defaults.
    if (properties.isEmpty()) {
      java.nio.file.Files.deleteIfExists(f.toPath());
    } else {
      // The groups folder may not exist yet before the first write.
      java.nio.file.Files.createDirectories(f.getParentFile().toPath());
      try (OutputStream out = new FileOutputStream(f)) {
        properties.store(out, "Properties of group " + group.getName());
      }
    }
    // Forgotten after the write, so the next get merges again from the file.
    CACHE.remove(group.getId());
  }

  /**
   * Removes the properties set on a group that is deleted.
   *
   * @param group the group
   */
  public static void delete(Group group) {
    try {
      java.nio.file.Files.deleteIfExists(toFile(group).toPath());
    } catch (IOException ex) {
      LOGGER.warn("Unable to delete the properties of group {}", group.getName(), ex);
    }
    // Forgotten even when the file could not be deleted.
    CACHE.remove(group.getId());
  }

  /**
   * Forgets every cached property.
   */
  public static void clearCache() {
    CACHE.clear();
  }

  /**
   * Forgets the cached properties after the properties of a template project changed.
   *
   * @param db       the database
   * @param template the name of the template project
   */
  public static void clearCache(Database db, String template) {
    // The groups using a template are not indexed by template: forget all.
    CACHE.clear();
  }

  private static File toFile(Group group) {
    return new File(Settings.getContextPath(), "WEB-INF/config/groups/" + group.getId() + ".properties");
  }

  private static void load(File f, Properties p) throws IOException {
    // A missing file leaves the properties unchanged, so a group without a file has only the
    // template defaults.
    if (!f.isFile()) return;
    try (InputStream in = new FileInputStream(f)) {
      p.load(in);
    }
  }

  private static Properties copy(Properties p) {
    Properties c = new Properties();
    c.putAll(p);
    return c;
  }
}
