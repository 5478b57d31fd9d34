package com.obvavik.group;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.CreateProjectCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A generator to list all the projects the requesting member has access to.
 *
 * Note: this won't return the name prefix of the project, but the name of the underlying group.
 *
 * @see UserDetailsManager
 */
@Requires(database = true, member = true)
@Output(types = { OutputType.JSON, OutputType.XML })
public final class ListProjects implements Generator, SingleCheck {

  /**
   * Default maximum number of results.
   */
  private static final long DEFAULT_MAX_NB = 1000;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Listing for the server needs project-creation rights, while the default case only needs
    // permission to view the member.
    boolean server = "server".equals(req.getParameter(StandardParameters.for_));
    if (server) return new CreateProjectCheck(req.getHttpServletRequest());
    else return new ViewMemberCheck(req.getMember());
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Member m = req.getMember();
    assert m != null;

    // Both values are narrowed from long to int. A pagesize of 1000 with page 3 gives start 2000
    // and end 3001.
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    int page = (int) req.getParameter(StandardParameters.page, 1L);
    boolean includeGroups = req.getParameter(StandardParameters.groups, true);
    boolean server = "server".equals(req.getParameter(StandardParameters.for_));
    boolean archived = req.getParameter(StandardParameters.archived, false);
    boolean allProjects = req.getParameter(StandardParameters.allprojects, false);
    // Defaults to "children", so only direct children are returned unless another relationship
    // value is given.
    boolean children = "children".equals(req.getParameter(StandardParameters.relationship, "children"));
    Group context = allProjects ? null : req.getGroup();
    // The dash matches the project naming scheme. For example, context "acme" gives the prefix
    // "acme-", so only its subgroups match.
    String nameprefix = context == null? null : context.getName() + '-';

    List<Group> groups;

    if (server) {
      // The last argument is true here, unlike in ListProjectsAsTree.
      groups = DatabaseQuery.getGroupsByNameprefix(db, page, pagesize, nameprefix, archived, !children, includeGroups, true);
    } else {
      groups = new ArrayList<>();
      // Find only registered projects/groups
      List<String> groupnames = MemberRule.getGroupnames(new UserDetailsManager().get(db, m.getId(), archived));
      // Limit the results size
      if (groupnames.size() > pagesize) {
        // Sort alphabetically
        Collections.sort(groupnames);
      }
      // Go through all the groups
      int i = 0;
      int start = pagesize * (page - 1);
      // One row past the page is kept so that a later "limitreached" flag can signal a next page.
      // With pagesize 10 and page 1, rows 0 to 10 are kept, which is 11 groups.
      int end   = pagesize * (page + 0) + 1; // we need to know if we have a next page, so add one more
      for (String groupname : groupnames) {
        if (isGroupVisible(groupname, nameprefix, children)) {
          Group group = DatabaseQuery.getGroupByName(db, groupname);
          // The counter i advances only for groups that pass every filter, so page offsets count
          // matching groups, not raw names.
          if (group != null && archived == GroupRule.isArchived(group) && (includeGroups || GroupRule.isProject(group))) {
            if (i >= start && i < end) {
              groups.add(group);
            }
            i++;
          }
        }
      }
    }

    // write output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("projects");
    if (!server)
      out.field("for", m.getUsername());

    // Results was limited
    if (groups.size() > pagesize) {
      out.field("limitreached", true);
    }

    int nb = 0;
    out.startCollection("projects", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Group g : groups) {
      // The look-ahead row is counted but never written.
      if (nb < pagesize) {
        out.writeGroup(g, true, false, false);
      }
      nb++;
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  /**
   * Checks if the group is visible to the system admin.
   *
   * @param name        The name of the group
   * @param prefix      The prefix of the parent to check
   * @param children    Whether to only return children
   *
   * @return <code>true</code> if it is
   */
  private static boolean isGroupVisible(String name, @Nullable String prefix, boolean children) {
    // Exclude admin and public
    return !"admin".equals(name) && !"public".equals(name)
        && (
            // Child could be any group so long as no other parent
              (prefix == null && (name.indexOf('-') == -1 || !children))
              // Child could be any subgroup so long that it is a child of the project
              || (prefix != null && name.startsWith(prefix) && (name.substring(prefix.length()).indexOf('-') == -1 || !children))
        );
  }
}
