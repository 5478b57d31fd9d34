package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

/**
 * Archiving or unarchiving a URI in a group: a document as for {@link EditURICheck}; a folder,
 * which archives all it holds, needs a manager of the group (or of one of its projects) or an
 * administrator.
 */
public final class ArchiveURICheck extends PermissionCheck {

  private final @Nullable URI uri;

  private final @Nullable Group group;

  /**
   * @param uri   the URI, may be null (then nobody passes)
   * @param group the group, may be null (then any group of the URI)
   */
  public ArchiveURICheck(@Nullable URI uri, @Nullable Group group) {
    this.uri = uri;
    this.group = group;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    URI u = this.uri;
    // The edit right comes first for documents and folders alike, so it may record permissions
    // even when the folder rule then refuses.
    if (u == null || !new EditURICheck(this.group, u).check(memberId, details, db, perm)) return false;
    if (!u.isFolder() || Access.isAdmin(details)) return true;
    Group g = this.group;
    // With no group given, managing any one of the URI's groups is enough to archive a folder.
    return g != null ? Access.isManager(g, details) : Access.managesAny(Access.groupsOf(db, u), details);
  }
}
