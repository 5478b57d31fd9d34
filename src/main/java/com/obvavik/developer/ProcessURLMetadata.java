/*
 * Starts a background ProcessURLMetadataThread through the shared ProcessManager to process URL
 * metadata for a given type. It returns a description of that thread with an ACCEPTED status,
 * without waiting for it to finish.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Member;
import com.obvavik.thread.ProcessURLMetadataThread;

import java.io.IOException;

@Requires(database=true, member=true, parameters={ "type" })
public final class ProcessURLMetadata implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The member must pass ViewMemberCheck, wrapped around EditAllURLsCheck, which takes no group.
    return new ViewMemberCheck(req.getMember(), new EditAllURLsCheck());
  }

  @SuppressWarnings("resource")
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Member member = req.getMember();
    assert member != null;
    String type = req.getParameter(StandardParameters.type);
    // Both flags are on only for the exact value "true"; a missing parameter defaults to "false".
    boolean overwrite = "true".equals(req.getParameter(StandardParameters.overwrite, "false"));
    boolean updatetype = "true".equals(req.getParameter(StandardParameters.updatetype, "false"));
    // The default is an empty string, so the split below never runs on null.
    String metadataProperties = req.getParameter(StandardParameters.metadata_properties, "");
    assert type != null;
    // Start thread
    ProcessURLMetadataThread thread = new ProcessURLMetadataThread(member.getUsername(), type, updatetype, overwrite);
    // The list is comma-separated. For example, "title,description" gives two entries, while the
    // empty default gives a single empty string because String.split keeps one element.
    thread.addPropertiesToUpdate(metadataProperties.split(","));
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);
    // Output XML
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("metadata-process");
    out.write(thread);
    out.endObject();
    // ACCEPTED signals that the thread keeps running after the response.
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
