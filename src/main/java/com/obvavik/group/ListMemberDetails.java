/*
 * Lists the names of the member detail types available for the request's group. Access is checked
 * first with a view-or-edit check on that group. Then process fetches the type names from
 * MemberGroupDetailsRule and writes them as a "details-list" object that holds one "details" entry
 * per type, each with only a "name" field.
 */
package com.obvavik.group;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOrEditGroupCheck;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.util.Set;

@Requires(group = true)
@Output(types = { OutputType.XML, OutputType.JSON })
public final class ListMemberDetails implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewOrEditGroupCheck(req.getGroup());
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    Group group = req.getGroup();
    assert group != null;

    // Entries are written in the set's iteration order, and an empty set writes an empty
    // collection.
    Set<String> types = MemberGroupDetailsRule.listDetailsTypes(group);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("details-list");
    out.startCollection("details-list", OutputPrinter.CollectionOption.JSON_ONLY);

    for (String type : types) {
      out.startObject("details");
      out.field("name", type);
      out.endObject();
    }

    out.endCollection();
    out.endObject();
    out.flush();

  }
}
