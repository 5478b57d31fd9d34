/*
 * Answers a filtered search for discussions: it reads the filter parameters, works out which
 * groups the caller may search, checks the author and date filters, runs one paged query and
 * writes each discussion with the comments asked for. Every validation failure sets an error on
 * the response and returns before anything is written, so a request produces either an error or a
 * complete "discussions" object. The permission check is built apart from processing and depends
 * only on the emails and member parameters.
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
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Output(types={OutputType.XML, OutputType.JSON})
public final class GetDiscussionsByFilter implements Generator, SingleCheck {

  /**
   * Default maximum number of discussions to return.
   */
  private static final long DEFAULT_MAX_NB = 1000;

  /**
   * Default discussion size restriction.
   */
  private static final long DEFAULT_DISCUSSION_SIZE = 100;

  private static final Logger LOGGER = LoggerFactory.getLogger(GetDiscussionsByFilter.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // With no special parameters anyone may call this; asking for all emails needs
    // ManageAccountCheck, and a member in the request wraps whichever check was chosen in
    // ViewMemberCheck.
    PermissionCheck check = new NoCheck();
    if ("all".equals(req.getParameter(StandardParameters.emails))) {
      check = new ManageAccountCheck();
    }
    if (req.getMember() != null) {
      return new ViewMemberCheck(req.getMember(), check);
    }
    return check;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Get initial parameters
    String groups = req.getNonEmptyParameter(StandardParameters.groups);
    String project = req.getNonEmptyParameter(StandardParameters.project);
    // The long parameter is narrowed to int; the default page holds 1000 discussions.
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    int page = (int) req.getParameter(StandardParameters.page, 1);
    int discussionSize = (int) req.getParameter(StandardParameters.discussionsize, DEFAULT_DISCUSSION_SIZE);
    String context = req.getParameter(StandardParameters.context, "all");
    String comments = req.getParameter(StandardParameters.comments, "last");
    String contents = req.getParameter(StandardParameters.contents, "all");
    String attachments = req.getParameter(StandardParameters.attachments, "all");
    String emails = req.getParameter(StandardParameters.emails, "none");
    String paths = req.getNonEmptyParameter(StandardParameters.paths);
    String title = req.getNonEmptyParameter(StandardParameters.title);
    String type = req.getNonEmptyParameter(StandardParameters.type);
    String types = req.getParameter(StandardParameters.types);
    // -1 is the "no author filter" value, tested at the author lookup below.
    Long author = req.getParameter(StandardParameters.author, -1);
    String createdafter = req.getNonEmptyParameter(StandardParameters.createdafter);
    String createdbefore = req.getNonEmptyParameter(StandardParameters.createdbefore);
    String labels = req.getNonEmptyParameter(StandardParameters.labels);

    // Validate the label names
    if (!Comments.checkLabels(res, labels)) return;

    Database db = req.getDatabase();

    // Get user details from member if available, or get default user details
    UserDetails userdetails;
    // A member in the request supplies its own flags; otherwise the default user details decide
    // which groups are visible.
    if (req.getMember() != null) {
      userdetails = new UserDetailsManager().get(db, req.getMember().getId(), false);
    } else {
      userdetails = SecurityUtils.getDefaultUserDetails();
    }

    // Compute list of usable groups
    Collection<String> usergroups = new ArrayList<>(userdetails.flags().keySet());
    usergroups.remove("admin");
    // Explicit groups are split on commas, so "dev,ops" gives ["dev", "ops"]; an empty segment
    // such as in "dev,,ops" becomes an empty name that fails the lookup below.
    Collection<String> groupnames = groups == null ? usergroups : Arrays.asList(groups.split(","));
    if (project != null) {
      // A project narrows the names to groups belonging to that project.
      groupnames = GroupRule.removeNonProjectGroupNames(groupnames, project);
    }
    Collection<String> grps = new ArrayList<>();
    Collection<Group> grpc = new ArrayList<>();
    for (String groupname : groupnames) {
      // One unknown name rejects the whole request rather than being skipped.
      Group grp = DatabaseQuery.getGroupByName(db, groupname);
      if (grp == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Invalid group name: " + groupname);
        return;
      }

      // Implied groups quietly drop any group flagged 'd', while explicitly named groups must pass
      // the access rule or the request fails.
      if (groups == null) { // groups setting is implied
        if (grp.hasFlag('d')) continue;
      } else { // groups setting is explicitly set
        if (!GroupRule.userHasAccess(grp, userdetails)) {
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Not allowed to access group: "
              + groupname);
          return;
        }
        // Error if user has no flags for groups they are supposed to have access to
        if (userdetails.flags().isEmpty()) {
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Not allowed to access group: "
              + groupname);
          return;
        }
      }
      grps.add(grp.getName());
      grpc.add(grp);
    }

    // Compute other parameters
    Collection<String> pathsList = null;
    Collection<String> typesList = null;
    Collection<String> labelsList = null;

    if (paths != null) {
      pathsList = Arrays.asList(paths.split(","));
    }

    // With context "group", results are limited to each group's general path, so this cannot be
    // combined with explicit paths. For a group with id 42 the path is the servlet prefix followed
    // by "/com.obvavik.general/42".
    if ("group".equals(context)) {
      if (paths != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.CONTEXT_AMBIGUOUS,
         "Context 'group' cannot be used with 'paths' parameter");
        return;
      }
      // Each selected group contributes one general path, so with no usable groups the path list
      // is empty rather than null.
      pathsList = new ArrayList<>();
      for (Group g : grpc) {
        pathsList.add(GlobalSettings.getServletPrefix() + "/com.obvavik.general/" + g.getId());
      }
    }

    if (types != null) {
      typesList = Arrays.asList(types.split(","));
    }
    if (labels != null) {
      labelsList = Arrays.asList(labels.split(","));
    }

    Member authormem = null;
    Member assignedtomem = null;
    // Long.equals compares the boxed author with -1L; any other value must name an existing
    // member.
    if (!(author.equals(-1L))) {
      authormem = loadMember(author, "author", db, res);
      if (authormem == null)
        return;
    }

    Date createdAfterDate = null;
    Date createdBeforeDate = null;
    if (createdafter != null) {
      // loadDate has already set the error when it returns null.
      createdAfterDate = loadDate(createdafter, "createdafter", res);
      if (createdAfterDate == null)
        return;
    }

    if (createdbefore != null) {
      createdBeforeDate = loadDate(createdbefore, "createdbefore", res);
      if (createdBeforeDate == null)
        return;
    }

    // Do the query
    List<Discussion> discussions = DatabaseQuery.getDiscussionsByFilterParams(db, page, pagesize, grpc, pathsList, title, type, typesList, authormem,
        assignedtomem, createdAfterDate, createdBeforeDate, labelsList, !"uri".equals(context));

    // Include comments if required
    UniversalPrinter out = res.getUniversalWriter();
    // The query above ran with the page and page size and a final flag that is true for every
    // context except "uri"; the result is written as a "discussions" object holding a JSON-only
    // collection.
    out.startObject("discussions");
    out.startCollection("discussions", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Discussion discussion : discussions) {
      // The comments mode defaults to "last"; a value matching none of the four modes loads no
      // extra comments.
      if ("all".equals(comments)) {
        discussion.loadAllComments(db, discussionSize);
      } else if ("first".equals(comments)) {
        discussion.loadFirstComment(db);
      } else if ("last".equals(comments)) {
        discussion.loadLastComment(db, true);
      } else if ("archive".equals(comments)) {
        discussion.loadArchiveComments(db, discussionSize);
      }
      // No group is passed here, unlike the single-group generator.
      discussion.loadUri(db, null);
      // Contents, attachments and emails are each included only when their parameter is exactly
      // "all"; emails defaults to "none".
      out.writeDiscussion(discussion, "discussion", db, grpc, "all".equals(contents), "all".equals(attachments),
          "all".equals(emails), null);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  // Parses an ISO 8601 date-time; on a ParseException it records a BAD_REQUEST naming the
  // parameter and value and returns null so the caller can stop.
  private @Nullable Date loadDate(String dateValue, String dateName, GeneratorResponse res) {
    try {
      return ISO8601.DATETIME.parse(dateValue);
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.DATE_INVALID, "The " + dateName
          + " date is invalid: " + dateValue);
      return null;
    }
  }

  // Looks up a member by id, logging a failed query and then treating it like a missing member:
  // both set a BAD_REQUEST naming the parameter and id, and return null.
  private @Nullable Member loadMember(long memID, String memParam, Database db, GeneratorResponse res) {
    Member mem = null;
    try {
      mem = DatabaseQuery.getMemberById(db, memID);
    } catch (QueryFailedException e) {
      LOGGER.error("Failed to load member with id {}", memID, e);
    }
    if (mem == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.MEMBER_INVALID, "The " + memParam
          + " id is not valid: " + memID);
    }
    return mem;
  }
}
