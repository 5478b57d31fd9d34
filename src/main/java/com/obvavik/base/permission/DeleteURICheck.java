package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

/**
 * Deleting a URI: an external URL needs {@link EditAllURLsCheck}; a document or folder needs a
 * manager of the group (or of one of its projects), or of one of the URI's groups without a group,
 * or an administrator.
 */
public final class DeleteURICheck extends PermissionCheck {

  private final @Nullable Group group;

  private final @Nullable URI uri;

  /**
   * @param uri the URI, may be null (then nobody passes)
   */
  public DeleteURICheck(@Nullable URI uri) {
    this(null, uri);
  }

  /**
   * @param group the group the URI is deleted from, may be null (then any of its groups)
   * @param uri   the URI, may be null (then nobody passes)
   */
  public DeleteURICheck(@Nullable Group group, @Nullable URI uri) {
    this.group = group;
    this.uri = uri;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    URI u = this.uri;
    if (memberId == null || u == null) return false;
    // External URLs skip the group rules: only the edit-all-URLs right decides, and being an
    // administrator counts only through that right.
    if (URIs.isExternal(u)) return Access.canEditAllURLs(db, details);
    if (Access.isAdmin(details)) return true;
    Group g = this.group;
    // Without a group, managing any one of the URI's groups is enough, and no group is tested for
    // being archived on this path.
    if (g == null) return Access.managesAny(Access.groupsOf(db, u), details);
    // With a group, all three must hold: the group is not archived, the requester manages it, and
    // the URI belongs to it.
    return !GroupRule.isArchived(g) && Access.isManager(g, details) && Access.inGroup(db, g, u);
  }
}
