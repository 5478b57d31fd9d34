/*
 * Reports the size of the publication update queue as a "total" field inside an "updates" object
 * nested in a "publication" object, and only for requests that pass the system-admin check built
 * from the servlet request.
 */
package com.obvavik.publication;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.publication.UpdateQueue;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;

import java.io.IOException;

/**
 * Returns a status for the publication update queue
 */
@Requires(database = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class PublicationStatus implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The generator requires only a database, not a group or URI, so the check is built from the
    // servlet request alone.
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("publication");
    out.startObject("updates");
    // The queue is a process-wide singleton, so the total is not limited to any group or project
    // of this request.
    UpdateQueue queue = UpdateQueue.singleton();
    out.field("total", queue.getSize());
    out.endObject();
    out.endObject();
    out.flush();
  }
}
