/*
 * Returns the authenticated member's personal group, or an empty "no-group" object when the lookup
 * finds none, so the response is never empty.
 */
package com.obvavik.member;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;

/**
 * Given the authenticated member, will return the member's personal group.
 *
 * <p>Writes an empty "no-group" object when the member doesn't have a personal group.
 *
 */
@Requires(member = true, database = true)
@Output(types = { OutputType.JSON, OutputType.XML })
public final  class GetPersonalGroup implements Generator, SingleCheck {

  // Every request needs ManageAccountCheck, whatever its parameters.
  @Override
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageAccountCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    Member member = req.getMember();
    // @Requires(member = true) is what ensures a member. The assert only documents this and runs
    // only when assertions are enabled.
    assert member != null;

    Group group = GroupRule.getMemberPersonalGroup(req.getDatabase(), member);

    UniversalPrinter out = res.getUniversalWriter();
    if (group != null) {
      out.writeGroup(group);
    } else {
      out.startObject("no-group");
      out.endObject();
    }
    out.flush();
  }
}
