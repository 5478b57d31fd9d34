package com.obvavik.db.util;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helpers for groups.
 */
public final class Groups {

  private Groups() {
  }

  /**
   * @param group a group
   * @return the default folder path of the group: the site prefix, then the group name with each '-'
   *         as '/', ending with '/' (for example "/ps/acme/docs/" for "acme-docs")
   */
  public static String getDefaultPath(Group group) {
    // "acme-docs" gives prefix + "/acme/docs/". String.valueOf writes a null name as "null"
    // instead of throwing.
    return GlobalSettings.getSitePrefix() + "/" + String.valueOf(group.getName()).replace('-', '/') + "/";
  }

  /**
   * @param groups groups
   * @return their names, in the same order
   */
  public static List<String> getGroupNames(Collection<Group> groups) {
    // Keeps the collection's iteration order, null names included.
    List<String> names = new ArrayList<>(groups.size());
    for (Group g : groups) {
      names.add(g.getName());
    }
    return names;
  }
}
