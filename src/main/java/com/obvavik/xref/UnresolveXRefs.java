/*
 * Hands the unresolving of one URI's cross-references to a background thread and answers without
 * waiting. The permission check nests a check that cross-links may be added or edited in the group
 * on the URI inside a check on the requesting member. process builds the thread for the member's
 * username and the group, queues the URI's ID, starts the thread, writes it under an
 * xrefs-unresolve object and sets 202.
 */
package com.obvavik.xref;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AddEditXLinksCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.thread.UnresolveXRefsThread;

import java.io.IOException;

/**
 * Starts a background thread that unresolves the forward cross-references of a URI (of the URIs
 * below it for a folder), and answers 202 Accepted without waiting for it.
 */
@Requires(group = true, member = true, uri = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class UnresolveXRefs implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember(), new AddEditXLinksCheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Member member = req.getMember();
    Group group = req.getGroup();
    URI uri = req.getURI();
    // @Requires on the class asks for a group, member and URI, so all three are expected non-null
    // here.
    assert member != null && group != null && uri != null;
    UnresolveXRefsThread thread = UnresolveXRefsThread.newInstance(member.getUsername(), group);
    thread.addURI(uri.getId());
    // The thread goes to the process manager before anything is written, so the answer describes
    // work already handed off.
    ProcessManager.getInstance().start(thread);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("xrefs-unresolve");
    out.write(thread);
    out.endObject();
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
