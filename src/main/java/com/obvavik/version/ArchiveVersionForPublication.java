/*
 * Validates a request to archive a version across a whole publication, then hands the work to an
 * ArchivePublicationVersionThread and answers at once. The publication is looked up by its
 * publicationid under the host of the group's default group URI. The permission check stores the
 * publication in a request attribute, and process reads it back before querying again. The
 * response holds the started thread's state with status ACCEPTED, since archiving continues after
 * the reply.
 */
package com.obvavik.version;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AddVersionCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.comment.CommentErrorID;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * Starts a thread archiving a version on all documents of a publication.
 *
 * @resource ?publicationid=VALUE&versionid=VALUE
 *
 */
@Requires(parameters = {"versionid", "publicationid"}, group=true, member=true, database=true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class ArchiveVersionForPublication implements Generator, SingleCheck {

  // Request attribute key under which getPermissionCheck leaves the loaded publication for
  // process.
  private static final String PUBLICATION_ATTRIBUTE = "com.obvavik.version.ArchiveVersionForPublication.publication";

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // With an unknown publication a NoCheck is returned, so the request reaches process, which
    // reports the invalid publicationid. Permission is tested against the publication's root URI,
    // not any request URI.
    Publication pub = loadPublication(req);
    if (pub == null)
      return new NoCheck();
    // To avoid hitting the database twice, we store the publication in a request attribute
    req.getHttpServletRequest().setAttribute(PUBLICATION_ATTRIBUTE, pub);
    // OK check whether we can create versions
    return new ViewMemberCheck(req.getMember(), new AddVersionCheck(req.getGroup(), DatabaseQuery.getURIById(req.getDatabase(), pub.getRootURIId())));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Member member = req.getMember();
    Group group   = req.getGroup();
    Database db   = req.getDatabase();
    assert group != null && member != null;

    // The attribute is absent when the permission check found no publication, so this reload then
    // also returns null and leads to the error below.
    Publication publication = (Publication)req.getHttpServletRequest().getAttribute(PUBLICATION_ATTRIBUTE);
    if (publication == null) {
      publication = loadPublication(req);
    }

    if (publication == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid publicationid parameter.");
      return;
    }

    // A missing versionid becomes -1, which is expected to match no version and so fails the role
    // test below.
    XLink xl = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.versionid, -1L));
    if (XLinks.isArchived(xl))
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.COMMENT_ARCHIVED);
    else if (xl == null || (!"Documentation-Release".equals(xl.getContentRole()) && !"Documentation-Version".equals(xl.getContentRole())))
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.NOT_A_VERSION);
    else {

      // Check that is it attached to this publication
      Collection<XLinkForAttachedXLink> att = xl.getAttached();
      // Only the first attached link is examined, and its XLink id must equal the publication's
      // XLink id. For example, a version attached to XLink 42 is rejected for a publication whose
      // XLink id is 57. A version with no attachment at all is rejected as well.
      if (!att.isEmpty()) {
        XLink pubXlink = att.iterator().next().getAttachedXLink();
        if (pubXlink == null || !pubXlink.getId().equals(publication.getXLinkId())) {
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.VERSION_ON_DIFFERENT_URI, "The version is not attached to this publication.");
          return;
        }
      } else {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.VERSION_ON_DIFFERENT_URI, "The version is not attached to a publication.");
        return;
      }

      // Start a new thread to archive all
      ArchivePublicationVersionThread thread = new ArchivePublicationVersionThread(member.getUsername(), group, publication, xl.getId());
      // The thread runs apart from this request. It reopens the database and reloads the member
      // and version from the username and id passed here.
      ProcessManager.getInstance().start(thread);
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("version-archive");
      thread.print(out);
      out.endObject();
      out.flush();
      // ACCEPTED tells the caller that archiving is still running; progress is read later through
      // the thread's total and current counters.
      res.setStatus(GeneratorStatus.ACCEPTED);
    }
  }

  /**
   * Load publication data
   */
  private @Nullable Publication loadPublication(GeneratorRequest req) throws DatabaseException {
    // The assertions rely on @Requires, which demands the publicationid parameter and a group.
    // Because the host comes from the group's default group URI, the same publicationid under
    // another host is not found.
    String publicationid = req.getParameter(StandardParameters.publicationid);
    Group group = req.getGroup();
    assert publicationid != null && group != null;
    Host host = GroupURIRule.getDefaultGroupURI(group).getHost();
    return DatabaseQuery.getPublicationByPublicationIDHost(req.getDatabase(), publicationid, host);
  }

}
