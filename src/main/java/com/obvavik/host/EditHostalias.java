/*
 * Renames an existing host alias, found by its lower-cased name, when new_name is given. Without
 * new_name nothing changes, but the request still logs a modification and returns the alias. A new
 * name is lower-cased, validated by Hosts.checkHostName and checked against both host names and
 * alias names. The alias id and current name are written inside an "alias-modification" object.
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
import com.obvavik.db.model.HostAlias;

import java.io.IOException;

@Requires(parameters = { "name" })
@Output(types = { OutputType.XML, OutputType.JSON })
public class EditHostalias implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    String aliasName = req.getParameter(StandardParameters.name);
    String newAliasName = req.getParameter(StandardParameters.new_name);

    assert aliasName != null;
    aliasName = aliasName.toLowerCase();

    // An unknown alias gives NOT_FOUND before new_name is looked at, so an invalid new name is not
    // reported in that case.
    HostAlias alias = DatabaseQuery.getHostAliasByName(db, aliasName);
    if (alias == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Host alias " + aliasName + " was not found.");
      return;
    }

    // update the alias name if needed
    if (newAliasName != null) {
      // avoid having uppercase characters in host names
      newAliasName = newAliasName.toLowerCase();
      // Check alias name is valid and avoid duplicates
      if (!Hosts.checkHostName(newAliasName, res)) return;
      // A rename to the alias's own name is rejected, because the alias lookup finds the alias
      // itself: for example, name=www with new_name=WWW gives BAD_REQUEST.
      if (DatabaseQuery.getHostByName(db, newAliasName) != null || DatabaseQuery.getHostAliasByName(db, newAliasName) != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "The host alias name is already in use.");
        return;
      }

      alias.setName(newAliasName);
    }

    // This runs even when new_name is absent and nothing changed; it logs the old name.
    SecurityLog.info(SecurityLog.EventType.CONFIGURATION_CHANGE,"Host alias {} ({}) was modified", aliasName, alias.getId());

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("alias-modification");

    out.startObject("alias");
    out.field("id",   alias.getId().longValue());
    // getName is read after setName, so the output shows the new name after a rename.
    out.field("name", alias.getName());
    out.endObject();

    out.endObject();
    out.flush();
  }

}
