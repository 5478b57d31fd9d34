/*
 * Clears a member's loading zone for a group, optionally limited to one upload ID. It resolves the
 * upload ID, loads the zone's existing files, then makes one pass over incoming files and one over
 * metadata files, deleting what exists. A tally of the entries is written as the filesremoved
 * attribute of a load-clear element.
 */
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
import com.obvavik.base.util.FileAttributes;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.load.IncomingFile;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Deletes all files for a member in a group.
 */
@Requires(group=true, member=true)
public final class LoadingZoneClear implements Generator, SingleCheck {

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
      // An empty upload ID ends the request before anything is deleted.
      if (uploadid != null && uploadid.isEmpty()) return;
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load upload ID: "+ex.getMessage());
      return;
    }

    com.obvavik.load.LoadingZone zone = new com.obvavik.load.LoadingZone(group.getName(), group.getOwnerDirectory(), member.getId(), uploadid);

    // Load all existing files
    zone.loadExistingFiles();
    // Shared tally for both loops; it rises by one for every listed entry that is not an existing
    // directory.
    int count = 0;

    for (IncomingFile incoming : zone.getIncomingFiles()) {
      boolean deleted = false;
      File file = incoming.getFile();
      if (file.exists()) {
        if (file.isDirectory()) {
          deleted = FileUtils.deleteQuietly(file);
          // This decrement cancels the increment below, so a directory adds nothing to the tally.
          count--;
        } else {
          deleted = FileUtils.deleteQuietly(file);
          // Only regular files have their attributes cleared after deletion.
          FileAttributes.clear(file);
        }
        if (!deleted) {
          // A failed deletion records SERVER_ERROR, but the loop keeps going and the entry is
          // still counted.
          res.setError(GeneratorStatus.SERVER_ERROR, "Unable to delete this file: "+incoming.getPath());
        }
      }
      // Also reached for entries that no longer exist on disk.
      count++;
    }

    // Delete the metadata files too
    for (IncomingFile incoming : zone.getMetadataFiles()) {
      File file = incoming.getFile();
      if (file.exists()) {
        if (file.isDirectory()) {
          count--;
        }
        // Deletion results for metadata files are ignored, so no error is set if one fails.
        FileUtils.deleteQuietly(file);
      }
      count++;
    }

    XMLWriter xml = res.getXMLWriter();
    xml.openElement("load-clear");
    // Example: incoming entries of two files and one folder, plus one metadata file, give
    // filesremoved="3".
    xml.attribute("filesremoved", count);
    xml.closeElement();
    xml.flush();

  }

}
