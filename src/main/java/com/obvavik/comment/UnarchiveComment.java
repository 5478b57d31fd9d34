/*
 * Restores an archived comment given by the xlink parameter. An unknown xlink gets NoCheck so that
 * process can answer 404. Otherwise the member must be viewable and able to edit the xlink on its
 * URI. process checks that the xlink is archived and is a comment, then unarchives it and stamps
 * its modifier and date. It then updates the thread end and each group's comment state before
 * committing. Only after the commit does it record the change, reindex the URI and write the
 * comment.
 */
package com.obvavik.comment;

import com.obvavik.base.changes.ChangesManager;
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
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;
import com.obvavik.db.util.XLinks;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSRequester;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

/**
 * Unarchive a comment.
 */
@Requires(member=true, parameters="xlink")
@Output(types={OutputType.XML, OutputType.JSON})
public final class UnarchiveComment implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Database db = req.getDatabase();
    XLink xlink = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xlink, -1L));
    if (xlink == null) return new NoCheck(); // Will 404 later in the process method

    // check permissions to this resource
    return new ViewMemberCheck(req.getMember(), new EditXLinkCheck(URIRule.getURIByXLink(xlink), xlink));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Database db = req.getDatabase();

    XLink xl = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xlink, -1L));
    if (xl == null) {
      res.setError(GeneratorStatus.NOT_FOUND, CommentErrorID.COMMENT_NOT_FOUND);
      return;
    }

    // Checks run in order: missing gives 404, not archived gives COMMENT_NOT_ARCHIVED, and not a
    // comment gives NOT_A_COMMENT.
    if (!XLinks.isArchived(xl)) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.COMMENT_NOT_ARCHIVED);
      return;
    }

    if (!XLinks.isComment(xl)) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.NOT_A_COMMENT);
      return;
    }

    // The URI is resolved before any change and is used later for reindexing.
    URI uri = URIRule.getURIByXLink(xl);

    // unarchive
    XLinkRule.unarchiveXLink(xl);

    // modified
    final Date modified = new Date();
    // One Date instance stamps the xlink and every group state, so they carry the same time.
    xl.setModifiedBy(req.getMember());
    xl.setModifiedDate(modified);

    // Update thread end
    if (XLinks.isComment(xl) && xl.isAccepted()) {
      // Only accepted replies refresh the thread end. A comment that is its own thread root is
      // skipped.
      XLink threadRoot = XLinks.getThreadRoot(xl);
      if (!xl.equals(threadRoot)) {
        XLinkRule.updateThreadEnd(threadRoot);
      }
    }

    // Update states
    Collection<Group> groups = XLinkRule.getGroups(xl);
    // The same group collection is reused after the commit for the change record.
    for (Group grp : groups) {
      GroupStateManager.singleton().setCommentsModified(grp, modified);
    }

    // Commit the transaction
    req.getTransaction().commitAndStart();

    // Update changes
    ChangesManager.getInstance().unarchiveComment(db, xl, groups);

    // Re-index URI with updated comments
    if (URIs.canBeIndexedAsURL(uri)) {
      // Reindexing happens only for URIs that can be indexed as URLs. The requester label carries
      // the comment's xlink id.
      IndexMaster.getInstance().indexURL(uri.getId(), false, null, new PSRequester("Unarchiving comment "+xl.getId()));
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("comment-unarchive");
    // Comments that are not accepted are flagged moderated in the output.
    if (!xl.isAccepted()) out.field("moderated", true);
    out.writeComment(xl);
    out.endObject();
    out.flush();
  }

}
