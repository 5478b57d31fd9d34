/*
 * Emails an activation message to a member who has not yet activated their account. process takes
 * an email and/or a username, validates them and looks up one matching member. It rejects members
 * with no usable address or who are already activated, then sends the message and prints the
 * member's email in a "member-activation" object. Every validation failure sets a BAD_REQUEST
 * error and returns before any mail is sent; only a mail failure yields SERVER_ERROR.
 */
package com.obvavik.member;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.Collection;

import static com.obvavik.base.generator.GeneratorStatus.BAD_REQUEST;
import static com.obvavik.base.generator.GeneratorStatus.SERVER_ERROR;

/**
 * Sends an activation email to a newly registered member of the site.
 *
 */
@Requires(database=true)
@Output(types={OutputType.JSON, OutputType.XML})
@PublicAPI
public final class SendActivationNotification implements Generator, SingleCheck {

  @Override
  @ContentPermission(NoCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The returned check and the ContentPermission annotation both name NoCheck, so the two stay
    // consistent.
    return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();

    // Get parameters
    String email = req.getParameter(StandardParameters.email, "");
    // Both parameters default to the empty string, so an absent parameter is tested with isEmpty
    // rather than a null check.
    String username = req.getParameter(StandardParameters.member_username, "");

    if (username.isEmpty() && email.isEmpty()) {
      res.setError(BAD_REQUEST, MemberErrorID.USERNAME_OR_EMAIL_REQUIRED);
      return;
    }

    // Only a supplied email is format-checked; a username-only request skips this test.
    if (!email.isEmpty() && !Emails.isAddress(email)) {
      res.setError(BAD_REQUEST, MemberErrorID.INVALID_EMAIL);
      return;
    }

    Collection<Member> members = DatabaseQuery.getMembersByUsernameEmailNameList(db, 1, 1, username, email, "", "");
    // Only the first member of the result is used, and an empty result means no match.
    Member mem = members.isEmpty() ? null : members.iterator().next();
    if (mem == null) {
      res.setError(BAD_REQUEST, MemberErrorID.NO_MATCHING_MEMBER);
      return;
    }

    // The stored address must be non-null, non-empty and not the literal "No Email", or there is
    // nowhere to send the message.
    if (mem.getEmail() == null || mem.getEmail().isEmpty() || "No Email".equals(mem.getEmail())) {
      res.setError(BAD_REQUEST, MemberErrorID.MEMBER_HAS_NO_EMAIL);
      return;
    }

    if (MemberRule.isMemberActivated(mem)) {
      res.setError(BAD_REQUEST, MemberErrorID.MEMBER_ALREADY_ACTIVE);
      return;
    }

    // Send the email
    try {
      // Mail is sent before any output is written, so on EmailException the response carries only
      // the error.
      Emails.sendNewMember(db, mem, req.getGroup(), null, Emails.getNotifyAsyncParameter(req));

      // send success
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("member-activation");
      out.field("email", mem.getEmail());
      out.endObject();
      out.flush();

    } catch (EmailException ex) {
      res.setError(SERVER_ERROR, MemberErrorID.UNABLE_TO_SEND_ACTIVATION);
      req.getLogger(this).error("Unable to send activation email", ex);
    }
  }

}
