/*
 * Lists the groups that have the request's group as a member, the reverse of the subgroup listing.
 * After a view-members check on that group, process queries the database for the GroupForGroup
 * links whose subgroup is this group's id. It writes each link through writeSupergroup inside a
 * "supergroups" object and collection.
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
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;

import java.io.IOException;

/**
 * Retrieve a list of supergroups for a member-group.
 */
@Requires(group=true)
@Output(types = { OutputType.JSON, OutputType.XML })
public final class ListSupergroups implements Generator, SingleCheck {

  @Override
  @ContentPermission(ViewMembersCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMembersCheck(req.getGroup());
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Group group = req.getGroup();
    assert group != null;

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("supergroups");
    out.startCollection("supergroups", OutputPrinter.CollectionOption.JSON_ONLY);
    // These links come from a database query keyed on the group id rather than from the group
    // object, so this step can throw DatabaseException. When there are no matches, an empty
    // collection is written.
    for (GroupForGroup supergroup : DatabaseQuery.getGroupForGroupsBySubGroup(req.getDatabase(), group.getId())) {
      out.writeSupergroup(supergroup);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }
}
