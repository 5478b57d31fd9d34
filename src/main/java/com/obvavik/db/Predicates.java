package com.obvavik.db;

import org.jspecify.annotations.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Makes the {@link Predicate}s that callers apply to the collections of persistent objects.
 *
 * <p>Each method name says which elements it selects: "LocatorForXLink" and "XLinkForLocator"
 * predicates select the {@code LocatorForXLink} links of a locator, "Locator" predicates the
 * locators of a URI, "MemberForGroup" predicates the memberships of a member.
 */
public final class Predicates {

  /** Makes parameter names unique, so that predicates can be combined. */
  private static final AtomicLong COUNTER = new AtomicLong();

  private Predicates() {
  }

  /**
   * @param db       the open database
   * @param ordering a JDOQL ordering, for example "fragment ascending"
   * @return a predicate that selects every element, in that order
   */
  public static Predicate predicateOrderBy(Database db, String ordering) {
    Predicate p = new Predicate("", Map.of());
    p.setOrdering(ordering);
    return p;
  }

  /**
   * @param db       the open database
   * @param fragment a fragment
   * @return the locators with that fragment, ignoring case
   */
  public static Predicate predicateLocatorFragment(Database db, String fragment) {
    String p = name();
    // Both sides are lowercased, the parameter here and the column in the query, so "Intro"
    // matches "INTRO".
    return new Predicate("this.fragment.toLowerCase() == :" + p, Map.of(p, fragment.toLowerCase()));
  }

  /**
   * @param db       the open database
   * @param archived whether memberships of archived groups are included
   * @return the memberships of registered (activated) members, of live groups only unless archived,
   *         without the deregistered ones ('d' without the 'n', 's' or 'm' of a pending one)
   */
  public static Predicate predicateMemberForGroupRegistered(Database db, boolean archived) {
    // Kept: null flags, flags without 'd', or 'd' with 'n', 's' or 'm'. Example: "d" is dropped,
    // "dn" and "s" are kept.
    String filter = "this.member.activated != null && (this.editorFlags == null || this.editorFlags.indexOf(\"d\") < 0"
        + " || this.editorFlags.indexOf(\"n\") >= 0 || this.editorFlags.indexOf(\"s\") >= 0 || this.editorFlags.indexOf(\"m\") >= 0)";
    // Without archived, groups whose name starts with "archive-" are left out; with it, no
    // group-name clause is added.
    if (!archived) filter += " && !this.group.name.startsWith(\"archive-\")";
    return new Predicate(filter, Map.of());
  }

  /**
   * @param db      the open database
   * @param role    a content role
   * @param not     {@code true} to select the links whose XLink has another content role
   * @return the links whose XLink has (or has not) the content role
   */
  public static Predicate predicateLocatorForXLinkByContentRoleEquals(Database db, String role, boolean not) {
    String p = name();
    return new Predicate("this.xLink.contentRole " + (not ? "!=" : "==") + " :" + p, Map.of(p, role));
  }

  /**
   * @param db   the open database
   * @param role a content role
   * @return the links whose XLink has the content role, the newest XLink first
   */
  public static Predicate predicateLocatorForXLinkByContentrolesDescending(Database db, String role) {
    Predicate pred = predicateLocatorForXLinkByContentRoleEquals(db, role, false);
    pred.setOrdering("this.xLink.id descending");
    return pred;
  }

  /**
   * @param db    the open database
   * @param roles content roles, with SQL wildcards ('%', '_')
   * @return the links whose XLink content role is like one of them
   */
  public static Predicate predicateXLinkForLocatorContentRoleLike(Database db, String[] roles) {
    return likeAny("this.xLink.contentRole", roles);
  }

  /**
   * @param db    the open database
   * @param roles strings
   * @return the links whose role contains one of the strings
   */
  public static Predicate predicateXLinkForLocatorRoleContains(Database db, String[] roles) {
    List<String> clauses = new ArrayList<>();
    Map<String, Object> params = new HashMap<>();
    for (String role : roles) {
      String p = name();
      clauses.add("this.role.indexOf(:" + p + ") >= 0");
      params.put(p, role);
    }
    // An empty roles array gives the filter "false", which selects nothing rather than everything.
    return new Predicate(or(clauses), params);
  }

  /**
   * @param db      the open database
   * @param groupId the id of a group the XLink must belong to
   * @param status  a status
   * @param equals  {@code true} for XLinks with that status, {@code false} for XLinks without it
   * @param roles   content roles, with SQL wildcards
   * @return the links whose XLink matches all of these
   */
  public static Predicate predicateXLinkForLocatorByGroupStatusContentRoleLike(Database db, @Nullable Long groupId,
      @Nullable String status, boolean equals, String[] roles) {
    return predicateXLinkForLocatorByGroupStatusContentRoleLikeDates(db, groupId, status, equals, roles, null, null);
  }

  /**
   * @param db      the open database
   * @param groupId the id of a group the XLink must belong to
   * @param status  a status
   * @param equals  {@code true} for XLinks with that status, {@code false} for XLinks without it
   * @param roles   content roles, with SQL wildcards
   * @param before  if not null, the XLink date must be before it
   * @param after   if not null, the XLink date must be after it
   * @return the links whose XLink matches all of these
   */
  public static Predicate predicateXLinkForLocatorByGroupStatusContentRoleLikeDates(Database db, @Nullable Long groupId,
      @Nullable String status, boolean equals, String[] roles, @Nullable Date before, @Nullable Date after) {
    // An empty roles array yields "false", so no element matches whatever the other arguments are.
    Predicate pred = likeAny("this.xLink.contentRole", roles);
    if (groupId != null) {
      String p = name();
      // The variable is named after the parameter, for example gp5 with :p5, so two group clauses
      // in one query do not clash.
      pred.addPredicate(new Predicate("this.xLink.groups.contains(g" + p + ") && g" + p + ".id == :" + p, Map.of(p, groupId)));
    }
    if (status != null) {
      String p = name();
      // The null test keeps XLinks that have no status in the "without it" result.
      pred.addPredicate(new Predicate(equals ? "this.xLink.status == :" + p
          : "(this.xLink.status == null || this.xLink.status != :" + p + ")", Map.of(p, status)));
    }
    // Strict comparison: an XLink dated exactly at the bound is excluded.
    if (before != null) {
      String p = name();
      pred.addPredicate(new Predicate("this.xLink.date < :" + p, Map.of(p, before)));
    }
    // Strict comparison: an XLink dated exactly at the bound is excluded.
    if (after != null) {
      String p = name();
      pred.addPredicate(new Predicate("this.xLink.date > :" + p, Map.of(p, after)));
    }
    return pred;
  }

  private static Predicate likeAny(String field, String[] patterns) {
    List<String> clauses = new ArrayList<>();
    Map<String, Object> params = new HashMap<>();
    for (String pattern : patterns) {
      String p = name();
      // Only a pattern containing '%' or '_' becomes a regex match, so a literal underscore in a
      // role also acts as a wildcard; "note" uses ==, "note%" uses matches().
      if (pattern.indexOf('%') >= 0 || pattern.indexOf('_') >= 0) {
        clauses.add(field + ".matches(:" + p + ")");
        params.put(p, DatabaseQuery.likeToRegex(pattern));
      } else {
        clauses.add(field + " == :" + p);
        params.put(p, pattern);
      }
    }
    return new Predicate(or(clauses), params);
  }

  private static String or(List<String> clauses) {
    // "false" rather than "", because an empty filter in Predicate means no restriction at all.
    if (clauses.isEmpty()) return "false";
    return "(" + String.join(" || ", clauses) + ")";
  }

  private static String name() {
    // Gives p1, p2, ...; the counter is shared across threads and never reset, so names stay
    // unique within the process.
    return "p" + COUNTER.incrementAndGet();
  }
}
