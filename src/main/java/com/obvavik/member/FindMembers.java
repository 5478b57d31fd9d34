package com.obvavik.member;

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
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.List;

/**
 * A generator that provides details for all the members that match the criteria.
 *
 * Parameters are all optional:
 *
 * prefix     - if specified, only matches usernames that start with the prefix
 * emaildomain   - if specified, only matches on email domain
 * pagesize   - if specified, only return pagesize members and sets a flag if matching more (there is a limit anyway)
 * page       - if specified, only valid with a pagesize, return the page of matches
 * group      - if specified, only search for members of the group's top project
 *
 */
@Requires(database = true)
@Output(types = { OutputType.JSON, OutputType.XML })
public final  class FindMembers implements Generator, SingleCheck {

  /** A maximum number of members to send. */
  private static final long DEFAULT_MAX_NB = 1000L;

  // A group in context normally needs group edit rights. Asking for extended member details or
  // ignoring the group requires account management rights instead.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    boolean ignoreGrp = req.getParameter(StandardParameters.ignore_group, false);
    boolean extendedmember = req.getParameter(StandardParameters.extendedmember, false);
    if (req.getGroup() != null && !extendedmember && !ignoreGrp) {
      return new EditGroupCheck(req.getGroup());
    }
    return new ManageAccountCheck();
  }

  // Lists matching members, searching the group's top project when a group applies and
  // ignore_group is not set. Otherwise the search runs across all members and can also filter by
  // status.
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    // The long parameters are cast to int. Page and pagesize default to 1 and 1000.
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    int page = (int) req.getParameter(StandardParameters.page, 1L);
    String prefix = req.getParameter(StandardParameters.prefix, "");
    String emaildomain = req.getParameter(StandardParameters.emaildomain, "");
    String status = req.getParameter(StandardParameters.status, "");
    boolean ignoreGrp = req.getParameter(StandardParameters.ignore_group, false);
    boolean extendedMember = req.getParameter(StandardParameters.extendedmember, false);

    // Empty filter strings become null so the query treats them as absent.
    if (prefix.isEmpty()) {
      prefix = null;
    }
    if (emaildomain.isEmpty()) {
      emaildomain = null;
    }
    if (status.isEmpty()) {
      status = null;
    }

    List<Member> members;
    if (group != null && !ignoreGrp) {
      String topProject = GroupRule.getTopProjectName(group);
      members = DatabaseQuery.getMembersByPrefixDomainProject(db, page, pagesize, prefix, emaildomain, topProject, true);
    } else  {
      try {
        // Only this query reports bad arguments, and its message is returned as a bad request.
        members = DatabaseQuery.getMembersByPrefixDomain(db, page, pagesize, prefix, emaildomain, status, true);
      } catch (IllegalArgumentException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, ex.getMessage());
        return;
      }
    }
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("members");
    // The query may return more rows than pagesize. Any extra row marks "limitreached" and is not
    // written. For example, with pagesize 10 and 11 rows, ten are written and the flag is set.
    if (members.size() > pagesize)
      out.field("limitreached", true);
    out.startCollection("members", OutputPrinter.CollectionOption.JSON_ONLY);
    int nb = 0;
    for (Member m : members) {
      if (nb++ < pagesize) {
        // The administrator flag is looked up only for extended output, which costs one query per
        // member written.
        out.writeMember(m, true, extendedMember, "member", null,
            extendedMember ? MemberRule.isAdministrator(db, m) : false);
      }
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
