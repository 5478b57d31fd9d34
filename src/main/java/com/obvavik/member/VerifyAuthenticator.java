/*
 * Checks a member's response to an MFA challenge for one of their authenticators and reports the
 * outcome. process finds the authenticator from the authenticated member's id and the
 * "authenticator" parameter. It takes the response from "code", or else "credential", and passes
 * it with the challenge id to MFA.verify. On SUCCESS, an authenticator not yet verified is marked
 * verified and a security event is logged. A failed challenge still produces a normal response
 * reporting the result's status id, not an error.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mfa.MFA;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;

import java.io.IOException;

/**
 * A web server generator that verifies inline an authenticator.
 */
@Requires(database = true, parameters = { "challenge","authenticator"})
@Output(types = { OutputType.XML, OutputType.JSON })
public final class VerifyAuthenticator implements Generator, SingleCheck {


  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    Member member = req.getAuthenticatedMember();
    Database db = req.getDatabase();

    // Parameters
    String challengeId = req.getParameter("challenge");
    String authId = req.getParameter(StandardParameters.authenticator);
    // Both "challenge" and "authenticator" are listed as required parameters, and process needs an
    // authenticated member, so these asserts state preconditions rather than validate input.
    assert authId != null && member != null;

    // Find the authenticator to verify
    Authenticator authenticator = Authenticators.getAuthenticator(db, member.getId(), authId);
    // An id that matches no authenticator for this member ends the request with BAD_REQUEST before
    // any challenge is checked.
    if (authenticator == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "No matching authenticator to verify");
      return;
    }

    // The challenge response
    String code = req.getParameter(StandardParameters.code);
    // "code" takes precedence: if a request sends both code and credential, credential is ignored.
    String challengeResponse = code != null? code : req.getParameter("credential");
    if (challengeResponse == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "No challenge response to verify");
      return;
    }

    assert challengeId != null;

    // Verify the challenge
    ChallengeResult result = MFA.verify(db, authenticator, challengeId, challengeResponse);
    // The flag is set and logged only on the first success; a later success on an already verified
    // authenticator changes nothing.
    if (result == ChallengeResult.SUCCESS && !authenticator.isVerified()) {
      authenticator.setVerified(true);
      SecurityLog.info(SecurityLog.EventType.ACCOUNT_CHANGE, "Verified authenticator {}", authenticator);
    }

    // Serialise
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("authenticator-verification");
    out.field("authenticator", authenticator.getPublicId());
    // This reflects the current challenge, not the stored flag, so a failed challenge on a
    // previously verified authenticator prints false.
    out.field("verified",      result == ChallengeResult.SUCCESS);
    out.field("status",        result.id());
    out.endObject();
    out.flush();
  }

}
