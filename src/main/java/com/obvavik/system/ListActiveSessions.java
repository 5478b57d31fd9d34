/*
 * Lists every session that SessionTracker reports, with its username, start time and timeout, for
 * callers passing AdminSystemCheck.
 */
package com.obvavik.system;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.util.SessionTracker;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;

/**
 * List all active sessions.
 *
 */
@Output(types = { OutputType.JSON, OutputType.XML })
public final class ListActiveSessions implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Collection<SessionTracker.TrackedSession> sessions = SessionTracker.getTrackedSessions();

    UniversalPrinter out = res.getUniversalWriter();
    out.startCollection("sessions");

    for (SessionTracker.TrackedSession session : sessions) {
      out.startObject("session");
      out.field("username", session.username());
      // since holds epoch milliseconds. It is rendered in the server's default time zone as an ISO
      // local date-time with no offset, so clients elsewhere see server-local time.
      LocalDateTime date = LocalDateTime.ofInstant(Instant.ofEpochMilli(session.since()), ZoneId.systemDefault());
      out.field("since", date.toString());
      // The timeout is written exactly as the tracker returns it, with no conversion.
      out.field("timeout", session.timeout());
      out.endObject();
    }

    out.endCollection();
  }

}
