package com.obvavik.base.rule;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The rules of members: names, activation and the roles they hold in groups.
 *
 * <p>The roles of a member come as a map of group names to the editor flags of their memberships
 * ({@link UserDetails#flags()}): 'c' contributor, 'a' approver, 'g' manager (approvers and
 * managers are contributors too). Flag 'd' (deregistered or waiting), and 'n' and 's' (invited),
 * mark a membership that is not active.
 */
public final class MemberRule {

  /** The editor flag of contributors. */
  static final char CONTRIBUTOR_FLAG = 'c';

  /** The editor flag of approvers. */
  static final char APPROVER_FLAG = 'a';

  /** The editor flag of managers. */
  static final char MANAGER_FLAG = 'g';

  /** The editor flags of a project or group manager. */
  static final String MANAGER_FLAGS = "" + CONTRIBUTOR_FLAG + MANAGER_FLAG;

  /** Submit preference of a member on vacation. */
  private static final char VACATION_PREF = 'v';

  private MemberRule() {
  }

  /**
   * @param member a member
   * @return "first-name surname", or the username when the member has no name
   */
  public static String getFullName(Member member) {
    String first = member.getFirstName() == null ? "" : member.getFirstName().trim();
    String last = member.getSurname() == null ? "" : member.getSurname().trim();
    // Both parts are trimmed before joining, so first name " Ann " with no surname gives "Ann".
    String full = (first + " " + last).trim();
    // With no name and no username, String.valueOf returns "null".
    return full.isEmpty() ? String.valueOf(member.getUsername()) : full;
  }

  /**
   * @param member a member
   * @return whether the member has an email address
   */
  public static boolean hasEmail(Member member) {
    String email = member.getEmail();
    // The '@' must follow at least one character, so "@host" does not count.
    return email != null && email.indexOf('@') > 0;
  }

  /**
   * @param member a member
   * @return whether the member's account was activated
   */
  public static boolean isMemberActivated(Member member) {
    return member.getActivated() != null;
  }

  /**
   * @param member a member
   * @return whether the member is on vacation (and gets no notifications)
   */
  public static boolean onVacation(Member member) {
    return member.hasSubmitPref(VACATION_PREF);
  }

  /**
   * @param db     the database
   * @param author a username, an email address or a member ID
   * @return the member, null if none matches
   * @throws QueryFailedException if a query fails
   */
  public static @Nullable Member getMember(Database db, String author) throws QueryFailedException {
    // The lookups are tried in order: username, then email, then ID.
    Member m = DatabaseQuery.getMemberByUsername(db, author);
    if (m == null && author.indexOf('@') > 0) m = DatabaseQuery.getMemberByEmail(db, author);
    // Digit strings of 18 characters at most cannot overflow Long.valueOf, because the largest
    // long, 9223372036854775807, has 19 digits. Empty text is excluded because allMatch is true on
    // an empty stream.
    if (m == null && !author.isEmpty() && author.length() < 19 && author.chars().allMatch(Character::isDigit)) {
      m = DatabaseQuery.getMemberById(db, Long.valueOf(author));
    }
    return m;
  }

  // Roles
  // ----------------------------------------------------------------------------------------------

  /**
   * @param flags editor flags of a membership
   * @return whether the membership is active (not deregistered, invited or waiting)
   */
  static boolean isActive(@Nullable String flags) {
    // Null flags count as not active. 'm' is not checked here, unlike in isDeletedMember.
    return flags != null && flags.indexOf('d') < 0 && flags.indexOf('n') < 0 && flags.indexOf('s') < 0;
  }

  /**
   * @param flags editor flags of a membership
   * @param flag  the flag of a role
   * @return whether the active membership holds the role
   */
  static boolean hasRole(@Nullable String flags, char flag) {
    // isActive is true only for non-null flags, so indexOf is never called on null.
    return isActive(flags) && flags.indexOf(flag) >= 0;
  }

  static boolean isContributor(@Nullable String flags) {
    // Any of 'c', 'g' or 'a' makes a contributor, so managers and approvers without 'c' still
    // count.
    return hasRole(flags, CONTRIBUTOR_FLAG) || hasRole(flags, MANAGER_FLAG) || hasRole(flags, APPROVER_FLAG);
  }

  /**
   * @param flags the memberships of a user (group name to editor flags)
   * @return whether the user is an active member of the administrators' group
   */
  public static boolean isAdministrator(Map<String, String> flags) {
    // Any active membership of the administrators' group counts, whatever its role flags. A
    // missing entry gives null and so false.
    return isActive(flags.get(GroupRule.ADMIN_GROUP));
  }

  /**
   * @param db     the database
   * @param member a member, may be null
   * @return whether the member is an active member of the administrators' group
   * @throws QueryFailedException if a query fails
   */
  public static boolean isAdministrator(Database db, @Nullable Member member) throws QueryFailedException {
    if (member == null || member.getId() == null) return false;
    Group admin = DatabaseQuery.getGroupByName(db, GroupRule.ADMIN_GROUP);
    if (admin == null) return false;
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, admin.getId(), member.getId());
    // Unlike in isActive, a record with no editor flags counts as active here.
    return mfg != null && (mfg.getEditorFlags() == null || isActive(mfg.getEditorFlags()));
  }

  /**
   * @param userdetails the details of a user
   * @return the names of the groups the user is an active member of
   */
  public static List<String> getGroupnames(UserDetails userdetails) {
    List<String> names = new ArrayList<>();
    for (Map.Entry<String, String> e : userdetails.flags().entrySet()) {
      // Here too a group with null flags is listed.
      if (e.getValue() == null || isActive(e.getValue())) names.add(e.getKey());
    }
    return names;
  }

  /**
   * @param userdetails the details of a user
   * @return the names of the groups the user manages
   */
  public static List<String> getManagerGroupnames(UserDetails userdetails) {
    List<String> names = new ArrayList<>();
    for (Map.Entry<String, String> e : userdetails.flags().entrySet()) {
      if (hasRole(e.getValue(), MANAGER_FLAG)) names.add(e.getKey());
    }
    return names;
  }

  /**
   * @param userdetails the details of a user
   * @param group       a group name
   * @return whether the user is a contributor (or manager or approver) of the group, or an administrator
   */
  public static boolean isContributorForGroup(UserDetails userdetails, String group) {
    // An administrator counts even when the map has no entry for the group.
    return isContributor(userdetails.flags().get(group)) || isAdministrator(userdetails.flags());
  }

  /**
   * @param userdetails the details of a user
   * @param groups      groups
   * @return whether the user is a contributor of at least one of the groups, or an administrator
   */
  public static boolean isContributorForGroups(UserDetails userdetails, Collection<Group> groups) {
    for (Group g : groups) {
      // Group names missing from the map give null flags and so no role.
      if (isContributor(userdetails.flags().get(g.getName()))) return true;
    }
    // An administrator counts even when none of the groups matches.
    return isAdministrator(userdetails.flags());
  }

  /**
   * @param userdetails the details of a user
   * @param group       a group name
   * @return whether the user manages the group
   */
  public static boolean isManagerForGroup(UserDetails userdetails, String group) {
    return hasRole(userdetails.flags().get(group), MANAGER_FLAG);
  }

  /**
   * @param userdetails the details of a user
   * @param groups      groups
   * @return whether the user manages at least one of the groups
   */
  public static boolean isManagerForGroups(UserDetails userdetails, Collection<Group> groups) {
    for (Group g : groups) {
      if (isManagerForGroup(userdetails, g.getName())) return true;
    }
    return false;
  }

  /**
   * @param userdetails the details of a user
   * @param group       a group name
   * @return whether the user is an approver of the group
   */
  public static boolean isApproverForGroup(UserDetails userdetails, String group) {
    return hasRole(userdetails.flags().get(group), APPROVER_FLAG);
  }

  /**
   * @param project a project name
   * @param flags   the memberships of a user
   * @return whether the user manages the project or one of its parent projects
   */
  public static boolean isProjectManager(String project, Map<String, String> flags) {
    // This walks up the parent projects until getParentProjectName gives null, and the first
    // managed one wins.
    for (String p = project; p != null; p = GroupRule.getParentProjectName(p)) {
      if (hasRole(flags.get(p), MANAGER_FLAG)) return true;
    }
    return false;
  }

  /**
   * @param flags   the memberships of a user
   * @param project a project name, may be null
   * @return whether the user manages the project or one of its parent projects
   */
  public static boolean isManagerForProject(Map<String, String> flags, @Nullable String project) {
    return project != null && isProjectManager(project, flags);
  }

  /**
   * @param db    the database
   * @param flags the memberships of a user
   * @param uriId a URI ID
   * @param flag  the editor flags required
   * @return whether the user holds the flags in one of the groups of the URI, or is an administrator
   * @throws QueryFailedException if the query fails
   */
  public static boolean isContributorForURIIdFlag(Database db, Map<String, String> flags, long uriId, String flag)
      throws QueryFailedException {
    // Administrators pass without the query.
    if (isAdministrator(flags)) return true;
    for (Group g : DatabaseQuery.getGroupsByURIIdCol(db, uriId)) {
      String f = flags.get(g.getName());
      // This skips groups the user is not an active member of, so f is non-null past this point.
      if (!isActive(f)) continue;
      boolean all = true;
      // Every character of flag must be present, in any order: "ca" matches "gca" but not "cg". An
      // empty flag matches any active membership.
      for (char c : flag.toCharArray()) all &= f.indexOf(c) >= 0;
      if (all) return true;
    }
    return false;
  }
}
