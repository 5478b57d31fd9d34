/*
 * Creates a host alias attached to an existing host, from a required host name and alias name,
 * both lower-cased. The target host must exist, or the response is NOT_FOUND. The alias name is
 * then validated and checked against both host names and alias names, so an alias cannot reuse any
 * existing name. The alias is attached through host.addHostAliases, and its id and name are
 * written inside an "alias-creation" object.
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
import com.obvavik.db.model.HostAlias;

import java.io.IOException;

@Requires(parameters = { "hostname", "aliasname" })
@Output(types = { OutputType.XML, OutputType.JSON })
public class CreateHostalias implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    String hostName = req.getParameter(StandardParameters.hostname);
    String aliasName = req.getParameter(StandardParameters.aliasname);

    assert hostName != null && aliasName != null;
    hostName = hostName.toLowerCase();
    aliasName = aliasName.toLowerCase();

    // check the host the alias needs to be linked to exist
    Host host = DatabaseQuery.getHostByName(db, hostName);
    if (host == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Host " + hostName + " was not found.");
      return;
    }

    // Check host alias name is valid and avoid duplicates
    if (!Hosts.checkHostName(aliasName, res)) return;
    // Checking hosts as well as aliases keeps alias names from colliding with host names; for
    // example, aliasname=mail fails here if a host named mail exists.
    if (DatabaseQuery.getHostByName(db, aliasName) != null || DatabaseQuery.getHostAliasByName(db, aliasName) != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, HostErrorID.NAME_ALREADY_EXISTS, "The host alias name is already in use.");
      return;
    }

    HostAlias alias = HostAlias.create(db);
    alias.setName(aliasName);
    // No insert is called on the alias itself; it is saved only by being added to the host. The
    // output below unboxes alias.getId() with longValue(), so it needs a non-null id after this
    // call.
    host.addHostAliases(alias);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("alias-creation");

    out.startObject("alias");
    // The alias object holds just the id and the lower-cased name.
    out.field("id",   alias.getId().longValue());
    out.field("name", alias.getName());
    out.endObject();

    out.endObject();
    out.flush();
  }

}
