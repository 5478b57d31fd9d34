/*
 * Returns the whole thread that contains a given comment id. The permission check climbs from the
 * comment to its thread root and requires view access on that root. It requires an edit check
 * instead when moderation is "true", and uses no check when the id is unknown, leaving process to
 * report not found. process builds the visible group list from the user's flags and loads the
 * root. It loads the comments chosen by the comments parameter, then the URI and an optional
 * draft, and writes the result under a "task" or "discussion" element.
 */
package com.obvavik.comment;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditXLinkCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewXLinkCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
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
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Groups;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Gets a discussion (or task) from the ID of one of its comments.
 */
@Requires(parameters = { "id" })
@Output(types = { OutputType.XML, OutputType.JSON })
public final class GetDiscussion implements Generator, SingleCheck {

  // Maximum number of comments loaded when discussionsize is absent.
  private static final long DEFAULT_DISCUSSION_SIZE = 1000L;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Only the exact string "true" enables moderation; anything else counts as false.
    boolean moderation = "true".equals(req.getParameter(StandardParameters.moderation, "false"));

    PermissionCheck check = new NoCheck();
    // A missing id becomes -1, which leaves the NoCheck in place when no link is found.
    XLink xl = DatabaseQuery.getXLinkById(req.getDatabase(), req.getParameter(StandardParameters.id, -1L));
    if (xl != null) {
      // The check targets the root, so every reply in a thread is governed by the thread's own
      // permission.
      xl = XLinks.getThreadRoot(xl);
      check = new ViewXLinkCheck(xl);
      if (moderation) {
        // Moderating needs edit rights on the root and its URI rather than view rights, with
        // setChangeCreated switched on for this edit check.
        EditXLinkCheck edit = new EditXLinkCheck(URIRule.getURIByXLink(xl), xl);
        edit.setChangeCreated(true);
        check = edit;
      }
    }

    if (req.getMember() != null) {
      // As in the other generators, the link check is handed to a view check on the requesting
      // member.
      return new ViewMemberCheck(req.getMember(), check);

    } else {
      return check;
    }
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Defaults to "none", so groups are left out of the output unless requested.
    String returnGroups = req.getParameter(StandardParameters.returngroups, "none");
    int discussionSize = (int) req.getParameter(StandardParameters.discussionsize, DEFAULT_DISCUSSION_SIZE);
    boolean moderation = "true".equals(req.getParameter(StandardParameters.moderation, "false"));

    Database db = req.getDatabase();

    UserDetails userdetails;
    if (req.getMember() != null) {
      // Members get their stored details and anonymous callers the defaults; the flags' keys serve
      // as group names.
      userdetails = new UserDetailsManager().get(db, req.getMember().getId(), false);
    } else {
      userdetails = SecurityUtils.getDefaultUserDetails();
    }

    // Checking group

    Collection<String> grps = new ArrayList<>(userdetails.flags().keySet());
    Group currentGroup = req.getGroup();
    // An administrator may view the request's group without holding a flag for it, so its name is
    // added here.
    if (currentGroup != null && !grps.contains(currentGroup.getName()) && MemberRule.isAdministrator(userdetails.flags())) {
      // Remember, administrators can administer any group!
      grps.add(currentGroup.getName());
    }

    // With returnGroups "none" or "specified", "admin" is also dropped from the group list given
    // to the discussion.
    if (!"all".equals(returnGroups)) {
      // Unless all groups are requested, leave out the admin group
      grps.remove("admin");
    }

    // Load the discussion root and its comments

    Collection<Group> grpc = GroupRule.getGroupsByNames(db, grps);
    // The link is fetched again here; it must exist and be a comment, or a 404 follows.
    XLink xl = DatabaseQuery.getXLinkById(req.getDatabase(), req.getParameter(StandardParameters.id, -1L));
    if (xl == null || !XLinks.isComment(xl)) {
      // The task flag only changes which error id and wording are reported.
      if (req.getParameter(StandardParameters.task, false)) {
        res.setError(GeneratorStatus.NOT_FOUND, CommentErrorID.TASK_NOT_FOUND, "No task or reply found with ID " + req.getParameter(StandardParameters.id, -1L));
      } else {
        res.setError(GeneratorStatus.NOT_FOUND, CommentErrorID.DISCUSSION_NOT_FOUND, "No discussion or reply found with ID " + req.getParameter(StandardParameters.id, -1L));
      }
      return;
    }

    // Now prepare, compute and write the discussion
    Discussion disc = new Discussion(XLinks.getThreadRoot(xl), Groups.getGroupNames(grpc));
    // Set before loading so the chosen load method runs with moderation already known.
    disc.setForModeration(moderation);

    String comments = req.getParameter(StandardParameters.comments, "all");
    boolean draft = req.getParameter(StandardParameters.draft, false);

    // Any other comments value loads no comments, leaving only the root and its URI.
    if ("all".equals(comments)) {
      disc.loadAllComments(req.getDatabase(), discussionSize);
    } else if ("first".equals(comments)) {
      disc.loadFirstComment(req.getDatabase());
    } else if ("last".equals(comments)) {
      disc.loadLastComment(req.getDatabase(), true);
    } else if ("archive".equals(comments)) {
      disc.loadArchiveComments(req.getDatabase(), discussionSize);
    }

    // The URI is resolved with no group context, unlike GetDiscussionForGroup.
    disc.loadUri(req.getDatabase(), null);

    if (draft) {
      // The draft belongs to the requesting member, loaded only when draft=true.
      disc.loadDraftComment(db, req.getMember());
    }

    UniversalPrinter out = res.getUniversalWriter();
    // The task flag also chooses the element name, so the output matches the error wording above.
    String element = req.getParameter(StandardParameters.task, false) ? "task" : "discussion";
    // Groups are printed for "specified" and "all", and omitted for "none".
    Collection<Group> groups = !"none".equals(returnGroups) ? grpc : null;
    out.writeDiscussion(disc, element, db, groups, true, true, moderation, userdetails);
    out.flush();
  }

}
