/*
 * Lists a page of recent discussions across the groups of the logged-in member. A member is
 * required. Their group names come from their flags, with "admin" dropped unless all groups are
 * requested, and are narrowed to one project when given. Discussions from the last year are
 * queried first, falling back to an undated query when that page is not full. Each discussion then
 * has its comments and URI loaded just before it is written, inside the output collection.
 */
package com.obvavik.comment;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.member.MemberErrorID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

/**
 * Gets the most recent discussions in the groups of the current member.
 *
 */
@Output(types = { OutputType.XML, OutputType.JSON })
public final class GetDiscussions implements Generator, SingleCheck {

  // Ten discussions per page by default.
  private static final long DEFAULT_MAX_NB = 10L;

  // Up to 100 comments loaded per discussion by default.
  private static final long DEFAULT_DISCUSSION_SIZE = 100L;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // An anonymous request reaches process and is refused there with MEMBER_REQUIRED.
    return new ViewMemberCheck(req.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    int page = (int) req.getParameter(StandardParameters.page, 1L);
    // Unlike the other comment generators, the requested size goes through getMaxPageSize before
    // use.
    int pagesize = DatabaseQuery.getMaxPageSize((int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB));
    int discussionSize = (int) req.getParameter(StandardParameters.discussionsize, DEFAULT_DISCUSSION_SIZE);
    String comments = req.getParameter(StandardParameters.comments, "all");

    String returngroups = req.getParameter(StandardParameters.returngroups, "none");
    String project = req.getNonEmptyParameter(StandardParameters.project);

    Database db = req.getDatabase();

    Member mem = req.getMember();
    if (mem == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_REQUIRED);
      return;
    }

    UserDetails userdetails = new UserDetailsManager().get(db, mem.getId(), false);
    // A copy of the flag keys, so removing "admin" does not touch the user's flags.
    Collection<String> grps = new ArrayList<>(userdetails.flags().keySet());
    if (!"all".equals(returngroups)) {
      grps.remove("admin");
    }

    if (project != null) {
      // Replaces the list with only the names that belong to the given project.
      grps = GroupRule.removeNonProjectGroupNames(grps, project);
    }

    // Load the discussions from the last year
    Calendar cal = Calendar.getInstance();
    // The cutoff is exactly one year before now, in the server's default calendar.
    cal.add(Calendar.YEAR, -1);
    Collection<Discussion> discussions = DatabaseQuery.getDiscussionsByGroups(db, grps, null, page, pagesize, cal.getTime(), false);
    // If there's not enough, get the most recent ones without date restrictions
    if (discussions.size() < pagesize) {
      // Reruns the same page with no date, replacing the result. With pagesize 10 and only 7
      // recent discussions, all 10 most recent ones are returned regardless of age. A short last
      // page, such as page 3, also triggers it.
      discussions = DatabaseQuery.getDiscussionsByGroups(db, grps, null, page, pagesize, null, false);
    }

    // Loaded once and shared by every discussion written below.
    Collection<Group> groups = GroupRule.getGroupsByNames(db, grps);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("discussions");
    out.startCollection("discussions", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Discussion disc : discussions) {
      // Comments are loaded per discussion, one database load each, and any other comments value
      // loads none.
      if ("all".equals(comments)) {
        disc.loadAllComments(db, discussionSize);
      } else if ("first".equals(comments)) {
        disc.loadFirstComment(db);
      } else if ("last".equals(comments)) {
        disc.loadLastComment(db, true);
      } else if ("archive".equals(comments)) {
        disc.loadArchiveComments(db, discussionSize);
      }
      disc.loadUri(db, null);
      // Each discussion is written as soon as it is loaded, with the same group list.
      out.writeDiscussion(disc, db, groups);
    }
    out.endCollection();
    out.endObject();
    // Flushed once, after every discussion has been written.
    out.flush();
  }

}
