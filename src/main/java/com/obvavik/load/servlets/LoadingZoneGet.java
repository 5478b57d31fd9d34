package com.obvavik.load.servlets;

import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.Medias;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.load.LoadingZone;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide a way to download and existing file in a group loading zone.
 */
@PublicAPI(PublicAPI.Support.SUPPORTED)
public final class LoadingZoneGet extends HttpServlet {

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(LoadingZoneGet.class);

  /**
   * As per requirement for <code>Serializable</code>.
   */
  private static final long serialVersionUID = 4958201084153735921L;

  /**
   * The size of the buffer to use when exporting.
   */
  private static final int BUFFER_SIZE = 2048;

  /**
   * Requires "group" and "path"; answers 404 when the group or file is missing and 400 when an
   * uploadid or xlinkid is given but resolves to nothing.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();

    // A null return means WebRequest has already handled the missing parameter, so this just
    // stops.
    String groupNameOrId = wr.getParameter("group", true);
    if (groupNameOrId == null) return;

    String path = wr.getParameter("path", true);
    if (path == null) return;

    Database db = wr.getDatabase();
    if (db == null) return;

    Transaction tr = new Transaction(db);
    try {
      // Every early exit after begin must abort or commit; the catch blocks and finally rely on
      // this and always close the database.
      tr.begin();

      Permissions perm = new Permissions();
      Group group = GroupRule.getGroup(db, groupNameOrId);
      if (group == null) {
        wr.sendError(HttpServletResponse.SC_NOT_FOUND, "Group not found");
        tr.abort();
        return;
      }

      // On refusal PermissionManager has already written the response; only the transaction is
      // left to release.
      if (!PermissionManager.check(req, res, db, perm, new EditURICheck(group))) {
        tr.abort();
        return;
      }

      Long memberId = perm.getMemberId();
      assert memberId != null; // or EditURICheck.check returned you anyway.

      Member member = DatabaseQuery.getMemberById(db, memberId);
      assert member != null; // or EditURICheck.check returned you anyway.

      // Both parameters are optional; when neither is given a null uploadid is passed on to
      // LoadingZone.
      String uploadidParam = req.getParameter("uploadid");
      String xlinkid = req.getParameter("xlinkid");

      String uploadid = LoadingZone.getUploadID(uploadidParam, xlinkid, db, member);
      if (uploadid == null && (uploadidParam != null || xlinkid != null)) {
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid uploadid or xlinkid");
        return;
      }

      //Loading Zone Directory
      LoadingZone zone = new LoadingZone(group.getName(),
              group.getOwnerDirectory(), member.getId(), uploadid);

      // check path is actually inside the loading zone
      File toget = zone.existingFile(path).getFile();
      // Canonical paths resolve ".." and symbolic links, so a path like "../other/x" that escapes
      // the zone is refused before any file test.
      if (!toget.getCanonicalFile().toPath().startsWith(zone.baseDirectory().getCanonicalFile().toPath())) {
        LOGGER.error("Path is outside base folder: {}", toget.getPath());
        // Thrown rather than answered directly, so the generic catch aborts the transaction and
        // reports the error.
        throw new IOException("Path is outside base folder");
      }

      if (!toget.exists() || !toget.isFile()) {
        wr.sendError(HttpServletResponse.SC_NOT_FOUND, "File path not found");
        tr.abort();
        return;
      }

      // The file is streamed while the transaction is open; it is committed only after the whole
      // body is written.
      serveFile(toget, req, res);

      tr.commit();
    } catch (StartTransactionException ex) {
      // The transaction never started, so there is nothing to abort.
      wr.sendError(ex);
    } catch (Exception ex) {
      tr.abort();
      wr.sendError(ex);
    } finally {
      db.close();
      db = null;
    }
  }

  /**
   * Serve the file matching the URI requested.
   *
   * @param file The actual file
   *
   * @throws IOException any I/O error (most likely connection issues)
   */
  private void serveFile(File file, HttpServletRequest req, HttpServletResponse res)
          throws IOException {

    // getDateHeader returns -1 when the header is absent, and lastModified returns 0 when unknown;
    // both cases skip the 304.
    long modifiedSince = req.getDateHeader("If-Modified-Since");
    long lastModified = file.lastModified();
    // Example: a file changed at 10:00:00.600 against a header of 10:00:00 gives 600 <= 1000, so
    // it counts as unmodified.
    if (modifiedSince != -1 && lastModified != 0 && lastModified <= modifiedSince + 1000L) {
      // Pretty hard to figure out if the file of a directory is modified in a reliable way.
      // The modified date of a directory will only change when a file is added or removed.
      // Also, the HTTP modification date only has a resolution of 1 second so we have to
      // add 1 second to the local time to avoid problems.
      res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      return;
    }

    // Let's consider it's a download
    res.setContentType(Medias.getMediaType(URIRule.getFilename(file.getName())[1]));
    if (lastModified != 0) {
      res.setDateHeader("Last-Modified", lastModified);
    }
    res.setHeader("Content-Disposition",
            HttpRequests.toSafeHeader("attachment; filename=\"" + file.getName() + "\""));

    // Headers must all be set before the output stream is written, or the response may already be
    // committed.
    ServletOutputStream outs = res.getOutputStream();
    try (InputStream ins = new FileInputStream(file)) {
      // available() gives the byte count for a local file stream and is used here as the body
      // length.
      res.setContentLength(ins.available());
      byte[] buff = new byte[BUFFER_SIZE];
      int count;
      do {
        // Read from input stream and write to output stream
        // according to the size of the buffer
        count = ins.read(buff, 0, BUFFER_SIZE);
        if (count > 0) {
          outs.write(buff, 0, count);
        }
      } while (count == BUFFER_SIZE);
    }
  }

}
