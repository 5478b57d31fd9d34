package com.obvavik.group;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A generator to list the groups that a member doesn't belong to but can still see - i.e. those that
 * are public or belongs to the controlgroup of the member groups.
 */
@Requires(database = true, member = true)
@Output(types = { OutputType.JSON, OutputType.XML })
public final class ListVisibleGroups implements Generator, SingleCheck {

  // Plain name comparison, so the order is case-sensitive.
  private static final Comparator<Group> SORT_BY_GROUP_NAME = (g1, g2) -> g1.getName().compareTo(g2.getName());

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember());
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Member m = req.getMember();
    assert m != null;

    // Get list of groups the member is part of
    List<String> registered = new ArrayList<>();
    // The false argument is passed to both the registration lookup and the control-group query
    // below.
    Collection<MemberForGroup> mfgs = m.getGroupsForMemberCol(Predicates.predicateMemberForGroupRegistered(db, false));
    for (MemberForGroup mfg : mfgs) {
      Group g = mfg.getGroup();
      assert g != null;
      registered.add(g.getName());
    }

    // Get those that are public
    Collection<Group> visible = DatabaseQuery.getGroupsByControlGroupNameCol(db, "public", false);

    // And those included in the control groups
    for (String group_name : registered) {
      visible.addAll(DatabaseQuery.getGroupsByControlGroupNameCol(db, group_name, false));
    }

    // Now remove those the member is already registered to
    List<Group> newVisible = new ArrayList<>();
    for (Group group : visible) {
      // Names are matched by a linear List.contains, so the cost grows with registered times
      // visible.
      if (!registered.contains(group.getName()))
        newVisible.add(group);
    }
    newVisible.sort(SORT_BY_GROUP_NAME);

    // write output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("groups");
    out.startCollection("groups", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Group group : newVisible) {
      // Each group is written with all four flags set to true.
      out.writeGroup(group, true, true, true, true);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
