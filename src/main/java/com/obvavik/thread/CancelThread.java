/*
 * Lets a caller cancel a running process thread by its ID and returns a small JSON or XML
 * confirmation. getPermissionCheck picks the access check from the request's group. process then
 * looks the thread up in ProcessManager and cancels it only when the thread belongs to that same
 * group.
 */
package com.obvavik.thread;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Group;

import java.io.IOException;

/**
 * Generator to cancel the given thread: this simply sets the cancelled flag.
 *
 * @see ProcessManager
 */
@Output(types={OutputType.JSON, OutputType.XML})
@Requires(parameters="threadid")
@PublicAPI
public final class CancelThread implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Ensure user has access to URI
    Group group = req.getGroup();
    // A request with no group falls back to a system administrator check.
    if (group == null) return new AdminSystemCheck();
    return new EditURICheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    ProcessManager manager = ProcessManager.getInstance();
    // Thread ID
    String threadId = req.getParameter(StandardParameters.threadid);
    // This assertion runs only when assertions are enabled in the JVM, so a null ID is not stopped
    // here otherwise.
    assert threadId != null;

    // Determine the thread to cancel
    ProcessThread t = manager.getThread(threadId);
    if (t != null) {
      Group group = req.getGroup();
      // Without a group the caller may cancel any thread. With a group, the thread's group ID must
      // equal it, so a user cannot reach threads of other groups.
      if (group == null || group.getId().equals(t.getGroupID())) {
        // Cancelling only sets the flag; the thread stops when it next checks wasCancelled().
        manager.cancel(threadId);
        // Output
        UniversalPrinter out = res.getUniversalWriter();
        out.startObject("thread-cancel");
        out.field("cancelled", true, OutputPrinter.FieldOption.JSON_ONLY);
        out.endObject();
        out.flush();
      } else {
        // A thread in another group gives the same NOT_FOUND status as an unknown ID, so callers
        // cannot learn which thread IDs exist elsewhere.
        res.setError(GeneratorStatus.NOT_FOUND, "There are no threads in group "+group.getName()+" with ID "+threadId);
      }
    } else
      res.setError(GeneratorStatus.NOT_FOUND, "There are no threads with ID "+threadId);
  }

}
