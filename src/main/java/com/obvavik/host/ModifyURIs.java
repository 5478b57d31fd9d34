/*
 * Starts a HostModifyURIsThread for a named host on behalf of the requesting member, with an
 * optional new scheme and port. The thread is handed to the ProcessManager singleton. The response
 * is then written at once, with the thread's printed state inside a "host-update" object, and its
 * status is set to ACCEPTED. Both a member and the host parameter are required by annotation.
 */
package com.obvavik.host;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Member;
import com.obvavik.thread.HostModifyURIsThread;

import java.io.IOException;

/**
 * Called with a parameter named "host" (the name of the host to change).
 * Optionally this method may have 'scheme' and/or 'port' arguments.
 *
 */
@Requires(member = true, parameters = { "host" })
@Output(types = { OutputType.XML, OutputType.JSON })
@PublicAPI
public final class ModifyURIs implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String hostName = req.getParameter(StandardParameters.host);
    Member member = req.getMember();

    assert member != null && hostName != null;

    // The member's username and the host name are fixed when the thread is created; scheme and
    // port are set afterwards, before it starts.
    HostModifyURIsThread thread = new HostModifyURIsThread(member.getUsername(), hostName);
    // The scheme is passed as read, which can be null when the parameter is absent.
    thread.setNewScheme(req.getParameter(StandardParameters.scheme));
    // -1 marks a missing port, so setNewPort is skipped; for example, port=8080 gives
    // setNewPort(8080), and the int cast keeps only the low 32 bits of the long.
    long port = req.getParameter(StandardParameters.port, -1L);
    if (port != -1L)
      thread.setNewPort((int) port); // To fit the signature

    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("host-update");
    // The thread's state is printed after it starts, so the output shows whatever state it has at
    // that moment.
    thread.print(out);
    out.endObject();

    res.setStatus(GeneratorStatus.ACCEPTED);
  }
}
