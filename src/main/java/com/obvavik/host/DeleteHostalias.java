/*
 * Deletes one host alias by its lower-cased name, giving NOT_FOUND when none matches. Unlike host
 * deletion, there is no reference check and the MailHosts cache is not cleared. On success the
 * deletion is written to the security log and an empty "alias-delete" object is returned.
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
public class DeleteHostalias implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    String aliasName = req.getParameter(StandardParameters.name);

    assert aliasName != null;
    // Lower-cased so the lookup matches names stored by CreateHostalias and EditHostalias, which
    // also lower-case.
    aliasName = aliasName.toLowerCase();

    HostAlias alias = DatabaseQuery.getHostAliasByName(db, aliasName);
    if (alias == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Host alias " + aliasName + " was not found.");
      return;
    }

    // The alias is deleted directly; the host it was attached to is neither loaded nor changed
    // here.
    alias.delete(db);
    // The log records the name as requested, after lower-casing.
    SecurityLog.warn(SecurityLog.EventType.DELETION,"Host alias {} was deleted", aliasName);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("alias-delete");

    out.endObject();
    out.flush();
  }

}
