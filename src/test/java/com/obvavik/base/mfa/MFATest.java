/*
 * Exercises MFA.verify on in-memory authenticators with no database, for the authenticator-app
 * type, the backup-code type and the SMS type. A random 32-byte secret is put into the global
 * settings first so that ConfidentialData can encrypt what is stored on an authenticator.
 * Verification remembers what it has accepted. A challenge already answered, or a code whose time
 * step was already used, is reported as replayed, and a used backup code no longer matches.
 */
package com.obvavik.base.mfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.security.SecureRandom;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.base.mfa.recovery.BackupCodes;
import com.obvavik.base.mfa.totp.TOTP;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;

/**
 * Verification of authenticator-app codes and backup codes.
 */
class MFATest {

  @BeforeAll
  static void key() {
    // The key must be in settings before setData or getData is called, hence BeforeAll.
    byte[] key = new byte[32];
    new SecureRandom().nextBytes(key);
    Settings.set(SettingsFile.GLOBAL, "confidentialDataSecret", Base64.getEncoder().encodeToString(key));
  }

  @SuppressWarnings("null")
  private static ChallengeResult verify(Authenticator authenticator, String challenge, String response) throws Exception {
    // A null database is passed, and these verifications still complete using only the data stored
    // on the authenticator.
    return MFA.verify((Database) null, authenticator, challenge, response);
  }

  @Test
  void totpCodeAcceptedOnceAndWrongCodeRefused() throws Exception {
    Authenticator authenticator = new Authenticator();
    authenticator.setType(AuthenticatorType.TOTP.id());
    String secret = TOTP.newSecret();
    ConfidentialData.setData(authenticator, secret);
    TOTP.setParameters(authenticator, 6, "sha1");
    // stored encrypted
    assertNotEquals(secret, authenticator.getParameter("data"));
    assertEquals(secret, ConfidentialData.getData(authenticator));

    String code = TOTP.generate(TOTP.base32Decode(secret), TOTP.timeStep(System.currentTimeMillis()), 6, "sha1");
    // Adding 500000 modulo one million always gives a different six-digit code: 123456 becomes
    // 623456, and 734567 becomes 234567.
    String wrong = String.format("%06d", (Integer.parseInt(code) + 500_000) % 1_000_000);
    assertEquals(ChallengeResult.INVALID, verify(authenticator, "challenge-a", wrong));
    assertEquals(ChallengeResult.SUCCESS, verify(authenticator, "challenge-a", code));
    // the same challenge, or the same code again, is a replay
    assertEquals(ChallengeResult.REPLAYED, verify(authenticator, "challenge-a", code));
    // challenge-b is new, but this code's time step was already accepted, so it is still refused.
    assertEquals(ChallengeResult.REPLAYED, verify(authenticator, "challenge-b", code));

    // The label joins the issuer and the percent-encoded account, and the secret is carried
    // unchanged.
    String url = TOTP.getAuthenticatorOTPAuthURL(authenticator, "jo@example.com", "docs.example.com");
    assertTrue(url.startsWith("otpauth://totp/docs.example.com:jo%40example.com?secret=" + secret));
  }

  @Test
  void backupCodesUsedUp() throws Exception {
    Authenticator authenticator = new Authenticator();
    authenticator.setType(AuthenticatorType.RECOVERY.id());
    BackupCodes codes = BackupCodes.newBackupCodes(3);
    ConfidentialData.setData(authenticator, codes.asData());
    String first = codes.codes().get(0);
    assertEquals(ChallengeResult.INVALID, verify(authenticator, "challenge-c", "aaaaa-aaaaa"));
    // Verification ignores case and accepts a space where the dash was, so this altered form of
    // the first code matches.
    assertEquals(ChallengeResult.SUCCESS, verify(authenticator, "challenge-d", first.toUpperCase().replace("-", " ")));
    // A successful use renames the authenticator with the count left, 3 minus 1.
    assertEquals("Backup codes (2 left)", authenticator.getName());
    // The used code has been removed from the stored list, so its original form now fails.
    assertEquals(ChallengeResult.INVALID, verify(authenticator, "challenge-e", first));
  }

  @Test
  void supportedTypes() throws Exception {
    assertTrue(MFA.isSupportedType("totp"));
    assertTrue(MFA.isSupportedType("recovery"));
    assertFalse(MFA.isSupportedType("sms"));
    assertFalse(MFA.isSupportedType("unknown"));
    Authenticator sms = new Authenticator();
    sms.setType(AuthenticatorType.SMS_OTP.id());
    // SMS is a known authenticator type but not a supported one, so verify returns UNSUPPORTED
    // rather than INVALID.
    assertEquals(ChallengeResult.UNSUPPORTED, verify(sms, "challenge-f", "123456"));
  }
}
