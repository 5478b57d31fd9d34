/*
 * Writes a member's loading zone for a group as XML or JSON. It uses the same permission rules and
 * upload-ID handling as LoadingZone, but passes true and false to printable and does not call
 * loadExistingFiles first.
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
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

/**
 * A member is required here, so there is no NoCheck branch for an anonymous request as in
 * LoadingZone.
 */
@Requires(group=true, member=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class LoadingZoneAsTree implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    String uploadid = req.getParameter(StandardParameters.uploadid);
    // With the -1 default, a missing xlinkid always falls through to the edit check.
    long xlinkid = req.getParameter(StandardParameters.xlinkid, -1L);
    // Only the member check if an XLink ID is supplied without an upload ID
    if (uploadid == null && xlinkid > 0) return new ViewMemberCheck(req.getMember());
    // Otherwise check user has edit URI permission
    return new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Attempt to retrieve upload ID from request parameters
    String uploadid;
    try {
      uploadid = com.obvavik.load.LoadingZone.getUploadID(req, res);
      // An empty upload ID stops without output; null is passed to the zone constructor as it is.
      if (uploadid != null && uploadid.isEmpty()) return;
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load upload ID: "+ex.getMessage());
      return;
    }

    // Group and member are dereferenced without null checks, relying on both being present.
    com.obvavik.load.LoadingZone zone = new com.obvavik.load.LoadingZone(req.getGroup().getName(), req.getGroup().getOwnerDirectory(), req.getMember().getId(), uploadid);
    UniversalPrinter out = res.getUniversalWriter();
    // The media flag is fixed at false, unlike LoadingZone, which reads it from the request.
    out.write(zone.printable(true, false));
    out.flush();
  }

}
