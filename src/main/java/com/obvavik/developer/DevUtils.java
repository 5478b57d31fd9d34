package com.obvavik.developer;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.FileFilter;
import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * Helpers deciding whether developer tools may view or edit template files.
 */
final class DevUtils {

  private DevUtils() {
  }

  /**
   * Excludes unreadable and hidden files, and any name starting with a dot.
   */
  static final FileFilter READABLE_AND_VISIBLE = f -> f.canRead() && !f.isHidden() && f.getName().indexOf('.') != 0;

  /**
   * Checks if the file can be modified.
   *
   * @param db       The database.
   * @param location The location of the file.
   * @param project  An optional project.
   * @return {@code true} if the file can be modified; {@code false} otherwise.
   * @throws QueryFailedException If thrown by the database.
   */
  public static boolean allowEditing(Database db, String location, @Nullable Group project) throws QueryFailedException {
    // Check the file is not in default template
    Template template = TemplateFactory.forLocation(location+'/');
    if (template != null && !template.isDefault()) {
      // Check the project is the same
      if (project != null) {
        // With a project given, editing is allowed only when its name equals the template name.
        if (project.getName().equals(template.name()))
          return true;
      } else {
        // Without a project, the template name must belong to an existing group that is a project.
        Group p = DatabaseQuery.getGroupByName(db, template.name());
        if (p != null && GroupRule.isProject(p))
          return true;
      }
    }
    return false;
  }

  /**
   * Checks if the file can be viewed.
   *
   * @param location The location of the file.
   * @param  projects The projects of the member.
   * @return {@code true} if the file can be viewed; {@code false} otherwise.
   */
  public static boolean allowViewing(String location, Collection<Group> projects) {
    // Check the file is in protected zone
    Template template = TemplateFactory.forLocation(location);
    // Locations outside any template can never be viewed.
    if (template == null)
      return false;
    // Default and global templates can always be viewed
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    // Custom templates other than the global one are visible only to members of the project with
    // the same name.
    if (!template.isDefault() && !template.name().equals(globalTemplate)) {
      for (Group p : projects) {
        if (p.getName().equals(template.name()))
          return true;
      }
      return false;
    }
    return true;
  }

}
