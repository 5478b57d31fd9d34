/*
 * Updates an existing host, found by its lower-cased name: its external and virtual flags and,
 * optionally, its name. A flag changes only when its parameter is exactly "true" or "false"; any
 * other value, or none, leaves it as it was. A new name gets the same validation and
 * host-and-alias uniqueness check as in CreateHost, and a rename clears the MailHosts
 * internal-host cache. The change is logged and the host is written inside a "host-modification"
 * object.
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
@Output(types = { OutputType.JSON, OutputType.XML })
public class EditHost implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    String hostName = req.getParameter(StandardParameters.name);
    String newHostName   = req.getParameter(StandardParameters.new_name);
    // The flags are read as raw strings, not with boolean defaults, so a missing parameter can be
    // told apart from an explicit false.
    String external = req.getParameter(StandardParameters.external);
    String virtual = req.getParameter(StandardParameters.virtual);

    assert hostName != null;
    hostName = hostName.toLowerCase();

    Host host = DatabaseQuery.getHostByName(db, hostName);
    if (host == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Host "+ hostName + " was not found.");
      return;
    }

    // Update host properties
    if ("true".equals(external)) {
      host.setExternal(Boolean.TRUE);
    } else if ("false".equals(external)) {
      host.setExternal(Boolean.FALSE);
    }
    if ("true".equals(virtual)) {
      host.setVirtual(Boolean.TRUE);
    } else if ("false".equals(virtual)) {
      host.setVirtual(Boolean.FALSE);
    }

    // Update host name if needed
    if (newHostName != null) {
      newHostName = newHostName.toLowerCase(); // Avoid having uppercase characters in host names

      // Check host name is valid and avoid duplicates with hosts and host alias
      if (!Hosts.checkHostName(newHostName, res)) return;
      // A rename to the host's current name is rejected too, because getHostByName finds the host
      // itself: for example, name=mail with new_name=MAIL gives BAD_REQUEST.
      if (DatabaseQuery.getHostByName(db, newHostName) != null || DatabaseQuery.getHostAliasByName(db, newHostName) != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "The host name is already in use.");
        return;
      }

      // Update host name
      host.setName(newHostName);
      // Only a rename clears the cache; the flag changes above do not.
      MailHosts.clearInternalHosts();
    }

    // The log gives the old name from the request, with the id to link it to the record after a
    // rename.
    SecurityLog.info(SecurityLog.EventType.CONFIGURATION_CHANGE, "Host {} ({}) was modified", hostName, host.getId());

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("host-modification");
    out.writeHost(host);
    out.endObject();
    out.flush();
  }
}
