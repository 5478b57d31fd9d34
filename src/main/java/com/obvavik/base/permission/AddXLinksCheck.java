package com.obvavik.base.permission;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

/**
 * Adding comments (links) in groups. In a group that is not archived: everyone when its commenting
 * is public (flag 'h'), its contributors when commenting is for contributors (flag 'k'), otherwise
 * its members; managers of its projects and administrators always. On a URI, the requester must
 * also see the URI, and comment in each group named or, with none named, in one of the URI's
 * groups.
 *
 * <p>The permissions record whether the requester may set the groups of the comment (a
 * contributor) and edit all comments (a manager).
 */
public final class AddXLinksCheck extends PermissionCheck {

  /** Group flag: anyone may comment. */
  private static final char PUBLIC_COMMENTING_FLAG = 'h';

  /** Group flag: only contributors may comment. */
  private static final char CONTRIBUTOR_COMMENTING_FLAG = 'k';

  private final @Nullable Group group;

  private final @Nullable URI uri;

  private final @Nullable String url;

  private final @Nullable String groups;

  /**
   * @param group the group, may be null (then nobody passes)
   */
  public AddXLinksCheck(@Nullable Group group) {
    this(group, null, null, null);
  }

  /**
   * @param uri    the URI commented, may be null (then nobody passes)
   * @param groups the names of the groups of the comment, comma separated; null for the URI's groups
   */
  public AddXLinksCheck(@Nullable URI uri, @Nullable String groups) {
    this(null, uri, null, groups);
  }

  /**
   * @param url    the URL of the URI commented, may be null (then nobody passes)
   * @param groups the names of the groups of the comment, comma separated; null for the URI's groups
   */
  public AddXLinksCheck(@Nullable String url, @Nullable String groups) {
    this(null, null, url, groups);
  }

  private AddXLinksCheck(@Nullable Group group, @Nullable URI uri, @Nullable String url, @Nullable String groups) {
    this.group = group;
    this.uri = uri;
    this.url = url;
    this.groups = groups;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    Group g = this.group;
    // When a group is given, the URI, URL and group names are ignored.
    if (g != null) return canComment(g, memberId, details, perm);
    URI u = this.uri;
    if (u == null && this.url != null) {
      URL parsed = Access.toURL(this.url);
      // A URL that does not parse refuses outright.
      if (parsed == null) return false;
      u = Access.uriFor(db, parsed);
    }
    if (u != null && !Access.canViewURI(db, memberId, details, u)) return false;
    Collection<Group> targets = new ArrayList<>();
    if (this.groups != null && !this.groups.isBlank()) {
      // Names are trimmed, so "a, b" names the groups "a" and "b"; one unknown name refuses the
      // whole request.
      for (String name : this.groups.split(",")) {
        Group named = DatabaseQuery.getGroupByName(db, name.trim());
        if (named == null) return false;
        targets.add(named);
      }
      // Every name is resolved before any group is checked, so an unknown name refuses before
      // roles are recorded in perm; then every named group must allow commenting.
      for (Group target : targets) {
        if (!canComment(target, memberId, details, perm)) return false;
      }
      return true;
    }
    // Without named groups a URI is needed, since its groups are the targets.
    if (u == null) return false;
    boolean any = false;
    // There is no early exit: each group that allows commenting records its roles, so perm covers
    // all of the URI's groups. A URI with no groups refuses.
    for (Group target : Access.groupsOf(db, u)) {
      if (canComment(target, memberId, details, perm)) any = true;
    }
    return any;
  }

  /**
   * The order matters: administrators and managers pass even in archived groups; archiving stops
   * everyone else, public commenting included; anonymous requesters pass only with public
   * commenting.
   */
  private static boolean canComment(Group group, @Nullable Long memberId, UserDetails details, Permissions perm) {
    String name = group.getName();
    if (name == null) return false;
    boolean allowed;
    if (Access.isAdmin(details) || Access.isManager(group, details)) {
      allowed = true;
    } else if (GroupRule.isArchived(group)) {
      allowed = false;
    } else if (group.hasFlag(PUBLIC_COMMENTING_FLAG)) {
      allowed = true;
    } else if (memberId == null) {
      allowed = false;
    } else if (group.hasFlag(CONTRIBUTOR_COMMENTING_FLAG)) {
      allowed = MemberRule.isContributorForGroup(details, name);
    } else {
      List<String> names = MemberRule.getGroupnames(details);
      // Without a commenting flag, members of the group pass, and so does anyone signed in when
      // the group is public.
      allowed = names.contains(name) || GroupRule.isPublicGroup(name);
    }
    // Roles are recorded only when commenting is allowed, so a refused group leaves perm as it
    // was.
    if (allowed) Access.recordRoles(perm, group, details);
    return allowed;
  }
}
