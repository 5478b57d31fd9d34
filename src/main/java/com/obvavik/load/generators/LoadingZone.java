/*
 * Reports the contents of a member's loading zone in a group as XML or JSON, optionally narrowed
 * by an upload ID. getPermissionCheck chooses the check from the member, upload ID and XLink ID
 * parameters. process builds a com.obvavik.load.LoadingZone, loads its existing files and writes
 * its printable form; without a member it writes an empty object instead.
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
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

import java.io.IOException;

/**
 * Only database and group are required here, so unlike the sibling generators a member may be
 * absent.
 */
@Requires(database=true, group=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class LoadingZone implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // No check without a member, an empty loading zone is returned
    if (req.getMember() == null)return new NoCheck();
    String uploadid = req.getParameter(StandardParameters.uploadid);
    // xlinkid defaults to -1, so when the parameter is absent the member-only branch is never
    // taken.
    long xlinkid = req.getParameter(StandardParameters.xlinkid, -1L);
    // Only the member check if an XLink ID is supplied without an upload ID
    if (uploadid == null && xlinkid > 0) return new ViewMemberCheck(req.getMember());
    // Otherwise check user has edit URI permission
    return new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    // The assert only fires when assertions are enabled.
    assert group != null;
    UniversalPrinter out = res.getUniversalWriter();

    // Without a member, an empty "loadingzone" object is written and nothing is read from disk,
    // matching the NoCheck chosen for this case.
    if (req.getMember() == null) {
      out.startObject("loadingzone");
      out.endObject();
      out.flush();
      return;
    }

    // Attempt to retrieve upload ID from request parameters
    String uploadid;
    try {
      uploadid = com.obvavik.load.LoadingZone.getUploadID(req, res);
      // An empty upload ID ends the request with no output written here.
      if (uploadid != null && uploadid.isEmpty()) return;
    } catch (DatabaseException ex) {
      // A database failure while resolving the upload ID becomes SERVER_ERROR carrying the
      // exception message.
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load upload ID: "+ex.getMessage());
      return;
    }

    com.obvavik.load.LoadingZone zone = new com.obvavik.load.LoadingZone(group.getName(), group.getOwnerDirectory(), req.getMember().getId(), uploadid);
    // Files on disk are loaded before printable is called; LoadingZoneAsTree does not make this
    // call.
    zone.loadExistingFiles();
    // The media parameter defaults to false and becomes printable's second argument.
    out.write(zone.printable(false, req.getParameter(StandardParameters.media, false)));
    out.flush();
  }

}
