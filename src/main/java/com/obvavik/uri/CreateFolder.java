/*
 * Creates a folder both as a directory on disk and as a folder URI record in the database, then
 * writes the result as XML or JSON. The parent location can come from several places: the request
 * URI, a parenturl, a parentfolder under the group's URI, or the directory part of a url
 * parameter. computeDestination resolves all of these, and both getPermissionCheck and process
 * call it, so the permission check and the creation act on the same parent. process validates the
 * input and refuses paths already known to the database or already on disk. It then creates the
 * directory and the URI records, commits, and announces every URI it created to the change
 * manager.
 */
package com.obvavik.uri;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Files;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Rules;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * Create a new folder.
 */
@Requires(database = true, group = true, member = true)
@Output(types = { OutputType.XML, OutputType.JSON })
public final class CreateFolder implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Group group = req.getGroup();
    assert group != null;
    URI uri = req.getURI();
    // URIA params
    String url = req.getParameter(StandardParameters.url);
    String dadurl = req.getParameter(StandardParameters.parenturl);
    String dadname = req.getParameter(StandardParameters.parentfolder);
    // A url with no slash gives no parent to check, so NoCheck is returned here; process rejects
    // the same url with INVALID_DESTINATION.
    if (url != null) {
      int lastSlash = url.lastIndexOf('/');
      if (lastSlash == -1)
        return new NoCheck();
      dadurl = url.substring(0, lastSlash);
    }

    URL dest;
    try {
      // A URIException means the destination is invalid; returning NoCheck lets the request reach
      // process, which recomputes the destination and reports the message as BAD_REQUEST.
      dest = computeDestination(uri, dadurl, dadname, group);
    } catch (URIException e) {
      // error thrown later
      return new NoCheck();
    }
    // Edit permission is checked against the parent folder's URL, since the new folder does not
    // exist yet.
    if (dest != null)
      return new EditURICheck(req.getGroup(), dest.toString());
    else
      // error thrown later
      return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    URI uri = req.getURI();
    Member member = req.getMember();
    assert group != null && member != null;

    String name = req.getParameter(StandardParameters.name);
    String title = req.getParameter(StandardParameters.title);
    String documentid = req.getParameter(StandardParameters.docid);
    String description = req.getParameter(StandardParameters.description);
    String labels = req.getParameter(StandardParameters.labels);
    String url = req.getParameter(StandardParameters.url);
    String dadurl = req.getParameter(StandardParameters.parenturl);
    String dadname = req.getParameter(StandardParameters.parentfolder);

    // Both checks write their own error into res before returning false, so a plain return is
    // enough here.
    if (!URIUtils.checkLabels(res, labels))
      return;
    if (!checkParameters(url, dadurl, name, dadname, res))
      return;

    // url supplies both the parent and the name, for example "/ps/g/a%20b" gives the parent
    // "/ps/g" and the decoded name "a b"; checkParameters has already ensured that name and
    // parenturl were not also given.
    if (url != null) {
      int lastSlash = url.lastIndexOf('/');
      if (lastSlash == -1) {
        res.setError(
            GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DESTINATION, "Invalid URL destination " + url);
        return;
      }
      dadurl = url.substring(0, lastSlash);
      name = URLCoder.decode(url.substring(lastSlash + 1));
    }

    URL destination;
    try {
      destination = computeDestination(uri, dadurl, dadname, group);
    } catch (URIException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DESTINATION, ex.getMessage());
      return;
    }

    // Validate the document id

    // if the document id is set, we need to insure uniqueness
    if (!Strings.isEmpty(documentid)) {
      // Uniqueness of the document id is checked per host of the destination, so the same id can
      // exist on another host.
      if (!URIRule.isValidDocumentID(documentid)) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DOCUMENT_ID);
        return;
      }
      URI turi = DatabaseQuery.getUriByHostDocumentID(db, destination.getHost(), documentid);
      if (turi != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.DOCUMENT_ID_EXISTING,
            "The document id "+documentid+" is already being used ("+turi.getDecodedPath()+").");
        return;
      }
    }

    // Clean up the name and encode it
    String escapedParentPath = RuleUtils.replaceNonFolderCharsKeepSlashes(URLCoder.decode(destination.getPath()));
    // The parent path is decoded, has its non-folder characters replaced with slashes kept, and is
    // encoded again. The name is cleaned separately and encoded as one segment appended to it.
    String encodedParentPath = RuleUtils.urlEncodeFilepath(escapedParentPath);
    String newName = RuleUtils.replaceNonFolderChars(name);
    String path  = encodedParentPath+"/"+URLCoder.encode(newName);
    // realpath is the file system location matching the URI path under the context path; it is the
    // directory that gets created below.
    String realpath = URIRule.getRealPath(Settings.getContextPath(), path);
    // If the path has changed, we need to keep the original name as the title.
    if (!newName.equals(name) && title == null)
      title = name;

    int port = destination.getPort();
    // -1 means the URL has no explicit port, so the protocol's default is used, and the database
    // lookup and the records created below get a concrete port.
    if (port == -1)
      port = Rules.getDefaultPort(destination.getProtocol());
    URI turi = DatabaseQuery.getURIBySchemeHostPortPath(
        db, destination.getProtocol(), 
        destination.getHost(), 
        port,
        path);
    if (turi != null) {
      res.setError(
          GeneratorStatus.BAD_REQUEST, URIErrorID.EXISTING_URL, "The URI already exists."); 
      return;
    }


    File f = new File(realpath);
    // An existing file or directory blocks creation even when the database has no record for it.
    if (f.exists()) {
      res.setError(
          GeneratorStatus.BAD_REQUEST, URIErrorID.EXISTING_URL, "The file already exists on the file system."); 
      return;
    }
    // create dir on file system
    f.mkdirs();

    // mkdirs reports failure only through its return value, so failure is detected by checking
    // existence again; mkdirs also creates any missing parent directories.
    if (!f.exists()) {
      res.setError(
          GeneratorStatus.SERVER_ERROR, "Unable to create folder "+path+" on file system");
      return;
    }
    // create folder with member as creator in DB

    Collection<URI> created = URIRule.ensureFolderURIsExist(db, member, 
        destination.getProtocol(),
        destination.getHost(), 
        port,
        path);

    // created already holds the URIs returned by ensureFolderURIsExist; the new folder is added to
    // it so that all of them are announced after the commit.
    try {

      // Labels are comma separated; an empty or missing value passes null rather than an empty
      // array.
      String[] labs = Strings.isEmpty(labels) ? null : labels.split(",");

      turi = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, null, 
          destination.getProtocol(),
          destination.getHost(), 
          port,
          path,
          null, 
          description,
          title,
          "folder",
          labs, 
          true);
      created.add(turi);

    } catch (DatabaseException ex) {
      // The directory created above is deleted so that no folder is left on disk without a
      // database record for it.
      res.setError(
          GeneratorStatus.SERVER_ERROR, "Failed to create URI in DB for"+path);
      Files.delete(f, req.getLogger(this));
      return;
    }
    if (turi == null) {
      res.setError(
          GeneratorStatus.SERVER_ERROR, "Failed to create URI in DB for"+path);
      Files.delete(f, req.getLogger(this));
      return;
    }

    // if docId set, use it
    if (!Strings.isEmpty(documentid)) {
      turi.setDocID(documentid);
    }

    // A history link marked "creation" is recorded with the new URI's creation date and the member
    // as its author.
    URIRule.addURIHistoryXLink(turi, member, turi.getDateCreated(), "creation", null,  db);

    // The commit happens before the change notifications, so the notifications refer to rows
    // already committed.
    req.getTransaction().commitAndStart();

    for (URI u : created)
      ChangesManager.getInstance().createURI(db, u, DatabaseQuery.getGroupsByURIIdCol(db, u.getId()));

    UniversalPrinter out = res.getUniversalWriter();

    out.startObject("folder-creation");
    // can be caused by some rule
    if (!newName.equals(name)) {
      out.field("renamed", true);
      out.field("original-name", name);
    }
    out.writeURI(turi);
    out.endObject();
    out.flush();

  }

  // Enforces that exactly one of url and name is given, that url excludes both parenturl and
  // parentfolder, and that parenturl excludes parentfolder. On the first conflict found it sets
  // BAD_REQUEST with AMBIGUOUS_REQUEST and returns false.
  private boolean checkParameters(@Nullable String url, @Nullable String parentUrl,
      @Nullable String filename, @Nullable String parentName, GeneratorResponse res) {
    if (filename != null && url != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.AMBIGUOUS_REQUEST, 
      "Cannot specify both url and name parameters");
      return false;
    }
    if (filename == null && url == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.AMBIGUOUS_REQUEST, 
      "One of url or name parameters must be specified");
      return false;
    }
    if (parentUrl != null && url != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.AMBIGUOUS_REQUEST, 
      "Cannot specify both url and parenturl parameters");
      return false;
    }
    if (parentUrl != null && parentName != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.AMBIGUOUS_REQUEST, 
      "Cannot specify both parentfolder and parenturl parameters");
      return false;
    }
    if (url != null && parentName != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.AMBIGUOUS_REQUEST, 
      "Cannot specify both parentfolder and url parameters");
      return false;
    }

    return true;
  }

  // The request URI takes precedence over parentUrl and must be a folder. Without either, the
  // parent is built from the group: its folder group URI when the group has flag 'f', otherwise
  // its default group URI. The path is the site prefix, then the group name with hyphens turned
  // into slashes, then parentName given a leading slash. For example, group "acme-dev" with
  // parentName "specs" gives prefix + "/acme/dev/specs".
  private URL computeDestination(@Nullable URI uri, @Nullable String parentUrl,
      @Nullable String parentName, Group group) throws URIException, DatabaseException {
    String parenturl = parentUrl;
    if (uri != null) {
      if (!"folder".equals(uri.getType()))
        throw new URIException("Invalid parent URI specified (not a folder)");
      parenturl = URIRule.getURIString(uri);
    } 
    if (parenturl == null) {
      GroupURI guri;
      if (group.hasFlag('f'))
        guri = GroupRule.getFolderGroupURI(group);
      else
        guri = GroupURIRule.getDefaultGroupURI(group);
      if (parentName != null) { 
        if (!parentName.startsWith("/"))
          parentName = '/'+parentName;
      } else  
        parentName = "";
      parenturl = URIRule.getURIString(guri.getScheme(), guri.getHost().getName(), guri.getPort(), 
          GlobalSettings.getSitePrefix()+'/'+group.getName().replace('-', '/')+parentName);
    }

    // One trailing slash is removed so that appending "/" + name later does not produce a double
    // slash.
    parenturl = parenturl.replaceAll("/$", ""); // remove trailing slash
    try {
      return RuleUtils.urlEncodeNormalize(parenturl);
    } catch (MalformedURLException ex) {
      // A malformed URL is rethrown as URIException, which both callers handle as an invalid
      // destination.
      throw new URIException("Invalid URL "+parenturl+": "+ex.getMessage());
    }
  }

}
