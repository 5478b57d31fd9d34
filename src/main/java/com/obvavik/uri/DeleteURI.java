/*
 * Handles a delete request for one URI and returns the outcome as XML or JSON. The permission
 * check refuses external URIs and otherwise builds a DeleteURICheck from the request's group and
 * URI. process wraps the URI in a DeleteURIThread for the requesting member. A folder's thread is
 * handed to the ProcessManager and the response reports it as ACCEPTED along with the thread's
 * printed state. A document is deleted inline, inside the request's own database and transaction.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.DeleteURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.IOException;

/**
 * The API for the generator to delete a file or a folder. It will also delete the actual
 * file/folder if it exists on the file system (to the best of its ability).
 *
 */
@Requires(group=true, member=true, uri=true)
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class DeleteURI implements Generator, SingleCheck {

  public DeleteURI() {}

  @Override
  @ContentPermission(DeleteURICheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    URI uri = req.getURI();
    // External URIs get a ForbiddenCheck, so no delete check is ever built for them.
    if (URIs.isExternal(uri)) return new ForbiddenCheck();
    return new DeleteURICheck(req.getGroup(), uri);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    URI uri = req.getURI();
    Group grp = req.getGroup();
    Member member = req.getMember();
    assert uri != null && grp != null && member != null;
    Long uriid = uri.getId();
    DeleteURIThread thread = new DeleteURIThread(member.getUsername(), grp);
    thread.addURIToDelete(uriid);
    UniversalPrinter out = res.getUniversalWriter();

    // if it is a folder, make it asynchronous
    // otherwise, run it now
    if ("folder".equals(uri.getType())) {
      ProcessManager manager = ProcessManager.getInstance();
      // Folders can span many descendants, so the thread runs in the background and run opens its
      // own database and transaction through process.
      manager.start(thread);
      res.setStatus(GeneratorStatus.ACCEPTED);
      out.startObject("uri-delete");
      // Writes the started thread's state into the response so the client can follow the
      // background delete.
      thread.print(out);
      out.endObject();
    } else {
      ProcessManager manager = ProcessManager.getInstance();
      manager.prepareForStart(thread, true);
      // Passing the request's database and transaction makes run work inside them; run only aborts
      // transactions it opened itself, so the request's transaction is aborted here on failure.
      if (!thread.run(req.getDatabase(), req.getTransaction())) {
        req.getTransaction().abort();
        res.setError(GeneratorStatus.BAD_REQUEST, thread.getCurrentStatus().getMessage());
      } else {
        out.startObject("uri-delete");
        out.endObject();
      }
      // The thread was registered through prepareForStart but run directly, so it is cleared from
      // the manager here once finished.
      manager.clearIfFinished(thread.getThreadID());
    }
    out.flush();
  }

}
