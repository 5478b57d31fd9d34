/*
 * Serves a filtered, paged list of comments as XML or JSON. The permission check adds account
 * management only when every email is requested, and hands that check to a member-view check when
 * the request has a member. process reads all filter parameters up front. It then resolves and
 * authorizes each named group, turns the context into paths, and validates the author and both
 * date bounds, stopping with an error response at the first invalid input. Only after all checks
 * pass does it run a single database query and stream each comment through the universal printer,
 * timing the printing loop.
 */
package com.obvavik.comment;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The API access to list all comments using a number of different filters.
 */
@Output(types = { OutputType.XML, OutputType.JSON })
public final class GetCommentsByFilter implements Generator, SingleCheck {

  // Used only by profiling, to warn when printing the comments is slow.
  private static final Logger LOGGER = LoggerFactory.getLogger(GetCommentsByFilter.class);

  // Page size used when the request gives none.
  private static final long DEFAULT_MAX_NB = 1000L;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // With no emails parameter or any other value, no permission is needed beyond what the member
    // check adds.
    PermissionCheck check = new NoCheck();
    if ("all".equals(req.getParameter(StandardParameters.emails))) {
      // The same "all" value later makes process ask the printer for emails, so only account
      // managers may request it.
      check = new ManageAccountCheck();
    }

    if (req.getMember() != null) {
      // For a logged-in member, the group-derived check is passed into a view check on that
      // member.
      return new ViewMemberCheck(req.getMember(), check);
    }

    return check;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // An explicit groups parameter wins over the request's context group, whose single name is
    // used as a fallback.
    String groups = req.getParameter(StandardParameters.groups);
    if (groups == null && req.getGroup() != null) {
      groups = req.getGroup().getName();
    }
    if (groups == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Missing context group");
      return;
    }

    // Both values are read as long and cast to int, so values beyond the int range wrap. The
    // defaults are 1000 comments on page 1.
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    int page = (int) req.getParameter(StandardParameters.page, 1L);
    String returngroups = req.getParameter(StandardParameters.returngroups);
    String contents = req.getParameter(StandardParameters.contents, "all");
    String attachments = req.getParameter(StandardParameters.attachments, "all");
    // Defaults to "none", so emails are printed only when the caller explicitly asks for "all".
    String emails = req.getParameter(StandardParameters.emails, "none");
    String context = req.getParameter(StandardParameters.context, "all");
    String pathsParam = req.getNonEmptyParameter(StandardParameters.paths);
    String title = req.getNonEmptyParameter(StandardParameters.title);
    String type = req.getNonEmptyParameter(StandardParameters.type);
    String types = req.getParameter(StandardParameters.types);
    // -1 marks "no author filter"; any other value must match an existing member.
    Long author = req.getParameter(StandardParameters.author, -1L);
    String createdafter = req.getNonEmptyParameter(StandardParameters.createdafter);
    String createdbefore = req.getNonEmptyParameter(StandardParameters.createdbefore);
    boolean archived = req.getParameter(StandardParameters.archived, false);
    boolean moderated = req.getParameter(StandardParameters.moderated, false);
    String labels = req.getNonEmptyParameter(StandardParameters.labels);
    String position = req.getParameter(StandardParameters.position, "any");
    String statuses = req.getNonEmptyParameter(StandardParameters.statuses);

    // When the labels fail validation, process returns before touching the database or writing
    // output.
    if (!Comments.checkLabels(res, labels)) return;

    Database db = req.getDatabase();

    UserDetails userdetails;
    // A member's details come from the database; anonymous requests get the default details, which
    // drive the group access test below.
    if (req.getMember() != null) {
      userdetails = new UserDetailsManager().get(db, req.getMember().getId(), false);
    } else {
      userdetails = SecurityUtils.getDefaultUserDetails();
    }

    // Check if group exist and user has view access, then add them
    String[] groupnames = groups.split(",");
    // Names feed the query and Group objects feed paths and output; both collections grow in the
    // same order.
    Collection<String> grps = new ArrayList<>();
    Collection<Group> grpc = new ArrayList<>();
    // Names are looked up exactly as split, with no trimming, so "a, b" looks up " b".
    for (String groupname : groupnames) {
      Group grp = DatabaseQuery.getGroupByName(db, groupname);
      if (grp == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Invalid group name: " + groupname);
        return;
      }
      // A user with no flags at all is rejected even when the group rule alone would allow access.
      if (!GroupRule.userHasAccess(grp, userdetails) || userdetails.flags().isEmpty()) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Not allowed to access group: " + groupname);
        return;
      }
      // The stored group name is kept, not the request string.
      grps.add(grp.getName());
      grpc.add(grp);
    }

    // Each list stays null when its parameter is absent and is passed to the query as null.
    Collection<String> paths = null;
    Collection<String> statusesList = null;
    Collection<String> typesList = null;

    if (pathsParam != null) {
      // Arrays.asList gives a fixed-size list, which is fine because nothing is added to it
      // afterwards.
      paths = Arrays.asList(pathsParam.split(","));
    }

    // Context "group" restricts the search to the groups' own pages: one path per group, built
    // from the servlet prefix and group id. For example, id 42 gives prefix +
    // "/com.obvavik.general/42".
    if ("group".equals(context)) {
      if (pathsParam != null) {
        // Explicit paths and the group context would conflict, so the pair is refused.
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.CONTEXT_AMBIGUOUS, "Context 'group' cannot be used with 'paths' parameter");
        return;
      } else {
        paths = new ArrayList<>();
        for (Group g : grpc) {
          paths.add(GlobalSettings.getServletPrefix() + "/com.obvavik.general/" + g.getId());
        }
      }
    }

    if (types != null) {
      typesList = Arrays.asList(types.split(","));
    }

    if (statuses != null) {
      statusesList = Arrays.asList(statuses.split(","));
    }

    // Get the author ID if needed
    Member authormem = null;
    // The Long is compared with equals against the sentinel, so -1 skips the member lookup
    // entirely.
    if (!author.equals(-1L)) {
      authormem = DatabaseQuery.getMemberById(db, author);
      if (authormem == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.MEMBER_INVALID, "The author id is not valid: " + author);
        return;
      }
    }

    // Parse the date strings
    Date after = null;
    // Each date bound has its own try block, so the error message names the bound that failed to
    // parse.
    try {
      if (createdafter != null) {
        after = ISO8601.DATETIME.parse(createdafter);
      }
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.DATE_INVALID, "The createdafter date is invalid: " + createdafter);
      return;
    }

    Date before = null;
    try {
      if (createdbefore != null) {
        before = ISO8601.DATETIME.parse(createdbefore);
      }
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.DATE_INVALID, "The createdbefore date is invalid: " + createdbefore);
      return;
    }

    // position "first" becomes a boolean, and the last flag is false only when context is "uri".
    // Paging, groups, paths and every other filter go to the database in this one call.
    Collection<XLink> comments = DatabaseQuery.getCommentsByFilterParams(db, page, pagesize, grps, paths, title, type, typesList, authormem, after, before, archived, moderated, labels, "first".equals(position), statusesList, !"uri".equals(context));

    if (returngroups == null) {
      // Without an explicit value, groups are printed only when more than one was searched. "a,b"
      // gives "specified", while "a" gives "none".
      returngroups = grpc.size() > 1 ? "specified" : "none";
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("comments");
    out.startCollection("comments", OutputPrinter.CollectionOption.JSON_ONLY);
    // Timing starts after the query, so the profile measures printing alone.
    long pbefore = System.currentTimeMillis();
    for (XLink comment : comments) {
      // The database is passed for attachments "all" or "context", but only "all" turns on the
      // attachments flag. Groups are passed only when returngroups is "specified"; contents and
      // emails become booleans the same way.
      out.writeComment(comment, "all".equals(attachments) || "context".equals(attachments) ? db : null, null, "specified".equals(returngroups) ? grpc : null, true, "all".equals(contents), "all".equals(attachments), "all".equals(emails));
    }
    // Reports the comment count with the elapsed printing time.
    profiling("printing comments", comments.size(), pbefore);
    out.endCollection();
    out.endObject();
    // Flushes only after the collection and object are both closed, so the output is complete.
    out.flush();
  }

  /**
   * Logs a warning if it took too long some elapsed time.
   *
   * @param name   the name of the event to report about
   * @param count  the number of iterations or final nb of items.
   * @param before the start time (the most accurate as possible)
   */
  private static void profiling(String name, int count, long before) {
    // Wall-clock milliseconds, matching the caller's System.currentTimeMillis start.
    long after = System.currentTimeMillis();
    long diff = after - before;
    // The threshold comes from DatabaseQuery. With a start of 1000 and an end of 1250, diff is 250
    // and a warning is logged if the threshold is below 250.
    if (diff > DatabaseQuery.profiling) {
      LOGGER.warn(name + ": " + count + " ---> " + diff + "ms.");
    }
  }

}
