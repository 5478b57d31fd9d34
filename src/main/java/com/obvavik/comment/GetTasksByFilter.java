/*
 * Returns a page of task discussions as XML or JSON, filtered by request parameters.
 * getPermissionCheck asks for account management when emails=all and adds a member-view check when
 * the request names a member. process then works through the parameters in a fixed order: groups,
 * the optional publication anchor, comma lists, the author and the dates. It stops with a
 * bad-request error at the first invalid value, then runs one task query. Each returned task gets
 * its comments and anchored URI loaded before it is written. loadDate and loadMember set the error
 * on the response and return null, so callers just return on null.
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
import com.obvavik.base.publication.Publications;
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
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.XLink;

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
public final class GetTasksByFilter implements Generator, SingleCheck {

  // Page size used when pagesize is absent, so one page holds up to 1000 tasks.
  private final static long DEFAULT_MAX_NB = 1000L;

  // Comment cap per task used when tasksize is absent. It is passed to loadAllComments and
  // loadArchiveComments only.
  private final static long DEFAULT_TASK_SIZE = 100L;

  private static final Logger LOGGER = LoggerFactory.getLogger(GetTasksByFilter.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // No extra permission by default. emails=all switches to ManageAccountCheck because
    // writeDiscussion then receives a true emails flag.
    PermissionCheck check = new NoCheck();
    if ("all".equals(req.getParameter(StandardParameters.emails))) check = new ManageAccountCheck();
    // A named member wraps the chosen check, so the caller must also be able to view that member.
    if (req.getMember() != null) return new ViewMemberCheck(req.getMember(), check);
    return check;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    String groups = req.getNonEmptyParameter(StandardParameters.groups);
    String project = req.getNonEmptyParameter(StandardParameters.project);
    // Long parameters are narrowed to int by a plain cast, so values beyond int range wrap. With
    // nothing supplied, pagesize is 1000, page is 1 and taskSize is 100.
    int pagesize = (int)req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    int page = (int)req.getParameter(StandardParameters.page, 1L);
    int taskSize = (int)req.getParameter(StandardParameters.tasksize, DEFAULT_TASK_SIZE);
    // Selects the comments loaded per task: all, first, last (the default) or archive. Any other
    // value loads none.
    String comments = req.getParameter(StandardParameters.comments, "last");
    String contents = req.getParameter(StandardParameters.contents, "all");
    String attachments = req.getParameter(StandardParameters.attachments, "all");
    String emails = req.getParameter(StandardParameters.emails, "none");
    String context = req.getParameter(StandardParameters.context, "all");
    String paths = req.getNonEmptyParameter(StandardParameters.paths);
    String title = req.getNonEmptyParameter(StandardParameters.title);
    String type = req.getNonEmptyParameter(StandardParameters.type);
    String types = req.getParameter(StandardParameters.types);
    // -1 means no author filter. A negative assignedto is turned into null further down.
    Long author = req.getParameter(StandardParameters.author, -1L);
    Long assignedto = req.getParameter(StandardParameters.assignedto, -1L);
    String createdafter = req.getNonEmptyParameter(StandardParameters.createdafter);
    String createdbefore = req.getNonEmptyParameter(StandardParameters.createdbefore);
    String modifiedafter = req.getNonEmptyParameter(StandardParameters.modifiedafter);
    String assignedafter = req.getNonEmptyParameter(StandardParameters.assignedafter);
    String assignedbefore = req.getNonEmptyParameter(StandardParameters.assignedbefore);
    String dueafter = req.getNonEmptyParameter(StandardParameters.dueafter);
    String duebefore = req.getNonEmptyParameter(StandardParameters.duebefore);
    String labels = req.getNonEmptyParameter(StandardParameters.labels);
    String statuses = req.getNonEmptyParameter(StandardParameters.statuses);
    String priorities = req.getNonEmptyParameter(StandardParameters.priorities);
    String contentrole = req.getParameter(StandardParameters.contentrole, "all");
    // An empty default means no publication lookup.
    String pubid = req.getParameter(StandardParameters.publicationid, "");

    // ensure valid labels param
    if (!Comments.checkLabels(res, labels)) return;
    Database db = req.getDatabase();
    UserDetails userdetails;

    // Anonymous requests use the default user details. The keys of flags() are treated as the
    // user's group names.
    if (req.getMember() != null) userdetails = new UserDetailsManager().get(db, req.getMember().getId(), false);
    else userdetails = SecurityUtils.getDefaultUserDetails();
    // The keys are copied into a new list so that removing "admin" leaves the user details' flag
    // map untouched.
    Collection<String> usergroups = new ArrayList<>(userdetails.flags().keySet());
    // Remove "admin" group from usergroups
    usergroups.remove("admin");

    // Without a groups parameter the user's own groups are used. Otherwise the comma list is
    // split, so "a,b" gives [a, b].
    Collection<String> groupnames = groups == null ? usergroups : Arrays.asList(groups.split(","));
    if (project != null) groupnames = GroupRule.removeNonProjectGroupNames(groupnames, project);

    Collection<String> grps = new ArrayList<>();
    List<Group> grpc = new ArrayList<>();
    // Any name with no matching group aborts the whole request, even when it comes from the user's
    // own list.
    for (String groupname : groupnames) {
      Group grp = DatabaseQuery.getGroupByName(db, groupname);
      if (grp == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Invalid group name: " + groupname);
        return;
      }
      // Implicit lists silently skip groups flagged 'd'. Explicitly named groups must pass the
      // access check instead, and a user with no flags is refused any explicit group.
      if (groups == null) {
        // Filter out deleted groups
        if (grp.hasFlag('d')) continue;
      } else {
        // Reject groups the user cannot access
        if (!GroupRule.userHasAccess(grp, userdetails) || userdetails.flags().isEmpty()) {
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Not allowed to access group: " + groupname);
          return;
        }
      }
      grps.add(grp.getName());
      // grpc, the resolved Group objects, feeds the publication lookup, group paths, query and
      // output.
      grpc.add(grp);
    }

    // Get the xlink of the publication via the publication ID
    XLink pubXlink = null;
    // The publication is looked up in the first resolved group only. If it is not found, pubXlink
    // stays null for the query.
    if (!pubid.isEmpty() && !grpc.isEmpty()) {
      Publication pub = Publications.getPublicationByPublicationIDGroup(db, pubid, grpc.get(0));
      if (pub != null) {
        pubXlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
      }
    }

    Collection<String> pathsList = null;
    Collection<String> statusesList = null;
    Collection<String> labelsList = null;
    Collection<String> prioritiesList = null;
    Collection<String> typesList = null;

    if (paths != null) {
      pathsList = Arrays.asList(paths.split(","));
    }
    // context=group builds one path per group from the servlet prefix and group id, e.g. prefix +
    // "/com.obvavik.general/12". That is why it cannot be combined with explicit paths.
    if ("group".equals(context)) {
      if (paths != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.CONTEXT_AMBIGUOUS, "Context 'group' cannot be used with 'paths' parameter");
        return;
      }
      pathsList = new ArrayList<>();
      for (Group g : grpc) {
        pathsList.add(GlobalSettings.getServletPrefix() + "/com.obvavik.general/" + g.getId());
      }
    }
    if (types != null) {
      typesList = Arrays.asList(types.split(","));
    }
    if (statuses != null) {
      statusesList = Arrays.asList(statuses.split(","));
    }
    if (priorities != null) {
      prioritiesList = Arrays.asList(priorities.split(","));
    }
    if (labels != null) {
      labelsList = Arrays.asList(labels.split(","));
    }

    // Locate the author
    Member authormem = null;
    // Any author other than -1 must resolve to a member; otherwise loadMember has already set the
    // error.
    if (!author.equals(-1L)) {
      authormem = loadMember(author, "author", db, res);
      if (authormem == null) return;
    }

    // Ignore negative assignedto
    if (assignedto.compareTo(0L) < 0) {
      // The query then receives null instead of a negative id.
      assignedto = null;
    }

    // Parse dates
    Date createdAfterDate = null;
    Date createdBeforeDate = null;
    Date modifiedAfterDate = null;
    Date assignedBeforeDate = null;
    Date assignedAfterDate = null;
    Date dueFromDate = null;
    Date dueToDate = null;
    // Each date is parsed as ISO 8601 date-time, and the first bad value ends the request. The due
    // dates are reported as duefrom and dueto in the error text.
    if (createdafter != null) {
      createdAfterDate = loadDate(createdafter, "createdafter", res);
      if (createdAfterDate == null) return;
    }
    if (createdbefore != null) {
      createdBeforeDate = loadDate(createdbefore, "createdbefore", res);
      if (createdBeforeDate == null) return;
    }
    if (modifiedafter != null) {
      modifiedAfterDate = loadDate(modifiedafter, "modifiedafter", res);
      if (modifiedAfterDate == null) return;
    }
    if (assignedafter != null) {
      assignedAfterDate = loadDate(assignedafter, "assignedafter", res);
      if (assignedAfterDate == null) return;
    }
    if (assignedbefore != null) {
      assignedBeforeDate = loadDate(assignedbefore, "assignedbefore", res);
      if (assignedBeforeDate == null) return;
    }
    if (dueafter != null) {
      dueFromDate = loadDate(dueafter, "duefrom", res);
      if (dueFromDate == null) return;
    }
    if (duebefore != null) {
      dueToDate = loadDate(duebefore, "dueto", res);
      if (dueToDate == null) return;
    }

    // Get tasks
    List<Discussion> tasks = DatabaseQuery.getTasksByFilterParams(db,
        page, pagesize, grpc, pathsList, title, type, typesList,
        authormem,
        assignedto,
        createdAfterDate, createdBeforeDate, modifiedAfterDate,
        dueFromDate, dueToDate, assignedAfterDate, assignedBeforeDate,
        prioritiesList, statusesList, labelsList, !"uri".equals(context), contentrole, pubXlink);

    // Generate output
    UniversalPrinter out = res.getUniversalWriter();

    // context=uri is the only value that passes false as the query's boolean argument. The output
    // is a "tasks" object with a collection wrapper written only for JSON, holding one "task" per
    // discussion.
    out.startObject("tasks");
    // Collection wrapper only in JSON output
    out.startCollection("tasks", OutputPrinter.CollectionOption.JSON_ONLY);
    // Comments load separately for each task. taskSize caps the all and archive modes, and last
    // passes true to loadLastComment.
    for (Discussion task : tasks) {
      // Load comments
      if ("all".equals(comments)) {
        task.loadAllComments(db, taskSize);
      } else if ("first".equals(comments)) {
        task.loadFirstComment(db);
      } else if ("last".equals(comments)) {
        task.loadLastComment(db, true);
      } else if ("archive".equals(comments)) {
        task.loadArchiveComments(db, taskSize);
      }

      // Load anchored URI
      task.loadUri(db, null);

      // Output the task
      out.writeDiscussion(task, "task", db, grpc, "all".equals(contents), "all".equals(attachments), "all".equals(emails), null);
    }
    // The collection is closed before the object, mirroring the order they were opened in.
    out.endCollection();

    out.endObject();
    out.flush();
  }

  // Returns the parsed date, or sets a 400 DATE_INVALID error naming dateName and returns null.
  private @Nullable Date loadDate(String dateValue, String dateName, GeneratorResponse res) {
    try {
      return ISO8601.DATETIME.parse(dateValue);
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.DATE_INVALID, "The " + dateName + " date is invalid: " + dateValue);
    }
    return null;
  }

  // A failed query is logged and treated like a missing member: both set MEMBER_INVALID and return
  // null. The author Long is unboxed to long at the call.
  private @Nullable Member loadMember(long memID, String memParam, Database db, GeneratorResponse res) {
    Member mem = null;
    try {
      mem = DatabaseQuery.getMemberById(db, memID);
    } catch (QueryFailedException e) {
      LOGGER.error("Failed to load member with id {}", memID, e);
    }
    if (mem == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.MEMBER_INVALID, "The " + memParam + " id is not valid: " + memID);
    }
    return mem;
  }

}
