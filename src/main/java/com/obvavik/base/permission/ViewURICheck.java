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
 * Seeing a URI (a document or folder, or an external URL): external URLs are seen by every
 * signed-in member; other URIs by those who may see one of their groups (see
 * {@link ViewGroupCheck}). With a group, the URI must belong to that group and the requester must
 * see that group. A URL that is not stored yet is judged by the group folders it lies in.
 */
public final class ViewURICheck extends PermissionCheck {

  private final @Nullable Group group;

  private final @Nullable URI uri;

  private final @Nullable String url;

  private final @Nullable GroupURI folder;

  /**
   * @param uri the URI, may be null (then nobody passes)
   */
  public ViewURICheck(@Nullable URI uri) {
    this(null, uri, null, null);
  }

  /**
   * @param group the group the URI is seen in, may be null (then any of its groups)
   * @param uri   the URI, may be null (then those who see the group pass, nobody without group)
   */
  public ViewURICheck(@Nullable Group group, @Nullable URI uri) {
    this(group, uri, null, null);
  }

  /**
   * @param url the URL of the URI, may be null (then nobody passes)
   */
  public ViewURICheck(@Nullable String url) {
    this(null, null, url, null);
  }

  /**
   * @param group the group the URL is seen in, may be null (then any of its groups)
   * @param url   the URL of the URI or folder, may be null (then nobody passes)
   */
  public ViewURICheck(@Nullable Group group, @Nullable String url) {
    this(group, null, url, null);
  }

  /**
   * @param folder a group folder, seen by those who see one of its groups
   */
  public ViewURICheck(@Nullable GroupURI folder) {
    this(null, null, null, folder);
  }

  private ViewURICheck(@Nullable Group group, @Nullable URI uri, @Nullable String url, @Nullable GroupURI folder) {
    this.group = group;
    this.uri = uri;
    this.url = url;
    this.folder = folder;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    // A folder is judged on its own groups alone. The other fields are unset on this path, since
    // only the folder constructor sets it.
    GroupURI f = this.folder;
    if (f != null) {
      if (Access.isAdmin(details)) return true;
      for (Group g : f.getGroupsCol()) {
        if (Access.canViewGroup(g, details)) return true;
      }
      return false;
    }
    Group g = this.group;
    URI u = this.uri;
    // A URL is resolved to its stored URI first. A URL nobody stored is judged by its group or
    // default group below.
    if (u == null && this.url != null) {
      URL parsed = Access.toURL(this.url);
      // A URL that cannot be parsed is refused, administrators included.
      if (parsed == null) return false;
      u = Access.uriFor(db, parsed);
      if (u == null) {
        // Without a group, the default group for the URL stands in for it.
        if (g == null) return Access.canViewGroup(URIRule.getDefaultGroupForURL(db, parsed), details);
        return Access.canViewGroup(g, details) && (Access.isAdmin(details) || Access.inGroupFolders(parsed, g));
      }
    }
    // no URI asked for: seeing the group is enough
    if (u == null) return g != null && this.url == null && Access.canViewGroup(g, details);
    // Without a group, or for an external URL, the URI's own view rule decides, even when a group
    // was given. It receives the possibly null member ID.
    if (g == null || URIs.isExternal(u)) return Access.canViewURI(db, memberId, details, u);
    // Administrators must still see the group. Only group membership of the URI is waived for
    // them.
    return Access.canViewGroup(g, details) && (Access.isAdmin(details) || Access.inGroup(db, g, u));
  }
}
