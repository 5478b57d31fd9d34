package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

/**
 * Making, archiving or reverting to a version of a document: as for {@link EditURICheck} on the
 * URI in the group.
 */
public final class AddVersionCheck extends PermissionCheck {

  /**
   * Versions follow the document edit rule exactly, so a change to EditURICheck changes who may
   * make, archive or revert versions.
   */
  private final EditURICheck edit;

  /**
   * @param group the group, may be null (then any group of the URI)
   * @param uri   the document, may be null (then nobody passes)
   */
  public AddVersionCheck(@Nullable Group group, @Nullable URI uri) {
    this.edit = new EditURICheck(group, uri);
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    // Any permissions EditURICheck records land in the same perm.
    return this.edit.check(memberId, details, db, perm);
  }
}
