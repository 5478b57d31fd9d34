/*
 * Deletes a member account after detaching or removing everything that refers to it. Group
 * memberships and their moderator records are deleted, and XLinks holding member data are removed.
 * Author fields on the member's XLinks are replaced by a copied name and email, and the
 * modified-by, status-changed-by and assigned-to references are cleared. Next come the personal
 * group and project with their search indexes, lockouts, OAuth clients, tokens and authenticators,
 * and caches. The member row goes last, then a commit, a security log entry and change
 * notifications built from values captured beforehand.
 */
package com.obvavik.member;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.DeleteMemberCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Moderator;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.util.Authenticators;
import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Delete member
 */
@Requires(member = true)
@Output(types = {OutputType.JSON,OutputType.XML})
public final class DeleteMember implements Generator,SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new DeleteMemberCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();

    // Clearing is on only when the parameter is exactly "true"; any other value keeps the member's
    // name and email on their documents.
    boolean clear = "true".equals(req.getParameter(StandardParameters.clear));
    Member mem;
    try {
      mem = Members.getMember(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load member from DB");
      return;
    }

    if (mem == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    } else if (mem.equals(req.getAuthenticatedMember())) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Can't delete yourself");
      return;
    }

    // The member is serialised here while its records still exist, but the output is flushed only
    // at the end.
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("member-delete");
    out.writeMember(mem, true);
    out.endObject();

    // first delete member in groups
    Map<Long, Group> deletedMemberships = new HashMap<>();
    for (Iterator<MemberForGroup> mfgi = mem.getGroupsForMember(); mfgi.hasNext();) {
      MemberForGroup mfg = mfgi.next();
      Moderator mod = mfg.getModerator();
      // don't report personal group membership
      if (!mfg.getGroup().getName().startsWith("member-" + mem.getId())) {
        deletedMemberships.put(mfg.getId(), mfg.getGroup());
      }
      mfg.setGroup(null);
      mfg.delete(db);
      // The moderator was read before the membership was deleted and is removed afterwards.
      if (mod != null) {
        mod.delete(db);
      }
    }

    // clear XLinks with member data in them
    Collection<XLink> xls = DatabaseQuery.getXLinkMemberDataList(db, mem.getId());
    for (XLink xl : xls) {
      xl.delete(db);
    }

    // fill in member name/email
    String fullname = clear ? "Name removed" : mem.getFirstName() + " " + mem.getSurname();

    // set max field lengths
    if (fullname.length() > 100) {
      fullname = fullname.substring(0, 100);
    }

    // remove all links from XLinks to this member
    xls = DatabaseQuery.getXLinksByMember(db, mem.getId());
    // Name and email are copied onto each XLink before the member link is cut, so authorship
    // survives the deletion. With clear, the name becomes "Name removed" and the email null.
    for (XLink xl : xls) {
      xl.setAuthorName(fullname);
      xl.setAuthorEmail(clear ? null : mem.getEmail());
      xl.setMember(null);
    }

    // change modifiedBy in file properties
    xls = DatabaseQuery.getXLinksByModifiedBy(db, mem.getId());
    for (XLink xl : xls) {
      xl.setModifiedBy(null);
    }

    // change statusChangedBy in file properties
    xls = DatabaseQuery.getXLinksByStatusChangedBy(db, mem.getId());
    for (XLink xl : xls) {
      xl.setStatusChangedBy(null);
    }

    // unassign tasks assigned to this member
    xls = DatabaseQuery.getXLinksByAssignedTo(db, mem.getId());
    for (XLink xl : xls) {
      xl.setAssignedTo(null);
    }

    // remove personal group and project
    Long pgroupid = null;
    String pgroupname = null;
    try {
      // The personal group's id and name are kept for the change notification sent after the
      // commit. A FoundationException here aborts the request before the member row is deleted.
      Group pgroup = GroupRule.getMemberPersonalGroup(db, mem);
      if (pgroup != null) {
        pgroupid = pgroup.getId();
        pgroupname = pgroup.getName();
        GroupRule.deleteGroup(db, pgroup);
        IndexMaster.getInstance().removeIndex(pgroupid);
      }
      Group pproject = GroupRule.getMemberPersonalProject(db, mem);
      if (pproject != null) {
        long pprojectid = pproject.getId();
        GroupRule.deleteGroup(db, pproject);
        IndexMaster.getInstance().removeIndex(pprojectid);
      }
    } catch (FoundationException ex) {
      throw new GeneratorException(ex);
    }

    // clear the lock for this member
    AccountLockout.unlockLogin(mem.getUsername());
    AccountLockout.unlockResetPassword(mem.getUsername());
    // Email-keyed lockouts are cleared only when the stored email is not the literal "No Email".
    if (!"No Email".equals(mem.getEmail())) {
      AccountLockout.unlockLogin(mem.getEmail());
      AccountLockout.unlockResetPassword(mem.getEmail());
    }

    // delete access tokens and OAuth clients for this member
    AccessTokenManager accessManager = AccessTokenManager.singleton();

    List<Client> clients = OAuthQuery.listClientsByMemberID(db, mem.getId());
    for (Client client : clients) {
      // For each client, its persistent tokens are deleted and its access tokens revoked by
      // identifier, and then the client itself is deleted.
      List<PersistentToken> tokens = OAuthQuery.listPersistentTokensByClientID(db, client.getId());
      for (PersistentToken token : tokens) {
        token.delete(db);
      }
      accessManager.revokeForClient(client.getIdentifier());
      client.delete(db);
    }
    // These are persistent tokens held by the member directly rather than through one of its
    // clients.
    List<PersistentToken> tokens = OAuthQuery.listPersistentTokensByMemberID(db, mem.getId());
    for (PersistentToken token : tokens) {
      token.delete(db);
    }
    List<Authenticator> authenticators = Authenticators.listAuthenticatorsForMember(db, mem.getId());
    for (Authenticator authenticator : authenticators) {
        authenticator.delete(db);
    }
    // This revokes any access tokens still tied to the member id after its clients are gone.
    accessManager.revokeForMember(mem.getId());

    // remove user from member cache
    new UserDetailsManager().remove(mem.getId());
    ProfilePictureServlet.clearCache(mem.getId());

    // delete member
    Long memid = mem.getId();
    String username = mem.getUsername();
    // Id, username and email are captured before the delete because they are still needed for the
    // log entry and the change notifications.
    String email = MemberRule.hasEmail(mem) ? mem.getEmail() : null;
    mem.delete(db);
    // The commit happens before ChangesManager is notified, so notifications follow persisted
    // changes.
    req.getTransaction().commit();

    // The email is added in parentheses only when it exists and differs from the username. A
    // member whose username is their email is logged by username alone.
    SecurityLog.warn(SecurityLog.EventType.DELETION, "Member {}{} was deleted{}", 
              new Object[]{username, (!username.equals(email) && (email != null)) ? " (" + email + ")" : "",
              clear ? " and name/email cleared" : ""});

    ChangesManager changes = ChangesManager.getInstance();
    for (Map.Entry<Long, Group> m : deletedMemberships.entrySet()) {
      changes.deleteMembership(db, m.getKey(), m.getValue());
    }
    changes.deleteMember(db, memid, username, email);

    // A deleted group is reported only when a personal group was found and removed above.
    if (pgroupid != null && pgroupname != null) {
      changes.deleteGroup(db, pgroupid, pgroupname);
    }
    out.flush();
  }
}
