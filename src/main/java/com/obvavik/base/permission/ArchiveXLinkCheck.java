package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

/**
 * Archiving a link (a comment or a draft edit): as for {@link EditXLinkCheck}, its author, the
 * managers of its groups and administrators.
 */
public final class ArchiveXLinkCheck extends PermissionCheck {

  /**
   * Archiving a link follows the link edit rule exactly, so a change to EditXLinkCheck changes who
   * may archive.
   */
  private final EditXLinkCheck edit;

  /**
   * @param uri   the URI the link belongs to, may be null
   * @param xlink the link, may be null (then nobody passes)
   */
  public ArchiveXLinkCheck(@Nullable URI uri, @Nullable XLink xlink) {
    this.edit = new EditXLinkCheck(uri, xlink);
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    // Any permissions EditXLinkCheck records land in the same perm.
    return this.edit.check(memberId, details, db, perm);
  }
}
