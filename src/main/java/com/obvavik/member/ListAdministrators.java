/*
 * Lists the members of the admin group as JSON or XML and requires AdminSystemCheck. The group's
 * membership links are loaded ordered by the query, and each linked member is written in turn.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.MemberForGroup;

import java.io.IOException;
import java.util.List;

/**
 * A Web services to list all Administrators.
 *
 */
@Requires(database = true)
@Output(types = { OutputType.JSON, OutputType.XML })
public final  class ListAdministrators implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Every request needs AdminSystemCheck.
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();

    Group group = DatabaseQuery.getAdminGroup(db);
    // The query returns MemberForGroup links rather than members. The loop below unwraps each
    // link.
    List<MemberForGroup> mfgs = DatabaseQuery.getMembersForGroupByGroupIdAlphaCol(db, 1, -1, group.getId());

    UniversalPrinter out = res.getUniversalWriter();
    // The result is a bare collection, with no wrapping object, unlike most other member
    // endpoints.
    out.startCollection("administrators");
    for (MemberForGroup mfg : mfgs) {
      out.writeMember(mfg.getMember(), true);
    }
    out.endCollection();
    out.flush();
  }
}
