/*
 * Archives a comment, a draft workflow comment or an edit note named by the xlink parameter, then
 * reports it. getPermissionCheck and process each look up the same XLink. process rejects missing,
 * already archived and unsupported items, then archives the XLink, updates thread or document
 * state, commits and issues change notifications. Edit notes clear cached document versions and
 * mark the URI modified, while other comments mark their groups' comments as modified and may
 * reindex the URI.
 */
package com.obvavik.comment;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ArchiveXLinkCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Files;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;
import com.obvavik.db.util.XLinks;
import com.obvavik.load.LoadingZone;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSRequester;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@Requires(member=true, parameters="xlink")
@Output(types={ OutputType.XML, OutputType.JSON })
public final class ArchiveComment implements Generator, SingleCheck {

  @SuppressWarnings("null")
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Database db = req.getDatabase();
    // A missing parameter defaults to -1. When no XLink is found, NoCheck is returned so that
    // process can report COMMENT_NOT_FOUND.
    XLink xlink = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xlink, -1L));
    if (xlink == null)
      return new NoCheck();
    return new ViewMemberCheck(req.getMember(), new ArchiveXLinkCheck(URIRule.getURIByXLink(xlink), xlink));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();

    XLink xl = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xlink, -1L));
    if (xl == null) {
      res.setError(GeneratorStatus.NOT_FOUND, CommentErrorID.COMMENT_NOT_FOUND);
      return;
    }

    if (XLinks.isArchived(xl)) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.COMMENT_ARCHIVED);
      return;
    }

    boolean isDraft = XLinks.isDraft(xl);

    // Plain comments, workflow comments still in draft and edit notes of any kind are accepted; a
    // non-draft workflow comment fails with NOT_A_COMMENT.
    if (!(XLinks.isComment(xl) && (!XLinks.isWorkflow(xl) || isDraft)) && !XLinks.isEditNote(xl)) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.NOT_A_COMMENT);
      return;
    }

    URI uri = URIRule.getURIByXLink(xl);
    XLinkRule.archiveXLink(xl);
    xl.setModifiedBy(req.getMember());
    Date modified = new Date();
    xl.setModifiedDate(modified);

    // update the end of the thread
    if(XLinks.isComment(xl) && xl.isAccepted()) {
      XLink threadRoot = XLinks.getThreadRoot(xl);
      // Only a reply changes the thread end; archiving the root itself skips the update.
      if (!xl.equals(threadRoot)) {
        XLinkRule.updateThreadEnd(threadRoot);
      }
    }

    if (isDraft && xl.getMember() != null) {
      // remove file uploads
      for (Group gp : XLinkRule.getGroups(xl)) {
        // Each group has its own loading zone for the author's uploads, keyed by member id and by
        // an upload id built from the comment id.
        LoadingZone zone = new LoadingZone(gp.getName(), gp.getOwnerDirectory(), xl.getMember().getId(), LoadingZone.buildUploadID(xl.getId()));
        Files.delete(zone.baseDirectory(), req.getLogger(this));
      }
    }

    if (XLinks.isEditNote(xl)) {
      // mark the document as modified
      uri.setLastModified(new Date());
      XLink edit = XLinks.getThreadRoot(xl);

      // External URIs take their groups from a database query; internal ones use only their single
      // default group.
      Collection<Group> groups = uri.isExternal() ?
          DatabaseQuery.getGroupsByURIReverseXRefsComments(db, uri.getId()) :
            Collections.singleton(URIRule.getDefaultGroupForURINonNull(uri));

      // clear the cached document for each version not older than the edit
      for (Group g : groups) {
        List<XLink> versions = URIRule.getReleasesForURI(db, uri);
        for (XLink version : versions) {
          // A version dated on or after the edit's thread root is cleared. With the root at 10:00,
          // versions at 10:00 and 11:00 are cleared and one at 09:00 is kept.
          if (!version.getDate().before(edit.getDate()))
            new DocumentContentResolver(uri.getId(), g.getName(), g.getId()).clearCacheDocument(version.getId());
        }
      }

      // Commits the archive before ChangesManager is told of the modification, then continues in a
      // fresh transaction.
      req.getTransaction().commitAndStart();
      ChangesManager.getInstance().modifyURI(db, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
    } else {
      Collection<Group> groups = XLinkRule.getGroups(xl);
      for (Group grp : groups) {
        GroupStateManager.singleton().setCommentsModified(grp, modified);
      }

      req.getTransaction().commitAndStart();
      ChangesManager.getInstance().archiveComment(db, xl, groups);
      if (URIs.canBeIndexedAsURL(uri)) {
        IndexMaster.getInstance().indexURL(uri.getId(), false, null, new PSRequester("Archiving comment " + xl.getId()));
      }
    }

    // respond
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("comment-archive");
    // moderated is written only for comments that are not yet accepted.
    if (!xl.isAccepted()) out.field("moderated", true);
    out.writeComment(xl);
    out.endObject();
    out.flush();
  }

}
