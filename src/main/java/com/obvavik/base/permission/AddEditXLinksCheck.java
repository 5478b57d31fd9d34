package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

/**
 * Editing the content of a document (fragments, structure, notes on edits), which is recorded as
 * edit links: as for {@link EditURICheck} on the URI in the group.
 */
public final class AddEditXLinksCheck extends PermissionCheck {

  /**
   * The whole rule lives in EditURICheck, built once here, so changing who may edit a document
   * also changes who may add edit links.
   */
  private final EditURICheck edit;

  /**
   * @param group the group the document is edited in, may be null (then any of its groups)
   * @param uri   the document, may be null (then nobody passes)
   */
  public AddEditXLinksCheck(@Nullable Group group, @Nullable URI uri) {
    this.edit = new EditURICheck(group, uri);
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    // The same member, details, database and permissions are passed on, so whatever EditURICheck
    // records in perm holds for this check.
    return this.edit.check(memberId, details, db, perm);
  }
}
