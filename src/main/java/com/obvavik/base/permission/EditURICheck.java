package com.obvavik.base.permission;

import java.net.URL;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

/**
 * Changing the documents and folders of a group: its contributors and managers while it is not
 * archived, and administrators. With a URI, the URI must belong to the group (or, without a group,
 * the requester must edit in one of its groups); an external URL needs {@link EditAllURLsCheck}.
 * A URL that is not stored yet is judged by the group folders it lies in.
 */
public final class EditURICheck extends PermissionCheck {

  private final @Nullable Group group;

  private final @Nullable URI uri;

  private final @Nullable String url;

  private final @Nullable GroupURI folder;

  /**
   * True only from the group-only constructor. Then editing in the group decides alone, and the
   * URI, URL and folder are ignored.
   */
  private final boolean any;

  /**
   * @param group the group whose documents are changed, may be null (then nobody passes)
   */
  public EditURICheck(@Nullable Group group) {
    this(group, null, null, null, true);
  }

  /**
   * @param uri the URI, may be null (then nobody passes)
   */
  public EditURICheck(@Nullable URI uri) {
    this(null, uri, null, null, false);
  }

  /**
   * @param group the group the URI is changed in, may be null (then any of its groups)
   * @param uri   the URI, may be null (then nobody passes)
   */
  public EditURICheck(@Nullable Group group, @Nullable URI uri) {
    this(group, uri, null, null, false);
  }

  /**
   * @param group the group the URL is changed in, may be null (then any of its groups)
   * @param url   the URL of the URI or folder, may be null (then nobody passes)
   */
  public EditURICheck(@Nullable Group group, @Nullable String url) {
    this(group, null, url, null, false);
  }

  /**
   * @param folder a group folder, changed by those who edit in one of its groups
   */
  public EditURICheck(@Nullable GroupURI folder) {
    this(null, null, null, folder, false);
  }

  private EditURICheck(@Nullable Group group, @Nullable URI uri, @Nullable String url, @Nullable GroupURI folder,
      boolean any) {
    this.group = group;
    this.uri = uri;
    this.url = url;
    this.folder = folder;
    this.any = any;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    if (memberId == null) return false;
    boolean allowed = allowed(details, db);
    // Roles are recorded only when the check passes and a group was given. A refusal leaves the
    // permissions untouched.
    if (allowed && this.group != null) Access.recordRoles(perm, this.group, details);
    return allowed;
  }

  private boolean allowed(UserDetails details, Database db) throws DatabaseException {
    Group g = this.group;
    if (this.any) return Access.canEditInGroup(g, details);
    GroupURI f = this.folder;
    // A folder is judged on its own groups. Any of them is enough, and the group, URI and URL
    // fields are not consulted.
    if (f != null) {
      if (Access.isAdmin(details)) return true;
      for (Group fg : f.getGroupsCol()) {
        if (Access.canEditInGroup(fg, details)) return true;
      }
      return false;
    }
    URI u = this.uri;
    // A URL is first resolved to its stored URI. Only when none is stored do the group rules below
    // decide alone.
    if (u == null && this.url != null) {
      URL parsed = Access.toURL(this.url);
      // A URL that cannot be parsed is refused outright, administrators included.
      if (parsed == null) return false;
      u = Access.uriFor(db, parsed);
      if (u == null) {
        // Without a group, the default group for the URL stands in for it.
        if (g == null) return Access.canEditInGroup(URIRule.getDefaultGroupForURL(db, parsed), details);
        return Access.canEditInGroup(g, details) && (Access.isAdmin(details) || Access.inGroupFolders(parsed, g));
      }
    }
    if (u == null) return false;
    // Without a group, or for an external URL, the URI's own edit rule decides. For an external
    // URL this happens even when a group was given.
    if (g == null || URIs.isExternal(u)) return Access.canEditURI(db, details, u);
    // Even an administrator must edit in the group. Only group membership of the URI is waived for
    // them.
    return Access.canEditInGroup(g, details) && (Access.isAdmin(details) || Access.inGroup(db, g, u));
  }
}
