/*
 * Lists the groups a member belongs to as XML or JSON, for either the authenticated caller (self)
 * or a member named by the request. process loads the member's registered memberships filtered by
 * the archived flag. It narrows them to groups the caller manages unless the caller is viewing
 * themselves or is an administrator, sorts them by group name, and writes the member followed by
 * each membership. Groups whose archived state differs from the archived parameter are left out,
 * as is the group named "admin", and with inherited set each written group's parent projects are
 * added as guest entries. getETag hashes the member's membership cache tag together with the
 * parameters process reads.
 */
package com.obvavik.membership;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewMemberGroupsCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.MD5;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.member.MemberErrorID;
import com.obvavik.member.Members;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * List memberships for a member.
 */
@Requires(database = true)
@Output(types = {OutputType.XML, OutputType.JSON})
@PublicAPI
public final class ListMembershipsForMember implements Generator, SingleCheck, Cacheable {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ListMembershipsForMember.class);

  /**
   * Comparator for memberships, sorts by group name.
   */
  private static final Comparator<Membership> SORT_BY_GROUP_NAME = Comparator.comparing(m -> m.getGroup().getName());

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // self needs no permission check because the member shown is the caller. Otherwise
    // extendedmember, which adds member details to the output, selects ViewMemberCheck instead of
    // ViewMemberGroupsCheck.
    boolean self = req.getParameter(StandardParameters.self, false);
    if (self)
      return new NoCheck();

    boolean extendedmember = req.getParameter(StandardParameters.extendedmember, false);
    return extendedmember ? new ViewMemberCheck(Members.getMember(req)) :
            new ViewMemberGroupsCheck(Members.getMember(req));
  }

  @Override
  public @Nullable String getETag(GeneratorRequest req) throws DatabaseException {
    boolean self = req.getParameter(StandardParameters.self, false);
    // The member is chosen the same way as in process, so the tag follows the memberships that
    // process would list.
    Member m = self ? req.getAuthenticatedMember() : Members.getMember(req);
    boolean subgroups = req.getParameter(StandardParameters.subgroups, true);
    boolean inherited = req.getParameter(StandardParameters.inherited, false);
    boolean archived = req.getParameter(StandardParameters.archived, false);
    boolean extendedmember = req.getParameter(StandardParameters.extendedmember, false);
    Member viewer = req.getAuthenticatedMember();
    // Every parameter that changes the output, and the caller, goes into the hash, so variants
    // with different parameters or callers never share an ETag. With no member there is no ETag.
    return m != null ? MD5.hash(new MembershipCache().getETag(m.getId())+
            Boolean.toString(subgroups) + self + archived + inherited + extendedmember +
            (viewer != null ? viewer.getId() : "")) : null;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();

    // Check if we need to get the current user only
    boolean self = req.getParameter(StandardParameters.self, false);
    Member m;
    try {
      // A database failure while loading the member becomes a server error rather than
      // propagating.
      m  = self ? req.getAuthenticatedMember() : Members.getMember(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load member from DB");
      return;
    }

    // A null member means there is no logged-in caller when self is set, and an unknown member
    // otherwise.
    if (m == null) {
      if (self) res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_LOGGED_IN);
      else      res.setError(GeneratorStatus.NOT_FOUND,   MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }

    // checkSelf is also true when callers name themselves without self, so they get the same
    // unfiltered view.
    boolean checkSelf = m.getId().equals(req.getAuthenticatedMember().getId());
    boolean admin = MemberRule.isAdministrator(db, req.getAuthenticatedMember());

    boolean subgroups = req.getParameter(StandardParameters.subgroups, true);
    boolean archived = req.getParameter(StandardParameters.archived, false);
    boolean inherited = req.getParameter(StandardParameters.inherited, false);
    // If set to true, XML output will include member and group details in the same way as /members
    boolean extendedmember = req.getParameter(StandardParameters.extendedmember, false);

    // Get all memberships depending on whether inherited are needed or not
    List<Membership> allMemberships = MemberForGroupRule.getMemberMemberships(m.getGroupsForMemberCol(Predicates.predicateMemberForGroupRegistered(db, archived)), subgroups, db);
    // This list stays empty for filtered callers until matching memberships are added; other
    // callers reuse allMemberships directly.
    List<Membership> memberships = new ArrayList<>();

    if (!(self || checkSelf || admin)) {
      // We need to reduce by what the current user can see for manager projects
      // We get me UDM for the current user
      UserDetails details = new UserDetailsManager().get(db, req.getAuthenticatedMember().getId(), false);
      // Get Manager groups or project for that user from UDM
      Collection<String> groupnames = MemberRule.getManagerGroupnames(details);
      // Matching is by group name, so a membership is kept only if its group name appears among
      // the caller's manager group names.
      for (Membership membership : allMemberships) {
        if (groupnames.contains(membership.getGroup().getName()))
          memberships.add(membership);
      }
    } else memberships = allMemberships;

    // Sort by name
    memberships.sort(SORT_BY_GROUP_NAME);

    // Prepare output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("memberships");
    // When extendedmember is set and the member is the caller, the admin result already computed
    // for the caller is reused; otherwise the shown member is checked. Without extendedmember,
    // isAdmin is false.
    boolean isAdmin = extendedmember && (self || checkSelf) ? admin : (extendedmember && MemberRule.isAdministrator(db, m));
    out.writeMember(m, true, extendedmember, "member", null, extendedmember && isAdmin);

    // Get details config based on role
    MemberDetailsConfig.Visibility visibility = self ? MemberDetailsConfig.Visibility.MEMBER :
          checkSelf && !admin ? MemberDetailsConfig.Visibility.MEMBER : MemberDetailsConfig.Visibility.MANAGER;
    // Entries use MEMBER visibility when self is set or a non-administrator views their own
    // record. They use MANAGER visibility otherwise, including when an administrator views
    // themselves.
    out.startCollection("memberships", OutputPrinter.CollectionOption.JSON_ONLY);

    // Keep track of inherited memberships
    List<String> fakeProjectMemberships = new ArrayList<>();
    for (Membership membership : memberships) {
      Group group = membership.getGroup();
      // With archived false only non-archived groups are written, and with archived true only
      // archived ones. Inherited parents are added only for groups that are written.
      if (archived == GroupRule.isArchived(group) && !"admin".equals(group.getName())) {
        // A group whose config cannot be built is still written, with a null config.
        MemberDetailsConfig config = tryGetMemberDetailsConfig(group);
        out.writeMembership(membership, UniversalPrinter.MembershipFormatOption.GROUP_ONLY, config, visibility, db);
        // Add inherited membership
        if (inherited) addInheritedProjectMemberships(group.getName(), memberships, fakeProjectMemberships, db, out);
      }
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  // Returns null instead of failing, after logging the group name, so one misconfigured group does
  // not stop the listing.
  private @Nullable MemberDetailsConfig tryGetMemberDetailsConfig(Group group) {
    MemberDetailsConfig config = null;
    try {
      config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
    } catch (FoundationException ex) {
      LOGGER.error("Unable to configure the member details for group: {}", group.getName());
    }
    return config;
  }

  // Walks up the chain of parent projects, recursing on each parent name until
  // getParentProjectName returns null. A parent is written as a synthetic membership (status
  // normal, role guest, inherited true) only if the member has no real membership in it and it is
  // not already in alreadyDone. The caller shares alreadyDone across its whole loop, so sibling
  // groups under one project add it once. For group g under project P under project Q, P and Q are
  // each added once.
  private void addInheritedProjectMemberships(String groupName, List<Membership> memberships,
                                              List<String> alreadyDone, Database db, UniversalPrinter out) throws QueryFailedException {
    String project = GroupRule.getParentProjectName(groupName);
    if (project == null) return;
    if (!alreadyDone.contains(project) && memberships.stream().noneMatch(mb -> mb.getGroup().getName().equals(project))) {
      out.startObject("membership");
      out.field("status", "normal");
      out.field("role", "guest");
      out.field("inherited", true);
      out.writeGroup(DatabaseQuery.getGroupByName(db, project), true, false, false, db);
      out.endObject();
      alreadyDone.add(project);
    }
    // Recursion continues even when this parent was skipped, so grandparents are still reached.
    addInheritedProjectMemberships(project, memberships, alreadyDone, db, out);
  }

}
