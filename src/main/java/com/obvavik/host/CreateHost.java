/*
 * Handles a request that creates one host record from a required name and optional external and
 * virtual flags, behind an administrator permission check. The name is lower-cased and validated
 * by Hosts.checkHostName. It is then compared against both existing hosts and existing host
 * aliases, so the two share one namespace. A virtual host must also be external. The record is
 * inserted only after every check passes, and the stored host is written back inside a
 * "host-creation" object.
 */
package com.obvavik.host;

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
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Host;
import com.obvavik.mail.MailHosts;

import java.io.IOException;

@Requires(parameters = { "name" })
@Output(types = { OutputType.XML, OutputType.JSON })
public class CreateHost implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Database db = req.getDatabase();
    String newHostName = req.getParameter(StandardParameters.name);
    boolean external = req.getParameter(StandardParameters.external, false);
    boolean virtual = req.getParameter(StandardParameters.virtual, false);

    assert newHostName != null;
    // Lower-casing before validation and lookup makes names case-insensitive: "Mail.Example" and
    // "mail.example" collide as the same host.
    newHostName = newHostName.toLowerCase();

    // Check host name is valid and avoid duplicates
    if (!Hosts.checkHostName(newHostName, res)) return;
    // When checkHostName returns false it has already set the error on the response. Looking up
    // aliases as well as hosts stops a new host from taking a name already used by an alias.
    if (DatabaseQuery.getHostByName(db, newHostName) != null || DatabaseQuery.getHostAliasByName(db, newHostName)!= null) {
      res.setError(GeneratorStatus.BAD_REQUEST, HostErrorID.NAME_ALREADY_EXISTS, "The host name is already in use.");
      return;
    } else if (virtual && !external) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Only external hosts can be created as virtual.");
      return;
    }

    // Create host
    Host newHost = Host.create(db);
    newHost.setName(newHostName);
    if (external) {
      newHost.setExternal(Boolean.TRUE);
    }
    if (virtual) {
      newHost.setVirtual(Boolean.TRUE);
    }
    // newHost is replaced by the value insert returns, so the output below describes the stored
    // record.
    newHost = newHost.insert(db);
    // Only a new internal host clears the MailHosts internal-host cache; creating an external host
    // leaves it alone.
    if (!external) {
      MailHosts.clearInternalHosts();
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("host-creation");
    out.writeHost(newHost);
    out.endObject();
    out.flush();
  }
}
