/*
 * Checks TOTP code generation against fixed keys, times and expected codes for three hash
 * algorithms. It then checks verification with its drift window, the replay guard in
 * ChallengeManager, parameter validation and base32 encoding. Times are given in milliseconds and
 * turned into steps by timeStep. generate takes the raw key bytes, while verify takes the base32
 * secret and the current time.
 */
package com.obvavik.base.mfa.totp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.obvavik.base.mfa.core.ChallengeManager;

/**
 * Time-based one-time passwords against the test vectors of RFC 6238, and their verification.
 */
class TOTPTest {

  /**
   * The keys are ASCII digit strings of 20, 32 and 64 bytes, one length for each hash.
   */
  private static final byte[] SHA1_KEY = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] SHA256_KEY = "12345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] SHA512_KEY =
      "1234567890123456789012345678901234567890123456789012345678901234".getBytes(StandardCharsets.US_ASCII);

  @Test
  void rfc6238Vectors() {
    long[] times = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
    String[] sha1 = {"94287082", "07081804", "14050471", "89005924", "69279037", "65353130"};
    String[] sha256 = {"46119246", "68084774", "67062674", "91819424", "90698825", "77737706"};
    String[] sha512 = {"90693936", "25091201", "99943326", "93441116", "38618901", "47863826"};
    for (int i = 0; i < times.length; i++) {
      // Seconds are multiplied by 1000 because timeStep takes milliseconds.
      long step = TOTP.timeStep(times[i] * 1000L);
      assertEquals(sha1[i], TOTP.generate(SHA1_KEY, step, 8, "sha1"));
      assertEquals(sha256[i], TOTP.generate(SHA256_KEY, step, 8, "sha256"));
      assertEquals(sha512[i], TOTP.generate(SHA512_KEY, step, 8, "sha512"));
    }
  }

  @Test
  void verifyAcceptsCurrentCodeAndRefusesWrongOrStale() {
    String secret = TOTP.newSecret();
    byte[] key = TOTP.base32Decode(secret);
    // A fixed instant keeps the step, and so the codes, reproducible.
    long now = 1_700_000_000_000L;
    long step = TOTP.timeStep(now);
    String current = TOTP.generate(key, step, 6, "sha1");
    // verify returns the time step that matched, or -1 when no step in its window matches.
    assertEquals(step, TOTP.verify(secret, current, 6, "sha1", now));
    // one step of clock drift is tolerated
    assertEquals(step - 1, TOTP.verify(secret, TOTP.generate(key, step - 1, 6, "sha1"), 6, "sha1", now));
    // a code two steps old is stale
    String stale = TOTP.generate(key, step - 2, 6, "sha1");
    // Skipped when the stale code happens to equal the current one, since it would then match the
    // current step.
    if (!stale.equals(current)) assertEquals(-1, TOTP.verify(secret, stale, 6, "sha1", now));
    // Adding one modulo a million always gives a different six-digit code, and 999999 wraps to
    // 000000.
    String wrong = String.format("%06d", (Integer.parseInt(current) + 1) % 1_000_000);
    assertEquals(-1, TOTP.verify(secret, wrong, 6, "sha1", now));
    // Non-digit characters, and a code one digit longer than asked, both fail.
    assertEquals(-1, TOTP.verify(secret, "12ab56", 6, "sha1", now));
    assertEquals(-1, TOTP.verify(secret, current + "0", 6, "sha1", now));
  }

  @Test
  void aCodeIsAcceptedOnce() {
    ChallengeManager challenges = ChallengeManager.singleton();
    // A step is accepted only if it is above the last one accepted for that ID, so repeating 100
    // or going back to 99 is refused.
    assertTrue(challenges.acceptStep("auth-test", 100L));
    assertFalse(challenges.acceptStep("auth-test", 100L));
    assertFalse(challenges.acceptStep("auth-test", 99L));
    assertTrue(challenges.acceptStep("auth-test", 101L));
    // markAnswered returns true only the first time a challenge ID is seen. The manager is a
    // singleton, so these IDs must not clash with other tests.
    assertTrue(challenges.markAnswered("challenge-test"));
    assertFalse(challenges.markAnswered("challenge-test"));
  }

  @Test
  void parametersAndBase32() {
    // Algorithm names are matched regardless of case.
    assertTrue(TOTP.isValidAlgorithm("SHA256"));
    assertFalse(TOTP.isValidAlgorithm("md5"));
    assertTrue(TOTP.isValidCodeLength(6));
    // Six digits are accepted, while five and nine are refused.
    assertFalse(TOTP.isValidCodeLength(5));
    assertFalse(TOTP.isValidCodeLength(9));
    assertEquals("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", TOTP.base32Encode(SHA1_KEY));
    // Decoding accepts lower case and reverses the upper-case encoding above.
    assertArrayEquals(SHA1_KEY, TOTP.base32Decode("gezdgnbvgy3tqojqgezdgnbvgy3tqojq"));
    // 32 base32 characters carry 160 bits, so a new secret holds 20 bytes.
    assertEquals(32, TOTP.newSecret().length());
  }
}
