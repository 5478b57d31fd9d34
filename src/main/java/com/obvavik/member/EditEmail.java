/*
 * Finishes an email change for the member the request resolves to, using a persistent token whose
 * data holds the new address. No permission check is made, so the token, which must match the
 * member, carry the change-email purpose and not be expired, is the only gate. The new address
 * must not belong to any account, and the username follows the email when it was equal to the old
 * email. After the token is deleted and a notification naming the previous address is sent, the
 * change is security-logged, the member is written out and the membership cache entry is dropped.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edit member email
 */
@Output(types = {OutputType.JSON,OutputType.XML})
@Requires(database = true,parameters = "token")
@PublicAPI
public final class EditEmail implements Generator,SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(EditEmail.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();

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
    String previousEmail = member.getEmail();
    String tokenString = req.getParameter(StandardParameters.token);
        assert tokenString != null;
    // The token is looked up for this member only, so a valid token issued to another member
    // yields null here.
    PersistentToken token = OAuthQuery.getPersistentToken(db, tokenString, member);

    // A missing, wrong-purpose or expired token all produce the same error and the same security
    // warning, without revealing which check failed.
    if (token == null || !token.hasPurpose(PersistentToken.Purpose.CHANGE_EMAIL) || token.hasExpired()) {
      SecurityLog.warn(SecurityLog.EventType.EMAIL_CHANGE, 
                  "Invalid token used to change email of member {} ({})",
                  new Object[]{member.getUsername(), member.getId()});
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID);
      return;
    }

    // ensure there is not already an account with this email
    if (DatabaseQuery.getMemberByEmail(db, token.getData()) != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USER_EXISTS, "Email " + token.getData() + " already used.");
      return;
    }

    // change member email (must use token data)
    member.setEmail(token.getData());
    // always change the username if the email was the same as the username
    if (member.getUsername().equals(previousEmail)) {
      // check we're not going to get conflicts here
      if (DatabaseQuery.getMemberByUsername(db, token.getData()) != null) {
        // If this check fails, the token has not yet been deleted.
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USER_EXISTS, "Email already used as username.");
        return;
      }
      // The username is kept equal to the email, for example when both held the old address.
      member.setUsername(token.getData());
    }
    // The token is deleted only after every conflict check has passed, so it works once.
    token.delete(db);

    // Send email with old email address
    try {
      // If sending fails, the error is logged and returned as a server error, and the security log
      // entry and member output are skipped.
      Emails.sendEmailChangeEmail(db, member, previousEmail, req.getGroup(), Emails.getNotifyAsyncParameter(req));
    } catch (EmailException ex) {
      LOGGER.error("Failed to send change email notification", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to send change email notification: "+ex.getMessage());
      return;
    }

    SecurityLog.info(SecurityLog.EventType.EMAIL_CHANGE, "Member {} ({}) changed their email from {} to {}",
              new Object[]{member.getUsername(), member.getId(), previousEmail, member.getEmail()});

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("member-modification");
    out.writeMember(member, true);
    out.endObject();
    out.flush();

    // The member's membership cache entry is removed after the response has been flushed.
    MembershipCache memberCache = new MembershipCache();
    memberCache.remove(member.getId());
  }
}
