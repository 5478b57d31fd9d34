/*
 * Deletes files from a member's loading zone, either the file or folder named by the path
 * parameter, or the zone's incoming files once the mediatype parameter has been added to it. The
 * outcome is written as a "file" or "mediatype" object. For each deleted file, the matching .psml
 * sidecar under META-INF is removed; in the path branch, when a deleted file is itself a sidecar,
 * the original's attributes are cleared. isWithin keeps the path branch inside the zone's base
 * directory.
 */
package com.obvavik.load.generators;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Files;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.load.IncomingFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

@Requires(group=true, member=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class LoadingZoneDelete implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Requires member view permission combined with EditURICheck on the group.
    return new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    Member member = req.getMember();
    assert group != null && member != null;

    // Attempt to retrieve upload ID from request parameters
    String uploadid;
    try {
      uploadid = com.obvavik.load.LoadingZone.getUploadID(req, res);
      // An empty upload ID ends the request with no output.
      if (uploadid != null && uploadid.isEmpty()) return;
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load upload ID: "+ex.getMessage());
      return;
    }

    com.obvavik.load.LoadingZone zone = new com.obvavik.load.LoadingZone(group.getName(), group.getOwnerDirectory(), member.getId(), uploadid);
    UniversalPrinter out = res.getUniversalWriter();

    String path = req.getParameter(StandardParameters.path);
    String mediatype = req.getParameter(StandardParameters.mediatype);

    // When both are given, path takes precedence and mediatype is ignored.
    if (path != null) {
      // Root and empty paths are rejected before any lookup in the zone.
      if ("/".equals(path) || path.isEmpty()) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid path parameter: "+path);
        return;
      }

      // Locate the file in the loading zone
      File toget = zone.existingFile(path).getFile();
      // Rejects paths such as "../other" whose canonical form leaves the base directory; the base
      // directory itself also fails this test.
      if (!isWithin(zone.baseDirectory(), toget)) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid path parameter: "+path);
        return;
      }

      List<File> filesDeleted = new ArrayList<>();
      boolean deleted = false;

      out.startObject("file");
      out.field("path", path);
      out.field("name", toget.getName());
      if (toget.exists()) {
        if (toget.isDirectory()) {
          out.field("type", "folder");
          // Descendants are collected before deletion, because they cannot be listed once the
          // folder is gone.
          filesDeleted.addAll(Files.descendants(toget, true));
          deleted = FileUtils.deleteQuietly(toget);
        } else {
          out.field("type", "file");
          // Add mediatype if known
          String type = Medias.getMediaType(toget);
          if (type != null) out.field("mediatype", type);
          deleted = FileUtils.deleteQuietly(toget);
          filesDeleted.add(toget);
        }

        // Delete the metadata of deleted files and clear the attributes of originals
        if (deleted) {
          for (File f : filesDeleted) {
            // Path relative to the base; for example "docs/a.xml" maps to the sidecar
            // "META-INF/docs/a.xml.psml".
            String apath = Files.path(zone.baseDirectory(), f);
            // Lower-casing makes ".PSML" count as a sidecar extension too.
            if (!apath.toLowerCase().endsWith(".psml")) {
              File psml = new File(new File(zone.baseDirectory(), "META-INF"), apath+".psml");
              if (psml.exists() && psml.isFile()) FileUtils.deleteQuietly(psml);
            } else if (apath.toLowerCase().startsWith("meta-inf/")) {
              // Example: "META-INF/docs/a.xml.psml" becomes "docs/a.xml". The pattern strips only
              // an all-lower or all-upper prefix and suffix.
              File original = new File(zone.baseDirectory(), apath.replaceAll("(^meta\\-inf/)|(^META\\-INF/)|(\\.psml$)|(\\.PSML$)", ""));
              if (original.exists())
                FileAttributes.clear(original);
            }
          }
          out.field("status", "deleted");
        } else {
          // No status field is written on failure, but the object is still closed below.
          res.setError(GeneratorStatus.SERVER_ERROR, "Unable to delete this file");
        }
      } else {
        out.field("status", "not-found");
        // The object still reports "not-found" in its body alongside the NOT_FOUND status.
        res.setStatus(GeneratorStatus.NOT_FOUND);
      }
      out.endObject();

    } else if (mediatype != null) {
      // The media type is added to the zone before its incoming files are listed; the three nulls
      // fill its remaining arguments.
      zone.addMediaType(mediatype, null, null, null);

      out.startObject("mediatype");
      out.field("value", mediatype);

      for (IncomingFile file : zone.getIncomingFiles()) {
        boolean deleted = false;
        if (file.exists()) {
          // Directories are skipped, with no deletion and no error.
          if (file.getFile().isDirectory()) continue;
          deleted = FileUtils.deleteQuietly(file.getFile());
        }

        // Delete the metadata and clear any attributes
        if (deleted) {
          // Only non-.psml files lose their sidecar here; a deleted .psml does not clear its
          // original's attributes, unlike in the path branch.
          if (!file.getPath().toLowerCase().endsWith(".psml")) {
            File psml = new File(new File(zone.baseDirectory(), "META-INF"), file.getPath()+".psml");
            if (psml.exists() && psml.isFile()) FileUtils.deleteQuietly(psml);
          }
          FileAttributes.clear(file.getFile());
        } else {
          res.setError(GeneratorStatus.SERVER_ERROR, "Unable to delete file "+file.getPath());
          // The first entry that is missing or cannot be deleted ends the request, and files
          // handled before it stay deleted.
          return;
        }
      }
      out.field("status", "deleted");
      out.endObject();

    } else {
      // Neither parameter was given, so nothing is deleted.
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid parameters: one of 'path' or 'mediatype' is required");
      return;
    }
    out.flush();
  }

  /**
   * Indicates whether the specified file is located under the base directory.
   */
  private static boolean isWithin(File base, File file) throws IOException {
    // Canonical paths resolve ".." segments and symbolic links before the comparison.
    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // The trailing separator stops sibling matches: with base "/z/a", the file "/z/ab/f" fails
    // because the prefix is "/z/a/".
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.startsWith(prefix);
  }


}
