/*
 * Returns one discussion by id, but only within the request's group. Two permission checks are
 * required: viewing the group, and viewing the link named by the id, or no check when that link
 * does not exist. process looks the discussion up restricted to that single group and reports 404
 * on a null result. Otherwise it loads the requested comments and the group-specific URI, then
 * writes it.
 */
package com.obvavik.comment;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewXLinkCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Gets a discussion by ID within a given group.
 *
 */
@Requires(group = true, parameters = { "id" })
@Output(types = { OutputType.XML, OutputType.JSON })
public final class GetDiscussionForGroup implements Generator, MultipleCheck {

  // Maximum number of comments loaded when discussionsize is absent.
  private static final long DEFAULT_DISCUSSION_SIZE = 1000L;

  @Override
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) throws DatabaseException {
    List<PermissionCheck> checks = new ArrayList<>();
    // The group is declared required by @Requires, so this check always has a group to test.
    checks.add(new ViewGroupCheck(req.getGroup()));
    XLink xl = DatabaseQuery.getXLinkById(req.getDatabase(), req.getParameter(StandardParameters.id, -1L));
    if (xl == null) {
      // NoCheck keeps the list at two entries when the id is unknown; process then answers 404.
      checks.add(new NoCheck());
    } else {
      checks.add(new ViewXLinkCheck(xl));
    }
    return checks;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // The singleton set limits the lookup to the request's group. A null result is reported as not
    // found.
    Discussion disc = DatabaseQuery.getDiscussionByGroups(req.getDatabase(), req.getParameter(StandardParameters.id, -1L), Collections.singleton(req.getGroup()));
    if (disc == null) {
      res.setError(GeneratorStatus.NOT_FOUND, CommentErrorID.DISCUSSION_NOT_FOUND, "No discussion found with ID " + req.getParameter(StandardParameters.id, -1L));
      return;
    }

    String comments = req.getParameter(StandardParameters.comments, "all");
    // Read as long and cast to int; defaults to 1000.
    int discussionSize = (int) req.getParameter(StandardParameters.discussionsize, DEFAULT_DISCUSSION_SIZE);

    // An unrecognized comments value loads nothing beyond the discussion itself.
    if ("all".equals(comments)) {
      disc.loadAllComments(req.getDatabase(), discussionSize);
    } else if ("first".equals(comments)) {
      disc.loadFirstComment(req.getDatabase());
    } else if ("last".equals(comments)) {
      disc.loadLastComment(req.getDatabase(), true);
    } else if ("archive".equals(comments)) {
      disc.loadArchiveComments(req.getDatabase(), discussionSize);
    }

    // Unlike GetDiscussion, the URI is resolved in the context of the request's group.
    disc.loadUri(req.getDatabase(), req.getGroup());

    UniversalPrinter out = res.getUniversalWriter();
    // Written with no element name and no group list.
    out.writeDiscussion(disc, null, null);
    out.flush();
  }

}
