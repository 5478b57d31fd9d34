/*
 * Handles a request to process metadata with a given extension for a group as background work. It
 * validates the request parameters and starts a ProcessMetadataThread through the shared
 * ProcessManager. It then replies at once with a description of the started thread and an ACCEPTED
 * status, without waiting for the thread to finish.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.thread.ProcessMetadataThread;

import java.io.IOException;

@Requires(database=true, group=true, member=true, parameters={ "extension" })
public final class ProcessMetadata implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The permission is a ViewMemberCheck on the request member, wrapped around an EditGroupCheck
    // on the request group.
    return new ViewMemberCheck(req.getMember(),
      new EditGroupCheck(req.getGroup()));
  }

  @SuppressWarnings("resource")
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    Member member = req.getMember();
    assert group != null && member != null;
    String extension = req.getParameter(StandardParameters.extension);
    String documentType = req.getParameter(StandardParameters.document_type);
    // Overwrite is on only for the exact value "true"; a missing parameter defaults to "false",
    // and values such as "TRUE" or "yes" also leave it off.
    boolean overwrite = "true".equals(req.getParameter(StandardParameters.overwrite, "false"));
    assert extension != null;
    // Only non-project groups are accepted; a project gets a BAD_REQUEST before any parameter
    // checks or thread start.
    if (GroupRule.isProject(group)) {
      res.setError(GeneratorStatus.BAD_REQUEST,
         "Metadata can only be processed from a group (not a project).");
      return;
    }
    // The extension match is case-insensitive, so "PSML" also requires document-type. Any other
    // extension, for example "docx", must come without document-type or the request is rejected.
    if (extension.equalsIgnoreCase("psml")) {
      if (documentType == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "The psml extension requires document-type.");
        return;
      }
    } else if (documentType != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The document-type is only for the psml extension.");
      return;
    }
    // start the thread
    ProcessMetadataThread thread = new ProcessMetadataThread(member.getUsername(), group, extension, overwrite, documentType);
    // The thread is only handed to the manager here; process returns without waiting for it to
    // complete.
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);
    // XML output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("metadata-process");
    out.write(thread);
    out.endObject();
    // ACCEPTED tells the caller that the work continues after this response.
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
