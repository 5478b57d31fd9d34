package com.obvavik.membership;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.security.UnsubscribeToken;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.group.GroupErrorID;
import com.obvavik.group.Groups;
import com.obvavik.member.MemberErrorID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

@Requires(parameters="token", database=true)
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class Unsubscribe implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group;
    try {
      group = Groups.getGroup(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load group from DB");
      return;
    }
    if (group == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER);
      return;
    }

    String tokenString = req.getParameter(StandardParameters.token);
    Notification notification = Notification.forType(req.getParameter(StandardParameters.notification));
    boolean deregister = req.getParameter(StandardParameters.deregister, false);

    // token parameter is required
    assert tokenString != null;
    UnsubscribeToken token = UnsubscribeToken.parse(tokenString, group.getId());
    if (token == null) {
      SecurityLog.warn(SecurityLog.EventType.OTHER, "Invalid unsubscribe token for group {}", group.getName());
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID, "Token is invalid");
      return;
    }
    else if (token.hasExpired()) {
      SecurityLog.warn(SecurityLog.EventType.OTHER, "Expired unsubscribe token for group {} and email {}", group.getName(), token.email());
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_EXPIRED, "Token has expired");
      return;
    }

    String email = token.email();
    Member mem = DatabaseQuery.getMemberByEmail(db, email);
    if (mem == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.INVALID_EMAIL);
      return;
    }

    List<Membership> memberships = getMemberships(db, group, mem);

    if (notification != null || deregister) {

      // update changes to group
      for (Membership membership : memberships) {
        Group g = membership.getGroup();
        updateMembership(db, g, mem, notification, deregister);
      }

      // commit changes to DB
      req.getTransaction().commit();

      // after commit, report the modified memberships
      for (Membership membership : memberships) {
        Long mfgid = membership.getMemberForGroupID();
        if (mfgid != null) {
          MemberForGroup mfg = DatabaseQuery.getMemberForGroupById(db, mfgid);
          if (mfg != null)
            ChangesManager.getInstance().modifyMembership(db, mfg);
        }
      }

      // reload memberships for response
      memberships = getMemberships(db, group, mem);
    }

    if (deregister) {
      // remove the member's user details
      UserDetailsManager userManager = new UserDetailsManager();
      userManager.remove(mem.getId());
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("unsubscribe");
    out.field("email", email);
    out.startCollection("memberships", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Membership membership : memberships) {
      out.writeMembership(membership, UniversalPrinter.MembershipFormatOption.GROUP_ONLY, null, MemberDetailsConfig.Visibility.MEMBER, db);
    }
    out.endCollection();
    out.endObject();

    out.flush();
  }

  /**
   * Retrieves the memberships for the specified group and member.
   * This will include an entry for each subgroup of the one provided.
   *
   * @param db     The database.
   * @param group  The parent group.
   * @param member The registered member.
   *
   * @return The memberships including subgroups.
   *
   * @throws QueryFailedException Any database error.
   */
  public List<Membership> getMemberships(Database db, Group group, Member member) throws QueryFailedException {
    List<Membership> memberships = new ArrayList<>();
    Membership membership = MemberForGroupRule.getMembership(group, member, true, false, db);
    if (membership != null) {
      memberships.add(membership);
      Collection<GroupForGroup> subgroups = membership.getSubgroups();
      for (GroupForGroup subgroup : subgroups) {
        Group sg = subgroup.getMemberGroup();
        Membership subMembership = MemberForGroupRule.getMembership(sg, member, false, false, db);
        if (subMembership != null)
          memberships.add(subMembership);
      }
    }
    return memberships;
  }

  /**
   * Update membership: on deregister remove the moderator role and editor rights,
   * otherwise set the notification type if one is given.
   *
   * @param db           The database.
   * @param group        The group of the membership.
   * @param mem          The member.
   * @param notification The notification type to set, may be null.
   * @param deregister   Whether the member is deregistering.
   *
   * @throws DeleteFailedException If the moderator role cannot be deleted.
   */
  private static void updateMembership(Database db, Group group, Member mem, @Nullable Notification notification, boolean deregister) throws DeleteFailedException {
    MemberForGroup mfg = Memberships.getMemberForGroup(mem, group);
    if (mfg != null) {
      if (deregister) {
        if (mfg.getModerator() != null)
          Memberships.removeAsModerator(mfg, db);

        mfg.setEditor(false);
        mfg.setEditorFlags("d");
      } else if (notification != null) {
        mfg.setNotification(notification.type());
      }
    }
  }
}
