package com.obvavik.group;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.CreateProjectCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicate;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A generator to list all the projects the requesting member has access to, as a tree.
 *
 * Projects and groups are organised by name: the parent of a group is the part of its name
 * before the last dash.
 *
 * For example the project "mypro" has the name "mypro" and its subproject "mysubpro"
 * has the name "mypro-mysubpro".
 */
@Requires(database = true, member = true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class ListProjectsAsTree implements Generator, SingleCheck {

  /**
   * Default maximum number of results.
   */
  private static final long DEFAULT_MAX_NB = 1000;

  /**
   * Name to select the main parent project (no parent project).
   */
  private static final String NO_PROJECT = "";

  private static final Comparator<Group> SORT_BY_GROUP_NAME = Comparator.comparing(Group::getName);

  private static final Comparator<Membership> SORT_BY_MEMBERSHIP_GROUP_NAME = Comparator.comparing(m -> m.getGroup().getName());

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    boolean server = "server".equals(req.getParameter(StandardParameters.for_));
    // Unlike ListProjects, the project-creation check here is built without the servlet request.
    if (server) return new CreateProjectCheck();
    else return new ViewMemberCheck(req.getMember());
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Member m = req.getMember();
    assert m != null;

    // Narrowed to int. This limit is applied to memberships or to the query, and parent projects
    // added later are not counted toward it.
    int results = (int) req.getParameter(StandardParameters.resultsize, DEFAULT_MAX_NB);
    String nameprefix = req.getParameter(StandardParameters.nameprefix);
    String relationship = req.getParameter(StandardParameters.relationship, "descendants");
    // Whether group member will be included
    boolean includeGroups = req.getParameter(StandardParameters.groups, true);
    // Whether to use all registered groups regardless of membership of this project
    boolean server = "server".equals(req.getParameter(StandardParameters.for_));
    // Whether to list all archived projects
    boolean archived = req.getParameter(StandardParameters.archived, false);
    // Whether to list only direct children
    boolean children = relationship.equals("children");

    // Used to keep track of the unique groups
    Map<String, Group> registered = new HashMap<>();
    // Values may be null when a membership is via a subgroup but has no subgroup string.
    Map<Group, @Nullable String> subgroups = new HashMap<>();

    // Optional group parameter specifying a particular project to show
    Group context = req.getParameter(StandardParameters.allprojects, false) ? null : req.getGroup();

    // Make sure nameprefix is in sync so we don't have to check it later on
    if (context != null) {
      // A nameprefix missing, or one the context name itself starts with, is replaced by the
      // context's own prefix. A nameprefix that does not extend "context-" is rejected.
      if (nameprefix == null || context.getName().startsWith(nameprefix)) {
        nameprefix = context.getName() + "-";
      } else if (!nameprefix.startsWith(context.getName() + "-")) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_NAMEPREFIX_PARAMETER, "The nameprefix parameter is not valid for project: "+context.getName());
        return;
      }
    }

    if (server) {

      // Only the first page is fetched, so results caps how many registered groups are collected.
      List<Group> grps = DatabaseQuery.getGroupsByNameprefix(db, 1, results, nameprefix, archived, !children, includeGroups, false);
      for (Group group : grps) {
        registered.put(group.getName(), group);
      }

    } else {

      // Find only registered projects/groups
      Predicate p = Predicates.predicateMemberForGroupRegistered(db, archived);
      // Ordering by group name at the query keeps the truncation at results deterministic.
      p.setOrdering("this.group.name ascending");
      List<Membership> memberships = MemberForGroupRule.getMemberMemberships(m.getGroupsForMemberCol(p), true, db);
      // Limit the results size
      if (memberships.size() > results)
        memberships.sort(SORT_BY_MEMBERSHIP_GROUP_NAME);
      // Go through all the groups
      int total = 0;
      for (Membership membership : memberships) {
        Group group = membership.getGroup();
        // Groups past the limit are still counted, and their subgroup information is still
        // recorded below, even though they are not added.
        if (isGroupVisible(group, nameprefix, archived)) {
          if (total < results) {
           // Add the group
           registered.put(group.getName(), group);
          }
          total++;
        }
        // Keep track of groups which are subgroups
        if (membership.isSubGroupMember()) {
          subgroups.put(membership.getGroup(), membership.getSubgroupsAsString());
        }
      }

    }

    // Make sure parent projects are included
    if (!server || nameprefix != null || archived) {
      // Collected separately since the map cannot be modified while iterating over it
      Set<String> parents = new HashSet<>();
      for (String name : registered.keySet()) {
        addMissingParents(name, registered, parents);
      }
      for (String parent : parents) {
        Group group = DatabaseQuery.getGroupByName(db, parent);
        if (group != null) {
          registered.put(group.getName(), group);
        }
      }
    }

    // Here we now have our list of registered projects only (included parent projects)
    // Now we need to sort them by name to get them in the right order
    List<Group> groups = new ArrayList<>(registered.values());
    // Sorting by name places a parent before its children, because "a" sorts before "a-b". This is
    // what lets the later loop see projects before their members.
    groups.sort(SORT_BY_GROUP_NAME);

    // Now, organise by parent projects
    Map<String, List<Group>> projects = new HashMap<>();

    // The length of the context project name including the dash, to skip when looking for top level groups
    int projectLen = context != null? context.getName().length() + 1 : 0;

    List<Group> topLevel = new ArrayList<>();
    // Start at the top of the tree and insert
    for (Group g : groups) {

      // Filter out groups from other projects if filtering requested
      if (context != null && !g.getName().startsWith(context.getName() + "-")) continue;

      // The dash search starts after the context prefix. For example, with context "acme",
      // "acme-x" is top level and "acme-x-y" is not.
      if (g.getName().indexOf('-', projectLen) == -1) {
        topLevel.add(g);
      } else if (children) {
        continue; // children only
      }

      // Include the project itself if it is one
      if (GroupRule.isProject(g)) {
        projects.put(g.getName(), new ArrayList<>());
      }

      // Every dashed group is also filed under its parent, so top-level groups within a context
      // are listed in the context's bucket as well as in topLevel.
      if (g.getName().indexOf('-') != -1 && (includeGroups || GroupRule.isProject(g))) {
        String project = getParentName(g);
        List<Group> sub = projects.get(project);
        if (sub == null) {
          sub = new ArrayList<>();
          projects.put(project, sub);
        }
        sub.add(g);
      }
    }

    // Now write output
    UniversalPrinter out = res.getUniversalWriter();
    if (context != null) {
      out.startObject("project");
      out.fields(context, false, false);
    } else {
      out.startObject("projects");
      if (!server)
        out.field("for", m.getUsername());
    }

    out.startCollection("groups", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Group g : topLevel) {
      if (GroupRule.isProject(g)) {
        // A project with no members still has an empty list, because it was given one when it was
        // filed above.
        print(out, g, projects.get(g.getName()), projects, subgroups);
      } else {
        out.startObject("group");
        out.fields(g, false, false);
        String sg = subgroups.get(g);
        if (sg != null) {
          out.field("subgroups", sg);
        }
        out.endObject();
      }
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  /**
   * Recursively prints the groups to the printer.
   *
   * @param out       The output.
   * @param project   The project.
   * @param groups    Its children.
   * @param projects  The pool of all projects.
   * @param subgroups Groups that are also subgroups of another group.
   */
  private static void print(UniversalPrinter out, Group project, List<Group> groups, Map<String, List<Group>> projects, Map<Group, @Nullable String> subgroups) {
    out.startObject("project");
    out.fields(project, false, false);
    out.startCollection("groups", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Group g : groups) {
      if (GroupRule.isProject(g)) {
        // Every project reached here was given a bucket when the groups were filed, so the list
        // passed down is non-null.
        print(out, g, projects.get(g.getName()), projects, subgroups);
      } else {
        out.startObject("group");
        out.fields(g, false, false);
        String sg = subgroups.get(g);
        if (sg != null) {
          out.field("subgroups", sg);
        }
        out.endObject();
      }
    }
    out.endCollection();
    out.endObject();
  }

  /**
   * Checks if the group is visible to the system admin.
   *
   * @param group       The group itself
   * @param nameprefix  The prefix to check (optional)
   * @param archived    Whether to include archived or unarchived groups only
   *
   * @return <code>true</code> if it is
   */
  private static boolean isGroupVisible(Group group, @Nullable String nameprefix, boolean archived) {
    // Exclude admin and public
    return !"admin".equals(group.getName()) && !"public".equals(group.getName())
        && archived == GroupRule.isArchived(group)
        && (nameprefix == null || group.getName().startsWith(nameprefix));
  }

  /**
   * Returns the name of the parent group.
   *
   * @param group The group to get the name from.
   *
   * @return the name of the parent group, may be empty if the group is a parent itself.
   */
  private static String getParentName(Group group) {
    String name = group.getName();
    int dash = name.lastIndexOf('-');
    // Names without a dash map to the empty NO_PROJECT key.
    return dash != -1? name.substring(0, dash) : NO_PROJECT;
  }

  /**
   * Ensures the parent of this group is in the map.
   * If that parent is not already there, it checks that its parents are there
   * and so on until the top level.
   *
   * @param name    The group to find the parent of
   * @param groups  The list of groups to check
   * @param parents The list of parents not in <code>groups</code> but that needs to be added
   */
  private static void addMissingParents(String name, Map<String, Group> groups, Set<String> parents) {
    // Recursion stops at a dashless name or at the first ancestor already present in groups.
    int dash = name.lastIndexOf('-');
    if (dash != -1) {
      String parent = name.substring(0, dash);
      if (!groups.containsKey(parent)) {
        parents.add(parent);
        // Make sure the parent has all its parents
        addMissingParents(parent, groups, parents);
      }
    }
  }

}
