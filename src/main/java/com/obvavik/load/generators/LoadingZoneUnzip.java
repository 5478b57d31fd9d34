package com.obvavik.load.generators;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.load.IncomingFile;
import com.obvavik.load.LoadingZone;
import com.obvavik.load.UnzipThread;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Unzip one of the files uploaded to the loading zone
 *
 * <h3>URL parameters</h3>
 *
 * <dl>
 * <dt>uploadid [optional]
 *
 * <dd>the id that was returned by svc.loadingzone/details
 *
 * <dt>path [required]
 *
 * <dd>the path of the file returned by svc.loadingzone/details
 *
 * <dt>deleteoriginal=false
 *
 * <dd>If true, delete the original after it has been unzipped.
 *
 *
 * </dd>
 * </dl>
 *
 * <h4>Response</h4>
 *
 * <pre>
 * &lt;load-unzip&gt;
 *   &lt;unzip fromzip="zip token"
 *         tozone="loading zone path"
 *         id="thread id"
 *         total="total number of files"
 *         processed="total number processed(&lt;= total)"
 *         username="ObvaVik username running unzip" /&gt;
 * &lt;/load-unzip&gt;
 * </pre>
 *
 * <h3>Side effects</h3>
 *
 * <p>This service starts an unzip thread in the background.
 *
 * <h3>Related services</h3>
 *
 * <ul>
 * <li>svc.loadingzone/create &#8212; default loading zone
 * <li>svc.loadingzone/add &#8212; add more files to a zone
 * <li>svc.loadingzone/details &#8212; discover what is in the loading zone
 * <li>svc.loadingzone/start &#8212; start loading the files in loading zone
 * <li>svc.loadingzone/check &#8212; check to see whether can post documents or zip files
 * </ul>
 *
 * @see com.obvavik.load.generators.UploadDocuments
 * @see com.obvavik.load.generators.UploadZip
 * @see com.obvavik.load.generators.LoadingZoneStart
 * @see com.obvavik.load.generators.LoadingZoneDetails
 *
 */
@Requires(group=true, member=true, parameters="path")
public final class LoadingZoneUnzip implements Generator, SingleCheck {

  /**
   * Returns the permission check required for this service.
   *
   * @param req generator request
   * @return {@link ViewMemberCheck} having {@link EditURICheck}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The edit check is on the group as a whole, not on a particular destination URL.
    return new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
    throws IOException {
    Member member = req.getMember();
    Group group = req.getGroup();
    assert group != null && member != null;

    // check uploadid before we do anything
    String uploadid;
    try {
      // An empty upload ID signals that the helper already wrote an error to the response, so
      // processing stops; null means the default zone.
      uploadid = LoadingZone.getUploadID(req, res);
      if (uploadid !=null && uploadid.isEmpty()) return;
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load upload ID: "+ex.getMessage());
      return;
    }

    LoadingZone zone = new LoadingZone(group.getName(), group.getOwnerDirectory(), member.getId(), uploadid);
    // Existing files must be loaded before looking up the path, otherwise the lookup cannot find
    // the uploaded zip.
    zone.loadExistingFiles();

    String path = req.getParameter(StandardParameters.path);
    IncomingFile zip = zone.existingFile(path);
    // An unknown path is a client error since the path comes from a details listing.
    if (!zip.exists()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid zip file "+path);
      return;
    }
    boolean isAdministrator;
    try {
      // The authenticated member, not the member the request acts for, decides the administrator
      // flag passed to the unzip thread.
      isAdministrator = MemberRule.isAdministrator(req.getDatabase(), req.getAuthenticatedMember());
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed check member permission: "+ex.getMessage());
      return;
    }

    UnzipThread thread = UnzipThread.newInstance(member.getUsername(), req.getGroup(), zip.getFile(), zone, isAdministrator);
    // Only the exact string "true" deletes the original; any other value or absence keeps it.
    thread.setDeleteOriginal("true".equals(req.getParameter(StandardParameters.deleteoriginal)));
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);

    XMLWriter xml = res.getXMLWriter();
    xml.openElement("load-unzip");
    thread.toXML(xml);
    xml.closeElement();
    // Accepted because the unzip runs in the background and the response only reports its starting
    // state.
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
