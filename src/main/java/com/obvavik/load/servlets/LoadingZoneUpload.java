package com.obvavik.load.servlets;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.load.IncomingFile;
import com.obvavik.load.LoadingZone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives files uploaded into a member's loading zone for a group.
 *
 * <p>A multipart POST ("multipart/form-data") with the parameters:
 * <dl>
 *   <dt>group (required)</dt><dd>the name or ID of the group</dd>
 *   <dt>uploadid or xlinkid</dt><dd>the upload ID, or the comment whose files these are; the
 *     member's default zone without either</dd>
 *   <dt>folder</dt><dd>the folder of the zone to put the files in (for example "META-INF" for
 *     metadata files), the root of the zone by default</dd>
 *   <dt>overwrite</dt><dd>"true" to replace files already in the zone, else they are refused (409)</dd>
 * </dl>
 * <p>These may also be fields of the form, before the files. Every file part is saved in the
 * zone under its file name. The response ("upload") lists the files saved, as XML or JSON.
 *
 * <p>The member needs to be allowed to edit URIs in the group. Files whose extension only
 * administrators may upload are refused (403); a request larger than the global setting
 * "maxUploadSize" (100,000,000 bytes by default) is refused (413).
 */
@PublicAPI(PublicAPI.Support.SUPPORTED)
public final class LoadingZoneUpload extends HttpServlet {

  private static final long serialVersionUID = 6120851349375526730L;

  private static final Logger LOGGER = LoggerFactory.getLogger(LoadingZoneUpload.class);

  /** The maximum size of an upload when the global setting "maxUploadSize" is not set. */
  private static final long DEFAULT_MAX_UPLOAD_SIZE = 100000000L;

  /** The maximum number of parts in one request. */
  private static final long MAX_PARTS = 10000L;

  /**
   * @return the message of the error sent when an upload is larger than the maximum size.
   */
  public static String lengthExceededMessage() {
    // Integer division rounds the megabytes down: the default of 100,000,000 bytes shows as 95 MB.
    long max = maxUploadSize();
    return "The upload is larger than the maximum size allowed of " + max + " bytes ("
        + (max / (1024 * 1024)) + " MB)";
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();
    long start = System.currentTimeMillis();
    Long groupId = null;
    String groupName = null;

    if (!ServletFileUpload.isMultipartContent(req)) {
      // The rest of the body is read after the error, so the client gets the response instead of a
      // reset connection.
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "The upload must be multipart/form-data");
      HttpRequests.consumeInputStream(req);
      return;
    }

    Database db = wr.getDatabase();
    if (db == null) return;
    Transaction tr = new Transaction(db);
    // Starts empty so that the cleanup in finally has nothing to delete when parsing fails or is
    // never reached.
    List<FileItem> items = List.of();
    try {
      tr.begin();
      // The form is read first, so that its fields may stand for the parameters
      items = parseRequest(req);
      // Null means missing or empty in both the request parameters and the form fields.
      String groupNameOrId = value("group", req, items);
      if (groupNameOrId == null) throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter group");
      Group group = GroupRule.getGroup(db, groupNameOrId);
      if (group == null) throw new UploadException(HttpServletResponse.SC_NOT_FOUND, "Group not found");
      // Kept from here on so that the access log of any later error names the group; errors before
      // this log null for both.
      groupId = group.getId();
      groupName = group.getName();

      // On refusal, the permission manager has sent the error.
      Permissions perm = new Permissions();
      if (!PermissionManager.check(req, res, db, perm, new EditURICheck(group))) {
        // The return skips the catch blocks, so the transaction is aborted here.
        tr.abort();
        return;
      }
      if (!CSRF.validateAntiCSRFToken(req)) {
        throw new UploadException(419, "Missing correct CSRF token");
      }
      Member member = DatabaseQuery.getMemberById(db, perm.getMemberId());
      if (member == null) throw new UploadException(HttpServletResponse.SC_FORBIDDEN, "A member is required");

      String uploadidParam = value("uploadid", req, items);
      String xlinkid = value("xlinkid", req, items);
      String uploadid = LoadingZone.getUploadID(uploadidParam, xlinkid, db, member);
      // A null upload ID means the default zone only when neither parameter was given; a given
      // value that does not resolve is refused, not sent to the default zone.
      if (uploadid == null && (uploadidParam != null || xlinkid != null))
        throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "Invalid uploadid or xlinkid");

      LoadingZone zone = new LoadingZone(group.getName(), group.getOwnerDirectory(), member.getId(), uploadid);
      File folder = folder(zone, value("folder", req, items));
      // Only the exact lower-case "true" allows overwriting; "TRUE" or "1" do not.
      boolean overwrite = "true".equals(value("overwrite", req, items));
      boolean admin = MemberRule.isAdministrator(db, member);

      List<File> saved = save(items, folder, overwrite, admin);

      print(req, res, zone, saved);
      tr.commit();
      WebUtilities.logAccess(req, HttpServletResponse.SC_OK, "loadingzone-upload", start,
          AccessEvent.Permission.MEMBER, groupId, groupName);

    } catch (StartTransactionException ex) {
      // The transaction failed to begin, so there is nothing to abort.
      wr.sendError(ex);
    } catch (FileUploadBase.SizeLimitExceededException ex) {
      tr.abort();
      wr.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, lengthExceededMessage());
      // The rest of the body is read so that the client gets the response
      HttpRequests.consumeInputStream(req);
      WebUtilities.logAccess(req, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "loadingzone-upload", start,
          AccessEvent.Permission.MEMBER, groupId, groupName);
    } catch (UploadException ex) {
      tr.abort();
      wr.sendError(ex.httpCode(), ex.getMessage());
      WebUtilities.logAccess(req, ex.httpCode(), "loadingzone-upload", start,
          AccessEvent.Permission.MEMBER, groupId, groupName);
    } catch (Exception ex) {
      tr.abort();
      LOGGER.error("Failed to upload into loading zone", ex);
      wr.sendError(ex);
      WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "loadingzone-upload", start,
          AccessEvent.Permission.MEMBER, groupId, groupName);
    } finally {
      // Removes the temporary storage of every part, whatever the outcome, once the files have
      // been written or refused.
      for (FileItem item : items) item.delete();
      // Reached on every path, the permission refusal included.
      db.close();
    }
  }

  @Override
  public String getServletInfo() {
    return "Receives files uploaded into a loading zone.";
  }

  /**
   * Saves the files of the form in the folder.
   *
   * @return the files saved
   */
  private static List<File> save(Collection<FileItem> items, File folder, boolean overwrite, boolean admin)
      throws UploadException, IOException {
    List<File> saved = new ArrayList<>();
    for (FileItem item : items) {
      // Form fields are parameters, not files.
      if (item.isFormField()) continue;
      // Drops any client-side path up to the last '/' or '\', so "C:\docs\a.xml" gives "a.xml";
      // file parts with no file chosen give an empty name and are skipped.
      String name = FilenameUtils.getName(item.getName());
      if (name == null || name.isEmpty()) continue;
      name = RuleUtils.replaceNonFolderCharsKeepSlashes(name);
      // A name starting with a dot is refused (400), and the whole upload fails with it.
      if (name.startsWith(".")) throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "Invalid file name " + name);
      // Lower-cased so that the check does not depend on the case of the extension.
      String extension = URIRule.getExtension(name).toLowerCase(Locale.ROOT);
      if (!admin && RuleUtils.forbiddenUploadExtensions().contains(extension)) {
        throw new UploadException(HttpServletResponse.SC_FORBIDDEN,
            "'" + name + "' can only be uploaded by an administrator as it may be harmful");
      }
      File target = Files.descendantFile(folder, name);
      if (target.exists()) {
        // An existing directory of that name is never replaced, even with overwrite.
        if (!overwrite || target.isDirectory())
          throw new UploadException(HttpServletResponse.SC_CONFLICT, "File " + name + " already exists in the loading zone");
        // The attributes read from the previous file are no longer valid
        FileAttributes.clear(target);
      }
      // The folder is only created when a file is about to be written, so a request without files
      // creates nothing.
      if (!folder.isDirectory() && !folder.mkdirs())
        throw new IOException("Failed to create folder " + folder.getName() + " in the loading zone");
      try {
        item.write(target);
      } catch (Exception ex) {
        // FileItem.write declares Exception; wrapping it as IOException sends it to the general
        // handler (500).
        throw new IOException("Unable to write uploaded file " + name, ex);
      }
      saved.add(target);
    }
    // Parts that only held form fields or unnamed files leave nothing saved, which is refused
    // (400).
    if (saved.isEmpty()) throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "No file uploaded");
    return saved;
  }

  private static void print(HttpServletRequest req, HttpServletResponse res, LoadingZone zone, List<File> saved)
      throws IOException {
    try (UniversalPrinter out = WebUtilities.getUniversalPrinter(req, res)) {
      out.startObject("upload");
      // Left out for the member's default zone.
      if (zone.uploadID() != null) out.field("uploadid", zone.uploadID());
      out.field("group", zone.groupName());
      out.startCollection("files", OutputPrinter.CollectionOption.JSON_ONLY);
      for (File f : saved) out.write(new IncomingFile(f, null, zone));
      out.endCollection();
      out.endObject();
      out.flush();
    }
  }

  /**
   * @return the folder of the zone that the files go in.
   */
  private static File folder(LoadingZone zone, @Nullable String folder) throws UploadException {
    File base = zone.baseDirectory();
    // Null, empty or "/" all mean the root of the zone.
    if (folder == null || folder.isEmpty() || "/".equals(folder)) return base;
    // Backslashes become slashes before the check, so "a\..\b" is refused like "a/../b".
    String path = folder.replace('\\', '/');
    // Any "..", even inside a name such as "a..b", is refused.
    if (path.contains("..")) throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "Invalid folder " + folder);
    while (path.startsWith("/")) path = path.substring(1);
    try {
      return Files.descendantFile(base, RuleUtils.replaceNonFolderCharsKeepSlashes(path));
    } catch (IOException ex) {
      throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "Invalid folder " + folder);
    }
  }

  /**
   * @return the value of a parameter of the request, or of a field of the form.
   */
  private static @Nullable String value(String name, HttpServletRequest req, Collection<FileItem> items) {
    // A non-empty request parameter wins over a form field; an empty one counts as missing.
    String value = req.getParameter(name);
    if (value != null && !value.isEmpty()) return value;
    for (FileItem item : items) {
      if (item.isFormField() && name.equals(item.getFieldName())) {
        try {
          // Fields are decoded as UTF-8 whatever charset the part declares.
          String v = item.getString("UTF-8");
          if (!v.isEmpty()) return v;
        } catch (IOException ex) {
          // An unreadable field is logged, and the next field of that name is tried.
          LOGGER.warn("Unable to read form field {}", name, ex);
        }
      }
    }
    return null;
  }

  private static List<FileItem> parseRequest(HttpServletRequest req) throws FileUploadException {
    ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
    // Limits the whole request; going over throws SizeLimitExceededException, answered with 413.
    upload.setSizeMax(maxUploadSize());
    // Counts every part, form fields included; going over is not caught on its own and falls to
    // the general handler.
    upload.setFileCountMax(MAX_PARTS);
    // So that non-ASCII file names are decoded as UTF-8.
    upload.setHeaderEncoding("UTF-8");
    return upload.parseRequest(req);
  }

  private static long maxUploadSize() {
    return GlobalSettings.getLong("maxUploadSize", DEFAULT_MAX_UPLOAD_SIZE);
  }

}
