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
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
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
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Returns the list of all projects for a user.
 *
 * <h3>Parameters:</h3>
 * <ul>
 *   <li><code>pagesize</code> The number of items to return per page.</li>
 *   <li><code>page</code> The page number.</li>
 *   <li><code>nameprefix</code> filter matches group name starting with the prefix.</li>
 *   <li><code>titleprefix</code> filter matches title name starting with the prefix.</li>
 *   <li><code>for</code> Whether to list groups the current member belongs to (if the parameter is missing or a different value), groups the user manages (if "manager"), or all groups on the server (if "server").</li>
 *   <li><code>archived</code> filter controls whether archived projects are returned.</li>
 * </ul>
 */
@Requires(database=true, member=true)
@Output(types = {OutputType.JSON, OutputType.XML})
public final class FindProjects implements Generator, SingleCheck {

  // Used as the page size when none is given.
  private static final long DEFAULT_MAX_NB = 1000L;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Listing every group on the server needs create-project permission. Other listings only need
    // permission to view the member.
    if ("server".equals(req.getParameter(StandardParameters.for_)))
      return new CreateProjectCheck();
    else
      return new ViewMemberCheck(req.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

      Database     db     = req.getDatabase();
      Member        member      = req.getMember();
      assert member != null;

      int       pagesize    = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
      int       page      = (int) req.getParameter(StandardParameters.page, 1L);
      String    nameprefix    = req.getParameter(StandardParameters.nameprefix);
      String    titleprefix   = req.getParameter(StandardParameters.titleprefix);
      String    forParam     = req.getParameter(StandardParameters.for_, "member");
      boolean server     = "server".equals(forParam);
      boolean manager   = "manager".equals(forParam);
      boolean archived   = req.getParameter(StandardParameters.archived, false);

      List<Group> groups;

      if (server) {
          // return all the groups on the server
          groups = DatabaseQuery.getGroupsByNameTitleprefix(db, page, pagesize, nameprefix, titleprefix, archived, true);

      } else {
          // filter for groups the requesting member belongs to
          groups = new ArrayList<>();

          // get this members groups
          UserDetails userdetails = new UserDetailsManager().get(db, member.getId(), archived);
          List<String> groupNames = manager ? MemberRule.getManagerGroupnames(userdetails)
                                            : MemberRule.getGroupnames(userdetails);

          //order alphabetically
          Collections.sort(groupNames);

          // only return page requested
          int i = 0;
          // With pagesize 10 and page 2, start is 10 and end is 21, so up to 11 groups are
          // collected. The extra item is what signals limitreached below.
          int start = pagesize * (page - 1);
          int end = (pagesize * page) + 1;

          for (String groupName : groupNames) {
              Group group = DatabaseQuery.getGroupByName(db, groupName);
              // Filtering comes before paging, so page positions count only visible groups.
              if (!isGroupVisible(group, nameprefix, titleprefix, archived))
                  continue;
              if (i >= start && i < end) {
                if (group != null) groups.add(group);
              }
              i++;
          }
      }

      // print XML
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("projects");

      // if more than a page return flag
      if (groups.size() > pagesize)
          out.field("limitreached", true);

      // write project information
      int nb = 0;
      out.startCollection("projects", OutputPrinter.CollectionOption.JSON_ONLY);
      for (Group g : groups) {
          // only write page content
          if (nb < pagesize)
            out.writeGroup(g, true,false,false);
          nb++;
      }
      out.endCollection();
      out.endObject();
      out.flush();
  }

  private static boolean isGroupVisible(@Nullable Group group, @Nullable String nameprefix, @Nullable String titleprefix, boolean archived) {
    if (group == null) return false;
    String name  = group.getName();
    String title = Objects.toString(group.getTitle(), "").toLowerCase();
    // "admin" and "public" are always hidden. When archived is requested, only names with the
    // "archive-" prefix are kept. With both prefixes given, a match on either one is enough.
    return !("admin".equals(name) || "public".equals(name))
      && (!archived || name.startsWith("archive-"))
      && ((nameprefix == null && titleprefix == null)
          || (titleprefix == null && name.startsWith(nameprefix.toLowerCase()))
          || (nameprefix  == null && title.startsWith(titleprefix.toLowerCase()))
          || titleprefix  != null && nameprefix != null
            && (name.startsWith(nameprefix.toLowerCase())
               || title.startsWith(titleprefix.toLowerCase())));
  }

}
