package com.obvavik.groupfolder;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Return the details of a group folder.
 *
 * <p>Note: Returns NOT_FOUND (404) if not found in group.
 */
@Output(types = { OutputType.XML, OutputType.JSON })
@Requires(database = true,  member = true,  group = true)
public final class GetGroupFolder implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // A folder that cannot be found by id or by path gives NoCheck. In that case process reports the
    // problem itself.
    long id = req.getParameter(StandardParameters.id, -1L);
    String pathString = req.getParameter(StandardParameters.path);
    GroupURI guri = null;
    if (id > 0) {
      guri = DatabaseQuery.getGroupURIById(req.getDatabase(), id);
    } else if (pathString != null) {
      GroupURI dguri = GroupURIRule.getDefaultGroupURI(req.getGroup());
      pathString = folderPath(pathString);
      if (dguri != null) {
        try {
          URL url = RuleUtils.urlEncodeNormalize(dguri.getScheme()+"://"+dguri.getHost().getName()+":"+dguri.getPort()+pathString);
          guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(req.getDatabase(), url.getProtocol(), url.getHost(), url.getPort(), url.getFile());
        } catch (MalformedURLException ex) {
          // process reports the invalid path itself
        }
      }
    }
    if (guri == null) return new NoCheck();
    // A found folder requires the member to pass the member view check wrapped around the URI view
    // check.
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(guri));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Sharing details are written unless the parameter is given as false.
    boolean sharing = req.getParameter(StandardParameters.sharing, true);
    Database db = req.getDatabase();
    Group group = req.getGroup();
    Member member = req.getMember();
    assert group != null && member != null;

    // First check the ID parameter
    long id = req.getParameter(StandardParameters.id, -1L);
    String pathString = req.getParameter(StandardParameters.path);
    GroupURI guri;
    // An id of zero or less, including the -1 default, falls through to the path; with neither
    // given the request is a BAD_REQUEST.
    if (id > 0) {
      guri = DatabaseQuery.getGroupURIById(db, id);
    } else if (pathString != null) {
      GroupURI dguri = GroupURIRule.getDefaultGroupURI(group);
      // Reported as a server error rather than a bad request, since the path can only be resolved
      // against this default folder.
      if (dguri == null) {
        res.setError(GeneratorStatus.SERVER_ERROR, GroupFolderErrorID.DEFAULT_GROUP_FOLDER_MISSING, "There is no default group folder for the group "+group.getName());
        return;
      }
      Host host = dguri.getHost();
      // Construct url and encode
      pathString = folderPath(pathString);
      URL url;
      try {
        url = RuleUtils.urlEncodeNormalize(dguri.getScheme()+"://"+host.getName()+":"+dguri.getPort()+pathString);
      } catch (MalformedURLException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.INVALID_PATH, "Invalid path "+pathString+": "+ex.getMessage());
        return;
      }
      guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(req.getDatabase(), url.getProtocol(), url.getHost(), url.getPort(), url.getFile());
    } else {
      res.setError(GeneratorStatus.BAD_REQUEST, "One parameter of id or path is required");
      return;
    }

    if (guri == null) {
      res.setError(GeneratorStatus.NOT_FOUND, GroupFolderErrorID.GROUP_FOLDER_NOT_FOUND);
      return;
    }

    // Non-null only when the folder is linked to the request's group.
    GroupURIForGroup gurifg = DatabaseQuery.getGroupURIForGroupByGroupURI(db, guri, req.getGroup());
    // Make sure it is owned by this group or shared with it
    Group owner = GroupURIRule.getDefaultGroup(db, guri);
    // The owner is compared by id; a folder that exists but is neither owned nor shared reports
    // NOT_FOUND, the same as a missing one.
    if ((owner != null && group.getId().equals(owner.getId())) || gurifg != null) {
      UniversalPrinter out = res.getUniversalWriter();
      if (sharing) {
        UserDetails userdetails = new UserDetailsManager().get(db, member.getId());
        // writeGroupFolder with false is followed by the sharing details and an explicit
        // endObject, while the true branch makes no closing call.
        out.writeGroupFolder(guri, false, db);
        out.writeGroupFolderSharingDetails(guri, userdetails, db);
        out.endObject();
      } else {
        out.writeGroupFolder(guri, true, db);
      }
      out.flush();
    } else {
      res.setError(GeneratorStatus.NOT_FOUND, GroupFolderErrorID.GROUP_FOLDER_NOT_IN_GROUP);
    }
  }

  /**
   * @param path the path of a folder
   * @return the path of its group folder: in lower case, ending with "/*"
   */
  private static String folderPath(String path) {
    String folder = path.toLowerCase();
    if (folder.endsWith("/")) return folder + "*";
    return folder.endsWith("/*") ? folder : folder + "/*";
  }

}
