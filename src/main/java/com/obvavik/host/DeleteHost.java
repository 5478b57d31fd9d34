/*
 * Deletes a host by name, but only when DatabaseQuery.isHostReferenced reports that nothing still
 * uses it. An unknown name gives NOT_FOUND and a referenced host gives BAD_REQUEST, and in both
 * cases nothing changes. A successful deletion clears the MailHosts internal-host cache, writes a
 * security log entry and returns an empty "host-delete" object.
 */
package com.obvavik.host;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Host;
import com.obvavik.mail.MailHosts;

import java.io.IOException;

@Requires(parameters = { "name" })
@Output(types = { OutputType.XML, OutputType.JSON })
public class DeleteHost implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    String hostName = req.getParameter(StandardParameters.name);

    assert hostName != null;
    // Lower-cased to match names as stored by CreateHost and EditHost, which also lower-case.
    hostName = hostName.toLowerCase();

    Host host = DatabaseQuery.getHostByName(db, hostName);
    if (host == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Host " + hostName + " was not found.");
      return;
    }

    // Checked before deleting, so a host that is still referenced stays intact and the response
    // says why.
    if (DatabaseQuery.isHostReferenced(db, host)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Host is still being used and cannot be deleted.");
      return;
    }

    host.delete(db);
    // The cache is cleared on every deletion, whether or not the host was external, while
    // CreateHost clears it only for internal hosts.
    MailHosts.clearInternalHosts();
    // Logged after the delete, so the entry records only deletions that went through.
    SecurityLog.warn(SecurityLog.EventType.DELETION, "Host {} was deleted", hostName);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("host-delete");
    out.endObject();
    out.flush();
  }
}
