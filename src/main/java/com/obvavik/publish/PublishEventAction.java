/*
 * Handles an admin request that starts, pauses or resumes one scheduled publish event and then
 * writes that event back as JSON or XML. The action is checked first, then the event is found by
 * its ID among the scheduler's events, the action is applied, and the event's updated state is
 * printed to the response.
 */
package com.obvavik.publish;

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

import java.io.IOException;

@Requires(parameters = {"action", "eventid"})
@Output(types = {OutputType.JSON, OutputType.XML })
public final class PublishEventAction implements Generator, SingleCheck {

  @Override
  @ContentPermission(com.obvavik.base.permission.AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only callers that pass the system administrator check may run any of the three actions.
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    String id = req.getParameter("eventid");
    // This is checked only when assertions are enabled, and the id.equals call below needs a
    // non-null id.
    assert (id != null);
    String action = req.getParameter("action");

    // A missing action is also rejected here, with a message such as "Invalid action 'null'".
    if (!"pause".equals(action) && !"continue".equals(action) && !"start".equals(action)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid action '"+action+"', only 'start', 'pause' and 'continue' are supported.");
      return;
    }

    PublishEvent event = null;
    // This is a linear scan that takes the first event whose ID matches exactly.
    for (PublishEvent ev : PublishScheduler.getInstance().getEvents()) {
      if (id.equals(ev.getID())) {
        event = ev;
        break;
      }
    }

    if (event == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Invalid ID "+id);
      return;
    }

    // A manual start is flagged on the event before it is handed to the scheduler thread; the flag
    // is cleared again when the event stops running.
    if ("start".equals(action)) {
      event.setManual(true);
      PublishSchedulerThread.publishEvent(event);
    } else {
      // "pause" pauses the event and "continue" resumes it, and resuming also recomputes the
      // event's next date.
      event.setPaused("pause".equals(action));
    }

    // The response echoes the event after the action, so the caller sees its new paused, running
    // or next-date state.
    UniversalPrinter out = res.getUniversalWriter();
    out.write(event);
    out.flush();
  }

}
