package com.obvavik.base.mfa;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.base.mfa.recovery.BackupCodes;
import com.obvavik.base.mfa.totp.TOTP;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Authenticator;

/**
 * Entry point for second-factor authentication: which authenticator types this server can verify,
 * and the verification of a response to a challenge.
 *
 * <p>The server verifies authenticator-app codes (TOTP) and backup codes on its own; the other
 * types need a channel (email, SMS) or a browser ceremony (WebAuthn) that this server does not
 * drive, so they are not supported.
 */
public final class MFA {

  private static final Logger LOGGER = LoggerFactory.getLogger(MFA.class);

  private MFA() {
  }

  /**
   * @param type an authenticator type identifier
   *
   * @return whether authenticators of that type can be created and verified here
   */
  public static boolean isSupportedType(String type) {
    AuthenticatorType t = AuthenticatorType.fromId(type);
    return t == AuthenticatorType.TOTP || t == AuthenticatorType.RECOVERY;
  }

  /**
   * Verifies the response to a challenge for an authenticator.
   *
   * <p>A challenge ID can be answered successfully once only, and a TOTP code is accepted only if
   * its time step is later than the last one accepted for the same authenticator. A backup code
   * is used up when it matches.
   *
   * @param db            the database, in the transaction that saves the authenticator
   * @param authenticator the authenticator of the member
   * @param challengeId   the ID of the challenge answered
   * @param response      the code given by the member
   *
   * @return the result
   *
   * @throws DatabaseException if the database fails
   */
  public static ChallengeResult verify(Database db, Authenticator authenticator, String challengeId, String response)
      throws DatabaseException {
    AuthenticatorType type = AuthenticatorType.fromId(authenticator.getType());
    // Unknown identifiers give null and count as unsupported, as do email, SMS and WebAuthn,
    // before any challenge state is touched.
    if (type == null || !isSupportedType(type.id())) return ChallengeResult.UNSUPPORTED;
    ChallengeManager challenges = ChallengeManager.singleton();
    // Checked before verifying, so a challenge already answered is refused without using up a
    // backup code or a time step.
    if (challenges.isAnswered(challengeId)) return ChallengeResult.REPLAYED;
    String authId = authenticator.getPublicId();
    ChallengeResult result;
    if (type == AuthenticatorType.TOTP) {
      long step = TOTP.verify(authenticator, response);
      // A negative step is taken as a wrong code; any other step must still be later than the last
      // one accepted for this authenticator.
      if (step < 0) result = ChallengeResult.INVALID;
      else result = challenges.acceptStep(authId, step) ? ChallengeResult.SUCCESS : ChallengeResult.REPLAYED;
    } else {
      result = verifyBackupCode(authenticator, response);
    }
    // Only a success claims the challenge, so a wrong code leaves it open for another try. If a
    // concurrent request claimed it first, the result becomes REPLAYED.
    if (result == ChallengeResult.SUCCESS && !challenges.markAnswered(challengeId)) {
      result = ChallengeResult.REPLAYED;
    }
    LOGGER.debug("Verification of authenticator {} for challenge {}: {}", authId, challengeId, result.id());
    return result;
  }

  /**
   * Changes the authenticator in memory only. The caller's transaction must save it, or the used
   * code stays usable.
   */
  private static ChallengeResult verifyBackupCode(Authenticator authenticator, String response) {
    String data = ConfidentialData.getData(authenticator);
    // Null when there is no data or the current key cannot read it.
    if (data == null) return ChallengeResult.INVALID;
    BackupCodes codes = BackupCodes.fromData(data);
    if (!codes.consume(response)) return ChallengeResult.INVALID;
    ConfidentialData.setData(authenticator, codes.asData());
    authenticator.setName("Backup codes (" + codes.codes().size() + " left)");
    return ChallengeResult.SUCCESS;
  }
}
