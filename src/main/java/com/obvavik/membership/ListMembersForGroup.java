/*
 * Produces a page of a group's members as XML, JSON or CSV, and refuses the group named "admin".
 * process reads the paging and filter parameters and loads the group's details-form config when
 * one is set. It then runs one of two queries: a subgroup-aware query when subgroups is on and no
 * member ids or usernames were given, or otherwise a paged alphabetical query filtered by those
 * ids or names. Both paths treat rows beyond pagesize as a sign of more data, trim them and flag
 * limitreached, then sort by member name and print each membership. The role parameter drives both
 * getPermissionCheck and the detail visibility, and toCSVColumns adds the visible detail fields to
 * the fixed CSV columns.
 */
package com.obvavik.membership;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.member.MemberErrorID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * List members for group.
 */
@Requires(database = true, group = true)
@Output(types = {OutputType.XML, OutputType.JSON, OutputType.CSV})
public final class ListMembersForGroup implements Generator, SingleCheck {

  /**
   * Default number of members to return.
   */
  private static final long DEFAULT_MAX_NB = 1000;

  /**
   * Columns to use when CSV is required
   */
  private static final Map<String, String> CSV_COLUMNS = new LinkedHashMap<>();

  static {
    // Each key is paired with its CSV header, and the LinkedHashMap keeps insertion order, so
    // columns appear in exactly this order, ahead of any detail columns.
    CSV_COLUMNS.put("member.id", "Member ID");
    CSV_COLUMNS.put("member.firstname", "First name");
    CSV_COLUMNS.put("member.surname", "Surname");
    CSV_COLUMNS.put("member.email", "Email");
    CSV_COLUMNS.put("member.username", "Username");
    CSV_COLUMNS.put("status", "Status");
    CSV_COLUMNS.put("notification", "Notification");
    CSV_COLUMNS.put("role", "Role");
    CSV_COLUMNS.put("created", "Added");
  }

  // The "manager" role parameter, which selects MANAGER visibility in process, requires edit
  // rights on the group here. Other requests only need to view members, and a request without a
  // group needs account management rights.
  @Override @ContentPermission(ViewMembersCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    if (group == null)
      return new ManageAccountCheck();
    else if ("manager".equals(req.getParameter(StandardParameters.role)))
      return new EditGroupCheck(group);
    else
      return new ViewMembersCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {

    Database db = req.getDatabase();
    Group group = req.getGroup();
    assert group != null;
    // page defaults to 1 and pagesize to DEFAULT_MAX_NB, and both are narrowed from long to int.
    int page = (int) req.getParameter(StandardParameters.page, 1L);
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    String members = req.getParameter(StandardParameters.members);
    String usernames = req.getParameter(StandardParameters.usernames);
    boolean subgroups = req.getParameter(StandardParameters.subgroups, true);
    boolean deleted = req.getParameter(StandardParameters.deleted, false);
    boolean limitReached = false;

    // Check if group is allowed
    if ("admin".equals(group.getName())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.GROUP_NOT_ALLOWED);
      return;
    }

    // Check if we have a details form.
    MemberDetailsConfig config = null;
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_CONFIGURE_MEMBER_DETAILS);
        return;
      }
    }

    // Parse usernames or member ids parameter
    Collection<String> membernames = null;
    Collection<Long> memberids = null;
    // Member ids take precedence, so usernames are ignored when both are given. Any entry that is
    // not a long aborts the whole request, e.g. "12,abc" fails on "abc". An empty parameter fails
    // too, because splitting "" yields one empty entry.
    if (members != null) {
      memberids = new ArrayList<>();
      for (String memberid : members.split(",")) {
        try {
          memberids.add(Long.parseLong(memberid));
        } catch (NumberFormatException ex) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_MEMBER_ID,
              "Invalid member id: " + memberid);
          return;
        }
      }
    } else if (usernames != null) {
      // Names are kept exactly as split, without trimming, so "a, b" passes " b" with its leading
      // space.
      membernames = Arrays.asList(usernames.split(","));
    }

    // Get memberships
    List<Membership> memberships;

    // Get members for group with subgroups (doesn't support membernames yet)
    if (subgroups && (memberids == null || memberids.isEmpty()) && (membernames == null || membernames.isEmpty())) {
      // If more rows than pagesize come back, every trailing row of the last member is dropped
      // rather than just the surplus, so no member is listed with only part of its rows. For
      // pagesize 3 and rows for members 4, 5, 6, 6, the last id is 6, both rows for 6 are removed
      // and 2 rows remain.
      List<MemberForGroup> mfgs = DatabaseQuery.getMembersForGroupByGroupIdSubgroups(db, pagesize, group.getId(), deleted);
      // Just in case the limit is exceeded, we use the last member id instead of the pagesize
      if (mfgs.size() > pagesize && mfgs.size() > 0) {
        Long lastmemberid = mfgs.get(mfgs.size() - 1).getMember().getId();
        for (int i = mfgs.size() - 1; i >= 0 && lastmemberid.equals(mfgs.get(i).getMember().getId()); i--) {
          mfgs.remove(i);
        }
        limitReached = true;
      }
      // This path passes the group's member groups to getGroupMemberships, while the filtered path
      // passes null.
      memberships = MemberForGroupRule.getGroupMemberships(group.getMemberGroups(), mfgs);
    } else {

      // List members by normalised_name and paged
      List<MemberForGroup> mfgs = DatabaseQuery.getMembersForGroupByGroupIdAlphaCol(db, page, pagesize, group.getId(),
          deleted, membernames, memberids);
      // A result longer than pagesize means more rows exist, so the last row is discarded and
      // limitreached is reported.
      if (mfgs.size() > pagesize) {
        limitReached = true;
        mfgs.remove(mfgs.size() - 1);
      }
      memberships = MemberForGroupRule.getGroupMemberships(null, mfgs);
    }

    // Sort members by name
    memberships.sort(MemberForGroupRule.SORT_MEMBERSHIP_BY_MEMBER_NAME);

    // Get details based on role
    boolean manager = "manager".equals(req.getParameter(StandardParameters.role));
    // Managers get MANAGER-visible detail fields and everyone else GROUP-visible ones; the same
    // choice also filters the CSV detail columns.
    MemberDetailsConfig.Visibility visibility = manager? MemberDetailsConfig.Visibility.MANAGER: MemberDetailsConfig.Visibility.GROUP;

    // Prepare response
    UniversalPrinter out = res.getUniversalWriter();
    // The CSV columns and the datetime field are set before any output is written.
    if (out.getType() == OutputType.CSV) {
      out.setCSVOutput("membership", toCSVColumns(config, visibility));
      out.setCSVDateTimeFields(List.of("created"));
    }
    out.startObject("memberships");
    // count is taken after trimming, so it equals the number of memberships written below, not the
    // number of rows fetched.
    out.field("count", memberships.size());
    if (limitReached) {
      out.field("limitreached", true);
    }
    out.writeGroup(group);

    // Add memberships
    out.startCollection("memberships", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Membership m : memberships) {
      out.writeMembership(m, UniversalPrinter.MembershipFormatOption.MEMBER_ONLY, config, visibility, db);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  /**
   * Returns the CSV columns.
   *
   * @param config     The member details config to show details columns
   * @param visibility The visibility for this request.
   *
   * @return The columns to output for CSV.
   */
  private Map<String, String> toCSVColumns(@Nullable MemberDetailsConfig config, MemberDetailsConfig.Visibility visibility) {
    Map<String, String> columns = new LinkedHashMap<>();
    columns.putAll(CSV_COLUMNS);
    if (config != null) {
      // Detail fields are numbered 1 to 15. Only those that are defined and visible at this
      // visibility become columns, keyed "details." plus the field name, with a title such as
      // "Field 7" when a field has none.
      for (int i = 1; i <= 15; i++) {
        if (config.isDefined(i) && config.isVisibleTo(i, visibility)) {
          MemberDetailsConfig.FieldConfig fc = config.getFieldConfig(i);
          columns.put("details." + fc.name(), fc.getTitle() != null ? fc.getTitle() : "Field " + i);
        }
      }
    }
    return columns;
  }

}
