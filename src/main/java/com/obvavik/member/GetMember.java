/*
 * Returns one member's details as JSON or XML. If a token is sent for a found member, the
 * permission check is skipped, and process accepts the token only if it exists for that member,
 * has not expired and is for activation or password reset. The admin flag in the output is
 * computed only for token requests or for callers who are administrators; everyone else sees
 * false.
 */
package com.obvavik.member;

import com.obvavik.base.generator.ContentPermission;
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
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;

/**
 * A Web services to retrieve a member.
 *
 * Errors:
 * <ul>
 *  <li>MEMBER_NOT_FOUND - if the member is not found</li>
 *  <li>TOKEN_INVALID - if the token provided is invalid or expired</li>
 * </ul>
 *
 */

@Requires(database = true)
@Output(types = { OutputType.JSON, OutputType.XML })
@PublicAPI
public final  class GetMember implements Generator, SingleCheck {

  // A token together with a found member skips the check here. process still validates the token
  // before anything is written.
  @Override
  @ContentPermission(ViewMembersCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    String token = req.getParameter(StandardParameters.token);
    Member mem = Members.getMember(req);
    if (token != null && mem != null)
      return new NoCheck();
    return new ViewMemberCheck(mem);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    Member mem;
    try {
      // A database failure while loading becomes a server error response instead of propagating.
      mem = Members.getMember(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load member from DB");
      return;
    }
    if (mem == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }
    String tokenString = req.getParameter(StandardParameters.token);
    boolean admin = false;
    if (tokenString != null) {
      PersistentToken token = OAuthQuery.getPersistentToken(req.getDatabase(), tokenString, mem);
      // Either purpose is accepted, unlike EditMember, which accepts only activation tokens.
      if (token == null || token.hasExpired() || (!token.hasPurpose(PersistentToken.Purpose.ACTIVATE_MEMBER) &&
          !token.hasPurpose(PersistentToken.Purpose.RESET_PASSWORD))) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID);
        return;
      }
    }
    // The flag reports whether the target member is an administrator. It is revealed only to a
    // valid token holder or an administrator caller; otherwise it stays false.
    if (tokenString != null ||
        (req.getAuthenticatedMember() != null && MemberRule.isAdministrator(req.getDatabase(), req.getAuthenticatedMember())))
      admin = MemberRule.isAdministrator(req.getDatabase(), mem);

    UniversalPrinter out = res.getUniversalWriter();
    out.writeMember(mem, true, true, "member", null, admin);
    out.flush();
  }
}
