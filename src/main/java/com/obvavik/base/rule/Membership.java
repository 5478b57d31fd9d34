package com.obvavik.base.rule;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.jspecify.annotations.Nullable;

/**
 * The membership of a member in a group: directly, or through subgroups of the group that the
 * member belongs to.
 */
public final class Membership {

  /**
   * For a membership through subgroups only, this is a subgroup's record, so the details and
   * record ID below are the subgroup's.
   */
  private final MemberForGroup mfg;

  private final Group group;

  private final List<GroupForGroup> subgroups = new ArrayList<>();

  private final boolean direct;

  /**
   * A direct membership.
   *
   * @param mfg the membership record
   */
  public Membership(MemberForGroup mfg) {
    this(mfg, mfg.getGroup(), true);
  }

  /**
   * @param mfg    the membership record (of the group, or of a subgroup when not direct)
   * @param group  the group
   * @param direct whether the member belongs to the group itself
   */
  Membership(MemberForGroup mfg, @Nullable Group group, boolean direct) {
    this.mfg = mfg;
    // A null group falls back to the group of the record.
    this.group = group == null ? mfg.getGroup() : group;
    this.direct = direct;
  }

  /**
   * @return the group
   */
  public Group getGroup() {
    return this.group;
  }

  /**
   * @return the member
   */
  public @Nullable Member getMember() {
    return this.mfg.getMember();
  }

  /**
   * @return the membership record
   */
  public MemberForGroup getMemberForGroup() {
    return this.mfg;
  }

  /**
   * @return the details the member gave to the group, null if none
   */
  public @Nullable MemberGroupDetails getMemberGroupDetails() {
    return this.mfg.getMemberGroupDetails();
  }

  /**
   * @return the ID of the membership record
   */
  public @Nullable Long getMemberForGroupID() {
    return this.mfg.getId();
  }

  /**
   * @return the subgroups of the group that the member belongs to
   */
  public List<GroupForGroup> getSubgroups() {
    // This returns the list itself, so changes made through it show in this membership.
    return this.subgroups;
  }

  void addSubgroup(GroupForGroup gfg) {
    // A subgroup is listed only once, even when several records lead to it. Duplicates are found
    // through the equals of GroupForGroup.
    if (!this.subgroups.contains(gfg)) this.subgroups.add(gfg);
  }

  /**
   * @return the names of the subgroups, comma-separated
   */
  public String getSubgroupsAsString() {
    StringJoiner names = new StringJoiner(",");
    for (GroupForGroup gfg : this.subgroups) {
      Group g = gfg.getMemberGroup();
      // Links without a member group are skipped, and a membership with no subgroups gives "".
      if (g != null) names.add(g.getName());
    }
    return names.toString();
  }

  /**
   * @return whether the member belongs to the group through subgroups only
   */
  public boolean isSubGroupMember() {
    // A membership built as non-direct stays so even after subgroups are added.
    return !this.direct;
  }
}
