package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

/**
 * Configuring a project (its template files, labels, publications and group folders), for a
 * group of that project: the managers of the project whose template the group uses, or of the
 * group's own projects, and administrators.
 */
public final class ConfigureProjectCheck extends PermissionCheck {

  private final @Nullable Group group;

  /**
   * @param group the group, may be null (then nobody passes)
   */
  public ConfigureProjectCheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    Group g = this.group;
    if (memberId == null || g == null) return false;
    // Managers of the group itself pass without looking at its template.
    if (Access.isAdmin(details) || Access.isManager(g, details)) return true;
    // The member flags are matched against the project of the group's template, so a manager of
    // that project passes without managing the group.
    return MemberRule.isManagerForProject(details.flags(), GroupRule.getTemplate(g));
  }
}
