/*
 * Lists one page of discussions belonging to the request's group, loading comments per the
 * comments parameter and writing them as a "discussions" object. Viewing needs group view
 * permission, plus member view permission when a member is given. The ETag comes from the group's
 * comments-modified time, so a response stays the same until comments in that group change.
 */
package com.obvavik.comment;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.MD5;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

@Requires(group=true)
@Output(types={ OutputType.XML, OutputType.JSON })
public final class GetDiscussionsForGroup implements Generator, SingleCheck, Cacheable {

  /**
   * Default maximum number of discussions to return.
   */
  private static final long DEFAULT_MAX_NB = 10;

  /**
   * Default discussion size restriction.
   */
  private static final long DEFAULT_DISCUSSION_SIZE = 100;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    PermissionCheck check = new ViewGroupCheck(req.getGroup());
    if (req.getMember() != null) {
      return new ViewMemberCheck(req.getMember(), check);
    }
    return check;
  }

  @Override
  public String getETag(GeneratorRequest req) throws DatabaseException {
    // The tag is the MD5 of the modification time in milliseconds; when no time is recorded the
    // result is null, so no tag is offered.
    Date modified = GroupStateManager.singleton().getCommentsModified(req.getDatabase(), req.getGroup());
    return modified != null ? MD5.hash(Long.toString(modified.getTime())) : null;
  }

  /**
   * {@inheritDoc}
   *
   * @param req  The generator request.
   * @param res  The generator response.
   *
   * @throws DatabaseException If thrown while executing the queries.
   * @throws IOException If thrown while writing the XML.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Get parameters
    int page = (int) req.getParameter(StandardParameters.page, 1);
    // The page size defaults to 10 and goes through getMaxPageSize before reaching the query.
    int pagesize = DatabaseQuery.getMaxPageSize((int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB));
    int discussionSize = (int) req.getParameter(StandardParameters.discussionsize, DEFAULT_DISCUSSION_SIZE);
    String comments = req.getParameter(StandardParameters.comments, "all");
    boolean archived = req.getParameter(StandardParameters.archived, false);

    Database db = req.getDatabase();
    // Archived discussions are requested when either the archived flag is set or the comments mode
    // is "archive".
    Collection<Discussion> discussions = DatabaseQuery.getDiscussionsByGroups(db, null, req.getGroup(), page, pagesize, null, (archived || "archive".equals(comments)));
    // Include comments if required
    for (Discussion disc : discussions) {
      // The comments mode defaults to "all"; unmatched values load nothing extra.
      if ("all".equals(comments)) {
        disc.loadAllComments(db, discussionSize);
      } else if ("first".equals(comments)) {
        disc.loadFirstComment(db);
      } else if ("last".equals(comments)) {
        disc.loadLastComment(db, true);
      } else if ("archive".equals(comments)) {
        disc.loadArchiveComments(db, discussionSize);
      }
      // URIs are resolved against the request's group.
      disc.loadUri(db, req.getGroup());
    }
    Collection<Group> groups = Comments.getReturnGroups(req);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("discussions");
    out.startCollection("discussions", OutputPrinter.CollectionOption.JSON_ONLY);
    // Every discussion is loaded in the loop above before the writer is obtained, so output starts
    // only once all database reads are done.
    for (Discussion discussion : discussions) {
      out.writeDiscussion(discussion, null, groups);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }
}
