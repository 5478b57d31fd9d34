package com.obvavik.membership;

import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Moderator;
import com.obvavik.db.model.Role;
import com.obvavik.member.MemberErrorID;

import java.util.Collection;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

public class Memberships {

  private Memberships() {

  }

  /**
   * Gets the member for a group where that member is the moderator for this group, if any.
   *
   * @param group Group to check.
   * @param db Open database.
   *
   * @return The membership for this group where the member is a moderator, null if none found
   *     or if a database exception occurs.
   */
  protected static @Nullable MemberForGroup findModerator(Group group, Database db) {
    Collection<MemberForGroup> mfgs;
    try {
      mfgs = DatabaseQuery.getMemberForGroupsByGroupId(db, group.getId());
    }
    catch (QueryFailedException ex) {
      LoggerFactory.getLogger(Memberships.class).error("Failed to load group members", ex);
      return null;
    }
    for (MemberForGroup mfg : mfgs) {
      if (mfg.getModerator() != null)
        return mfg;
    }
    return null;
  }

  /**
   * Sets the membership object as a moderator.
   * This inserts a new Moderator object and sets it onto the membership.
   *
   * <p>The membership object will need to be updated before the modification takes effect.
   *
   * @param mfg Membership to modify.
   * @param db Open database.
   *
   * @throws InsertFailedException If the moderator role cannot be inserted.
   * @throws CreateFailedException If the moderator role cannot be created.
   * @throws IllegalArgumentException If the membership is already a moderator
   */
  protected static void setAsModerator(MemberForGroup mfg, Database db) throws InsertFailedException, CreateFailedException {
    if (mfg.getModerator() != null)
      throw new IllegalArgumentException("Member is already a moderator");

    Moderator mod = Moderator.create(db);
    mod.setQuota(0);
    mod.setQuotaReceived(0);
    mod = mod.insert(db);
    mfg.setModerator(mod);
  }

  /**
   * Remove the moderator role from the membership.
   * This deletes the Moderator object from the database.
   *
   * <p>The membership object will need to be updated before the modification takes effect.
   *
   * @param mfg Membership to modify.
   * @param db Open database.
   *
   * @throws DeleteFailedException If the moderator role cannot be deleted.
   */
  protected static void removeAsModerator(MemberForGroup mfg, Database db) throws DeleteFailedException {
    if (mfg.getModerator() == null)
      return;

    // Detach the moderator from the membership before deleting it
    Moderator other = mfg.getModerator();
    mfg.setModerator(null);

    other.delete(db);
  }

  /**
   * Gets the first MemberForGroup existing in the Member object for the given group, if any.
   *
   * @param member The member.
   * @param group The group.
   *
   * @return The corresponding MemberForGroup object, null if none exists.
   */
  protected static @Nullable MemberForGroup getMemberForGroup(Member member, Group group) {
    for (MemberForGroup mfg : member.getGroupsForMemberCol()) {
      if (mfg.getGroup().getId().equals(group.getId()))
        return mfg;
    }
    return null;
  }

  /**
   * Reports an error if a role is specified and isn't valid.
   *
   * @param role The role to check.
   * @param res  The response to report errors to.
   *
   * @return {@code true} If the role is valid and can be used.
   */
  protected static boolean checkRole(@Nullable String role, GeneratorResponse res) {
    if (role != null) {
      if (Role.forAttribute(role) != null)
        return true;

      if (Role.forTitle(role) != null)
        return true;

      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.ILLEGAL_ROLE);
      return false;
    }
    return true;
  }
}
