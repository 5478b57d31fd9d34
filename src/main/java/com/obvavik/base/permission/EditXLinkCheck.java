package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

/**
 * Changing a link (a comment, task or edit): its author, the managers of its groups (or of their
 * projects) and administrators. Changing what records its creation (author, date), as moderators
 * do, is left to managers and administrators.
 */
public final class EditXLinkCheck extends PermissionCheck {

  private final @Nullable URI uri;

  private final @Nullable XLink xlink;

  /**
   * False by default, so an author may make ordinary edits unless the caller asks for the creation
   * record to change.
   */
  private boolean changeCreated = false;

  /**
   * @param uri   the URI the link belongs to, may be null
   * @param xlink the link, may be null (then nobody passes)
   */
  public EditXLinkCheck(@Nullable URI uri, @Nullable XLink xlink) {
    this.uri = uri;
    this.xlink = xlink;
  }

  /**
   * @param changeCreated whether what records the creation of the link is changed too
   */
  public void setChangeCreated(boolean changeCreated) {
    this.changeCreated = changeCreated;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    XLink xl = this.xlink;
    if (memberId == null || xl == null) return false;
    // Managers of any of the link's groups pass first and are also recorded as editing every link.
    // The changeCreated flag never limits them.
    if (Access.managesAny(XLinkRule.getGroups(xl), details)) {
      perm.setEditAllXLinks(true);
      return true;
    }
    // Authors never change what records the creation, and nobody else passes beyond this point.
    if (this.changeCreated || !Access.isAuthor(xl, memberId)) return false;
    // The author still needs to see what the link is attached to
    URI u = this.uri;
    // Without a URI there is nothing to see, so the author passes.
    return u == null || Access.canViewURI(db, memberId, details, u);
  }
}
