/*
 * Imports members from the required data parameter. Members.importMembers sorts each entry into
 * created, existing or failed lists, the counts are written to the security log, and every entry
 * is echoed back with its outcome. Any exception during the import turns the whole response into a
 * server error.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports members from the data parameter.
 *
 */
@Requires(database = true, parameters = "data")
@Output(types = { OutputType.JSON, OutputType.XML })
public final class ImportMembers implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Every request needs ManageAccountCheck.
    return new ManageAccountCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Database db = req.getDatabase();
    Transaction tr = req.getTransaction();
    String data = req.getParameter(StandardParameters.data);
    boolean createPersonal = req.getParameter(StandardParameters.createpersonal, false);

    // The data parameter is ensured by @Requires(parameters = "data"). This assert runs only when
    // assertions are enabled.
    assert data != null;
    List<Members.MemberDetails> created = new ArrayList<>();
    List<Members.MemberDetails> existing = new ArrayList<>();
    List<Members.MemberDetails> failed = new ArrayList<>();
    try {
      // The three lists are passed in and filled by the import, which uses the request's own
      // transaction.
      Members.importMembers(db, tr, data, createPersonal, null, null, null, false, created, existing, failed);
      SecurityLog.warn(SecurityLog.EventType.OTHER, "Imported members: {} created, {} existing, {} failed",
          created.size(), existing.size(), failed.size());
    } catch (Exception ex) {
      // On failure nothing is written apart from the error, even if some entries were already
      // sorted into the lists.
      res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
      return;
    }

    // Entries share one "imports" collection in a fixed order, created first, then existing, then
    // failed, each tagged with its outcome.
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("members-import");
    out.startCollection("imports", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Members.MemberDetails md : created) {
      md.toUniversal(out, "created");
    }
    for (Members.MemberDetails md : existing) {
      md.toUniversal(out, "existing");
    }
    for (Members.MemberDetails md : failed) {
      md.toUniversal(out, "error");
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }
}
