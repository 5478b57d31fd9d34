/*
 * Lists the groups that are members of the request's group. The permission check and process both
 * use the group attached to the request: the caller must be able to view its members. Each
 * GroupForGroup link from getMemberGroups is then written through writeSubgroup inside a
 * "subgroups" object and collection.
 */
package com.obvavik.group;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;

import java.io.IOException;

/**
 * Retrieve a list of member-groups of a group.
 */
@Requires(group=true)
@Output(types = { OutputType.JSON, OutputType.XML })
public final class ListSubgroups implements Generator, SingleCheck {

  @Override
  @ContentPermission(ViewMembersCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The annotation above names the same check class that is returned here.
    return new ViewMembersCheck(req.getGroup());
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    assert group != null;

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("subgroups");
    out.startCollection("subgroups", OutputPrinter.CollectionOption.JSON_ONLY);
    // Links are written in the order the group returns them, and a group with no member groups
    // yields an empty collection.
    for (GroupForGroup subgroup : group.getMemberGroups()) {
      out.writeSubgroup(subgroup);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }
}
