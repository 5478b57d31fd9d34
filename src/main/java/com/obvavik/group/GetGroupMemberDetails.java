package com.obvavik.group;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.member.MemberErrorID;
import com.obvavik.member.Members;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Outputs a member's details from a group.
 *
 * <h3>Parameters:</h3>
 * <ul>
 *   <li><code>member</code> the member to get details for.</li>
 *   <li><code>role</code> use "manager" to get the details visible to a manager.</li>
 * </ul>
 */
@Requires(database=true, member=true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetGroupMemberDetails implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(GetGroupMemberDetails.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // A request for manager details or for another member's details needs edit rights on the
    // group. Otherwise the member only needs to view their own details.
    // ie: this request is to get the membership details of another member
    if ("manager".equals(req.getParameter(StandardParameters.role))
        || req.getParameter(StandardParameters.member) != null) {
      return new EditGroupCheck(Groups.getGroup(req));

    // ie: the request is for the current member details
    } else
      return new ViewMemberCheck(Members.getMember(req));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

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

      Member member;
      try {
          member = Members.getMember(req);
      } catch (DatabaseException ex) {
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load member from DB");
          return;
      }
      if (member == null) {
        res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
        return;
      }

      MemberDetailsConfig config;
      try {
          config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
          LOGGER.error("Failed to load group details config from DB", ex);
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load config from DB: "+ex.getMessage());
          return;
      }

      MemberGroupDetails details = null;

      // A null config writes null details without looking up any membership.
      if (config != null) {
        boolean shared = config.isShared();

        // find the members membership details
        if (!shared) {
          // sub-group/non-shared details
          // the MemberForGroup needs to be searched for.
          MemberForGroup membership = null;
          for (MemberForGroup mfg : member.getGroupsForMemberCol()) {
            assert mfg.getGroup() != null;
            if (mfg.getGroup().getId().equals(group.getId())) {
              membership = mfg;
              break;
            }
          }
          // A member who does not belong to this group gets null details rather than an error.
          if (membership != null)
            details = membership.getMemberGroupDetails();

        } else {
          // shared/not sub-group details
          details = DatabaseQuery.getMemberGroupDetailsByMemberIdOwnerForm(req.getDatabase(), member.getId(), group.getOwner(), group.getDetailsForm());
        }
      }

      // get the privacy visibility value
      MemberDetailsConfig.Visibility visibility = "manager".equals(req.getParameter(StandardParameters.role)) ? MemberDetailsConfig.Visibility.MANAGER
                                                                          : MemberDetailsConfig.Visibility.MEMBER;
      UniversalPrinter out = res.getUniversalWriter();
      out.writeMembershipDetails(config, details, visibility);
      out.flush();
  }

}
