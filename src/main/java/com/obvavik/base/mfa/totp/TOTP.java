package com.obvavik.base.mfa.totp;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.db.model.Authenticator;

/**
 * Time-based one-time passwords as RFC 6238 defines them (HOTP of RFC 4226 over 30-second time
 * steps), as authenticator apps compute them.
 */
public final class TOTP {

  /** Length of a time step in seconds. */
  public static final int PERIOD = 30;

  /** Number of steps before and after the current one that are accepted, for clock drift. */
  public static final int WINDOW = 1;

  private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Indexed by code length, so the length must be 0 to 8 or the lookup throws; callers keep it to
   * 6 to 8, e.g. POWERS[6] = 1,000,000.
   */
  private static final int[] POWERS = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

  private TOTP() {
  }

  /**
   * @param algorithm "sha1", "sha256" or "sha512", in any case
   *
   * @return whether the algorithm is supported
   */
  public static boolean isValidAlgorithm(@Nullable String algorithm) {
    if (algorithm == null) return false;
    String a = algorithm.toLowerCase(Locale.ROOT);
    return "sha1".equals(a) || "sha256".equals(a) || "sha512".equals(a);
  }

  /**
   * @param digits the number of digits of a code
   *
   * @return whether it is 6, 7 or 8
   */
  public static boolean isValidCodeLength(int digits) {
    return digits >= 6 && digits <= 8;
  }

  /**
   * @return a new random 160-bit secret in Base32, as authenticator apps expect it
   */
  public static String newSecret() {
    // 20 bytes make 160 bits, which encode to 32 Base32 characters (160 / 5) with no padding.
    byte[] secret = new byte[20];
    RANDOM.nextBytes(secret);
    return base32Encode(secret);
  }

  /**
   * Stores the code length and algorithm on the authenticator.
   *
   * @param authenticator the TOTP authenticator
   * @param digits        the code length
   * @param algorithm     the HMAC algorithm
   */
  public static void setParameters(Authenticator authenticator, int digits, String algorithm) {
    authenticator.putParameter("digits", Integer.toString(digits));
    authenticator.putParameter("algorithm", algorithm.toLowerCase(Locale.ROOT));
    authenticator.putParameter("period", Integer.toString(PERIOD));
  }

  /**
   * @param authenticator the TOTP authenticator
   * @param account       the account name shown in the app
   * @param issuer        the service name shown in the app
   *
   * @return the <code>otpauth://</code> URL to give to an authenticator app (usually as a QR code)
   */
  public static String getAuthenticatorOTPAuthURL(Authenticator authenticator, String account, String issuer) {
    String secret = ConfidentialData.getData(authenticator);
    if (secret == null) throw new IllegalStateException("The authenticator has no secret");
    // The label is "issuer:account", with the colon between the two parts left unencoded.
    String label = encode(issuer) + ":" + encode(account);
    return "otpauth://totp/" + label
        + "?secret=" + secret
        + "&issuer=" + encode(issuer)
        + "&algorithm=" + getAlgorithm(authenticator).toUpperCase(Locale.ROOT)
        + "&digits=" + getDigits(authenticator)
        + "&period=" + PERIOD;
  }

  /**
   * Checks a code given for a TOTP authenticator at the current time.
   *
   * @param authenticator the TOTP authenticator
   * @param code          the code given
   *
   * @return the time step that the code matches, or -1 if it matches none in the window
   */
  public static long verify(Authenticator authenticator, String code) {
    String secret = ConfidentialData.getData(authenticator);
    // With no secret stored, no code can match.
    if (secret == null) return -1;
    return verify(secret, code, getDigits(authenticator), getAlgorithm(authenticator), System.currentTimeMillis());
  }

  /**
   * Checks a code against the time steps around the given time.
   *
   * @param secret    the Base32 secret
   * @param code      the code given
   * @param digits    the code length
   * @param algorithm the HMAC algorithm
   * @param millis    the time, in milliseconds since the epoch
   *
   * @return the matching time step, or -1 if none matches
   */
  public static long verify(String secret, String code, int digits, String algorithm, long millis) {
    // Spaces are removed so that a code typed as "123 456" still matches.
    String given = code.replace(" ", "");
    // Character.isDigit also accepts non-ASCII digits; these become '?' in US-ASCII below and then
    // never match.
    if (given.length() != digits || !given.chars().allMatch(Character::isDigit)) return -1;
    byte[] key = base32Decode(secret);
    long step = timeStep(millis);
    // With WINDOW = 1 this checks three steps (previous, current, next), so a code is accepted for
    // up to 90 seconds.
    for (long s = step - WINDOW; s <= step + WINDOW; s++) {
      String expected = generate(key, s, digits, algorithm);
      // The time taken does not depend on where the two codes first differ.
      if (MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), given.getBytes(StandardCharsets.US_ASCII)))
        return s;
    }
    return -1;
  }

  /**
   * @param millis a time in milliseconds since the epoch
   *
   * @return its RFC 6238 time step
   */
  public static long timeStep(long millis) {
    // For example, 1,000,000,000,000 ms gives 1,000,000,000 s, which is step 33,333,333.
    return Math.floorDiv(millis / 1000L, PERIOD);
  }

  /**
   * Computes the code of a time step (RFC 4226 dynamic truncation).
   *
   * @param key       the secret key
   * @param step      the time step
   * @param digits    the code length
   * @param algorithm "sha1", "sha256" or "sha512"
   *
   * @return the code, left-padded with zeros
   */
  public static String generate(byte[] key, long step, int digits, String algorithm) {
    try {
      // "sha256" becomes "HmacSHA256"; the key spec uses the same name.
      String name = "Hmac" + algorithm.toUpperCase(Locale.ROOT);
      Mac mac = Mac.getInstance(name);
      mac.init(new SecretKeySpec(key, name));
      // The step is the HMAC message as an 8-byte big-endian counter.
      byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
      // The offset is 0 to 15, so offset + 3 is at most 18 and stays inside even a 20-byte SHA-1
      // hash.
      int offset = hash[hash.length - 1] & 0x0f;
      // Masking the top bit keeps the value a non-negative 31-bit int, so the modulo below is
      // never negative.
      int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
          | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
      // For example, 1,234,567 with 6 digits gives 234567, and 42 is padded to "000042".
      String code = Integer.toString(binary % POWERS[digits]);
      return "0".repeat(digits - code.length()) + code;
    } catch (GeneralSecurityException ex) {
      // An unknown algorithm name surfaces here as an IllegalArgumentException.
      throw new IllegalArgumentException("Unsupported TOTP algorithm: " + algorithm, ex);
    }
  }

  /**
   * @param data bytes
   *
   * @return their Base32 form (RFC 4648) without padding
   */
  public static String base32Encode(byte[] data) {
    // The capacity is the number of 5-bit groups rounded up: 20 bytes give (160 + 4) / 5 = 32.
    StringBuilder out = new StringBuilder((data.length * 8 + 4) / 5);
    int buffer = 0;
    int bits = 0;
    for (byte b : data) {
      // At most 12 bits are pending at a time, so the high bits that are shifted out are never
      // read.
      buffer = (buffer << 8) | (b & 0xff);
      bits += 8;
      while (bits >= 5) {
        out.append(BASE32.charAt((buffer >> (bits - 5)) & 31));
        bits -= 5;
      }
    }
    // Leftover bits are padded on the right with zeros; 1 byte gives 2 characters (8 bits, then 3
    // bits plus 2 zeros).
    if (bits > 0) out.append(BASE32.charAt((buffer << (5 - bits)) & 31));
    return out.toString();
  }

  /**
   * @param text Base32 text (RFC 4648), case, spaces and padding ignored
   *
   * @return the bytes
   *
   * @throws IllegalArgumentException if the text holds other characters
   */
  public static byte[] base32Decode(String text) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int buffer = 0;
    int bits = 0;
    for (char c : text.toUpperCase(Locale.ROOT).toCharArray()) {
      // '=' and spaces are skipped wherever they appear, not only at the end.
      if (c == '=' || c == ' ') continue;
      int value = BASE32.indexOf(c);
      if (value < 0) throw new IllegalArgumentException("Not a Base32 character: " + c);
      buffer = (buffer << 5) | value;
      bits += 5;
      // Fewer than 8 bits left at the end are dropped; these are the zero padding bits added by
      // encoding.
      if (bits >= 8) {
        out.write((buffer >> (bits - 8)) & 0xff);
        bits -= 8;
      }
    }
    return out.toByteArray();
  }

  /**
   * @param authenticator a TOTP authenticator
   *
   * @return its code length (6 unless set)
   */
  public static int getDigits(Authenticator authenticator) {
    String digits = authenticator.getParameter("digits");
    try {
      int d = digits == null ? 6 : Integer.parseInt(digits);
      // An unparsable or out-of-range stored length falls back to 6, which keeps the POWERS index
      // valid.
      return isValidCodeLength(d) ? d : 6;
    } catch (NumberFormatException ex) {
      return 6;
    }
  }

  /**
   * @param authenticator a TOTP authenticator
   *
   * @return its algorithm ("sha1" unless set)
   */
  public static String getAlgorithm(Authenticator authenticator) {
    String algorithm = authenticator.getParameter("algorithm");
    // A missing or unsupported stored algorithm falls back to "sha1".
    return isValidAlgorithm(algorithm) ? algorithm.toLowerCase(Locale.ROOT) : "sha1";
  }

  private static String encode(String s) {
    // URLEncoder turns a space into "+", which is only valid in form data, so it is rewritten as
    // %20.
    return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
  }
}
