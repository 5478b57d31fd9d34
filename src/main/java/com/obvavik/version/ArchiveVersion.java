/*
 * Archives one documentation version on the request's document. It loads the version named by the
 * versionid parameter and rejects it if it is already archived, is not a release or version, or
 * belongs to a different URI. Otherwise it marks the version archived with the member and time and
 * commits. It then passes the version to the changes manager and prints it back.
 */
package com.obvavik.version;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AddVersionCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.comment.CommentErrorID;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.util.Date;

/**
 * Archives a version.
 *
 */
@Requires(parameters = {"versionid"}, uri=true, group=true, member=true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class ArchiveVersion implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The add-version permission on the request's group and URI is nested inside the view-member
    // check.
    return new ViewMemberCheck(req.getMember(), new AddVersionCheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    // A missing versionid becomes -1, which is expected to match no version, so the null branch
    // below reports it as not a version.
    XLink xl = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.versionid, -1L));
    if (XLinks.isArchived(xl)) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.COMMENT_ARCHIVED);
    } else if (xl == null || (!"Documentation-Release".equals(xl.getContentRole()) && !"Documentation-Version".equals(xl.getContentRole()))) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.NOT_A_VERSION);
    } else {
      URI uri = URIRule.getURIByXLink(xl);
      // The version's own document is compared by id with the request URI, so a member allowed on
      // one document cannot archive versions of another.
      if (!uri.getId().equals(req.getURI().getId())) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.VERSION_ON_DIFFERENT_URI);
        return;
      }
      XLinkRule.archiveXLink(xl);
      xl.setModifiedBy(req.getMember());
      xl.setModifiedDate(new Date());
      uri.setLastModified(new Date());
      // The archive changes are committed and a new transaction opened before the changes manager
      // is called, so that call runs after the archived state is stored.
      req.getTransaction().commitAndStart();
      ChangesManager.getInstance().archiveVersion(db, uri, xl, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
      // Return the version that was archived
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("version-archive");
      out.writeVersion(xl);
      out.endObject();
      out.flush();
    }
  }

}
