package com.obvavik.base.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;

/**
 * Sign-in and what it rests on: password hashes and strength, the member signed in to a request
 * (session, HTTP Basic or bearer token), the licence expiry, API accounts and the identity and
 * password configuration.
 *
 * <p>Passwords are stored as PBKDF2 hashes with a random salt, in the form
 * <code>${algorithm}${iterations}${salt}${hash}</code> (Base64), the algorithm being
 * <code>pbkdf2-sha512</code> (the default) or <code>pbkdf2-sha256</code> as the global setting
 * "passwordAlgorithm" chooses for new hashes.
 */
public final class SecurityUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(SecurityUtils.class);

  /** The session and request attribute holding the ID of the member signed in. */
  private static final String MEMBER_ATTRIBUTE = "ps-memberid";

  /** The session attribute telling whether the member's archived groups are shown. */
  private static final String USERNAME_ATTRIBUTE = "ps-username";

  /**
   * Holds a Boolean, set by setArchivedGroups.
   */
  private static final String ARCHIVED_GROUPS_ATTRIBUTE = "com.obvavik.archivedGroups";

  /** The global setting of the licence expiry date (ISO 8601), empty for none. */
  static final String LICENSE_EXPIRES_SETTING = "licenseExpires";

  /** The global setting listing the usernames of API accounts (comma separated). */
  static final String API_ACCOUNTS_SETTING = "apiAccounts";

  /** The global setting of the minimum password strength of members. */
  static final String PASSWORD_STRENGTH_SETTING = "passwordStrength";

  /** The global setting of the minimum password strength of administrators. */
  static final String ADMIN_PASSWORD_STRENGTH_SETTING = "adminPasswordStrength";

  /** The global setting listing the email domains signed in by outside identity providers. */
  static final String EXTERNAL_IDENTITY_DOMAINS_SETTING = "externalIdentityDomains";

  /** The internal client of the user tokens given to the publisher. */
  private static final String PUBLISHER_CLIENT = "publisher";

  /** The global setting of the algorithm of new password hashes. */
  static final String PASSWORD_ALGORITHM_SETTING = "passwordAlgorithm";

  /**
   * 16 bytes encode to 22 unpadded Base64 characters. The 512-bit hash gives 86, as in
   * "$pbkdf2-sha512$210000$" followed by the salt, a "$" and the hash.
   */
  private static final int SALT_LENGTH = 16;

  /**
   * The algorithms of password hashes: the identifier stored in the hash, the JCA name, the
   * iterations of new hashes and the length of the hash in bits.
   */
  private enum Hash {
    /**
     * Iterations apply to new hashes only. checkPassword uses the count stored in each hash, so
     * changing them leaves existing hashes valid.
     */
    PBKDF2_SHA512("pbkdf2-sha512", "PBKDF2WithHmacSHA512", 210_000, 512),
    PBKDF2_SHA256("pbkdf2-sha256", "PBKDF2WithHmacSHA256", 600_000, 256);

    private final String id;
    private final String algorithm;
    private final int iterations;
    private final int bits;

    Hash(String id, String algorithm, int iterations, int bits) {
      this.id = id;
      this.algorithm = algorithm;
      this.iterations = iterations;
      this.bits = bits;
    }

    /**
     * Accepts the stored identifier or the JCA name, in any case. The setting's default is the JCA
     * name.
     */
    static @Nullable Hash forName(String name) {
      for (Hash h : values()) {
        if (h.id.equalsIgnoreCase(name) || h.algorithm.equalsIgnoreCase(name)) return h;
      }
      return null;
    }
  }

  /**
   * A single shared instance for every requester who is not signed in.
   */
  private static final UserDetails ANONYMOUS = new UserDetails(Map.of());

  /**
   * Password strength levels, weakest first.
   */
  enum PasswordStrength {
    /** Shorter than 6 characters. */
    VERY_WEAK,
    /** At least 6 characters. */
    WEAK,
    /** At least 8 characters of 2 kinds, or 12 characters. */
    MEDIUM,
    /** At least 8 characters of 4 kinds, 10 of 3 kinds, 14 of 2 kinds, or 20 characters. */
    STRONG,
    /** At least 12 characters of 4 kinds, 16 of 3 kinds, or 24 characters. */
    VERY_STRONG
  }

  /**
   * Each field is replaced whole by loadPasswordConfig and holds the defaults until it runs. The
   * three are written one after another, so a reader may briefly see a mix of old and new values.
   */
  private static volatile IdentityConfig identityConfig = new IdentityConfig(List.of());

  private static volatile PasswordStrength memberStrength = PasswordStrength.MEDIUM;

  private static volatile PasswordStrength adminStrength = PasswordStrength.STRONG;

  private SecurityUtils() {
  }

  // Passwords
  // ----------------------------------------------------------------------------------------------

  /**
   * @param password a password in clear
   *
   * @return its salted hash, to store
   *
   * @throws FoundationException if the hash algorithm is not available
   */
  public static String encodeAndSaltPassword(String password) throws FoundationException {
    String name = GlobalSettings.getString(PASSWORD_ALGORITHM_SETTING, Hash.PBKDF2_SHA512.algorithm);
    // An unknown setting only logs and falls back, so passwords can still be set.
    Hash h = Hash.forName(name.trim());
    if (h == null) {
      LOGGER.warn("Unsupported password algorithm {}, using {}", name, Hash.PBKDF2_SHA512.algorithm);
      h = Hash.PBKDF2_SHA512;
    }
    byte[] salt = ServerKeys.random(SALT_LENGTH);
    byte[] hash = hash(h, password, salt, h.iterations);
    Base64.Encoder b64 = Base64.getEncoder().withoutPadding();
    return "$" + h.id + "$" + h.iterations + "$" + b64.encodeToString(salt) + "$" + b64.encodeToString(hash);
  }

  /**
   * @param password a password in clear
   * @param stored   the stored hash, may be null
   *
   * @return whether the password matches the stored hash
   *
   * @throws FoundationException if the hash algorithm is not available
   */
  public static boolean checkPassword(@Nullable String password, @Nullable String stored) throws FoundationException {
    if (password == null || stored == null || !stored.startsWith("$")) return false;
    // split drops trailing empty strings, so "$a$b$c$" gives 3 parts and is refused.
    String[] parts = stored.substring(1).split("\\$");
    Hash h = parts.length == 4 ? Hash.forName(parts[0]) : null;
    if (h == null) return false;
    try {
      int iterations = Integer.parseInt(parts[1]);
      byte[] salt = Base64.getDecoder().decode(parts[2]);
      byte[] expected = Base64.getDecoder().decode(parts[3]);
      // PBEKeySpec rejects an empty salt or a count below 1. A hash of the wrong length for its
      // algorithm could never match.
      if (iterations < 1 || salt.length == 0 || expected.length * 8 != h.bits) return false;
      return MessageDigest.isEqual(expected, hash(h, password, salt, iterations));
    } catch (IllegalArgumentException ex) {
      LOGGER.warn("Malformed password hash: {}", ex.getMessage());
      return false;
    }
  }

  private static byte[] hash(Hash h, String password, byte[] salt, int iterations) throws FoundationException {
    // The char copy and the copy PBEKeySpec keeps are both wiped in finally, on success and on
    // failure.
    char[] chars = password.toCharArray();
    PBEKeySpec spec = new PBEKeySpec(chars, salt, iterations, h.bits);
    try {
      return SecretKeyFactory.getInstance(h.algorithm).generateSecret(spec).getEncoded();
    } catch (GeneralSecurityException ex) {
      throw new FoundationException("Unable to hash password: " + ex.getMessage(), ex);
    } finally {
      spec.clearPassword();
      Arrays.fill(chars, '\0');
    }
  }

  /**
   * @param password a password, may be null
   *
   * @return its strength
   */
  static PasswordStrength getPasswordStrength(@Nullable String password) {
    if (password == null) return PasswordStrength.VERY_WEAK;
    boolean lower = false, upper = false, digit = false, other = false;
    // Walks code points, so a character outside the BMP is one character. Any code point that is
    // not a lower- or upper-case letter or a digit counts as "other".
    for (int i = 0; i < password.length(); ) {
      int c = password.codePointAt(i);
      if (Character.isLowerCase(c)) lower = true;
      else if (Character.isUpperCase(c)) upper = true;
      else if (Character.isDigit(c)) digit = true;
      else other = true;
      i += Character.charCount(c);
    }
    int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
    int length = password.codePointCount(0, password.length());
    // Checks run strongest first, and the first match wins. Example: "Tr0ub4dor&3" has 11
    // characters of 4 kinds, so it is STRONG, one character short of VERY_STRONG.
    if (length >= 12 && kinds >= 4 || length >= 16 && kinds >= 3 || length >= 24) return PasswordStrength.VERY_STRONG;
    if (length >= 8 && kinds >= 4 || length >= 10 && kinds >= 3 || length >= 14 && kinds >= 2 || length >= 20)
      return PasswordStrength.STRONG;
    if (length >= 8 && kinds >= 2 || length >= 12) return PasswordStrength.MEDIUM;
    if (length >= 6) return PasswordStrength.WEAK;
    return PasswordStrength.VERY_WEAK;
  }

  /**
   * @param password a password, may be null
   * @param level    the name of a {@link PasswordStrength}, e.g. "STRONG"
   *
   * @return whether the password is at least that strong
   *
   * @throws IllegalArgumentException if the level is unknown
   */
  public static boolean isPasswordAtLeast(@Nullable String password, String level) {
    // Locale.ROOT keeps "i" mapping to "I" in every default locale. An unknown name throws.
    PasswordStrength required = PasswordStrength.valueOf(level.toUpperCase(Locale.ROOT));
    // compareTo uses declaration order, so PasswordStrength must stay weakest first.
    return getPasswordStrength(password).compareTo(required) >= 0;
  }

  /**
   * @param password a password, may be null
   * @param admin    whether it is the password of an administrator
   *
   * @return whether it is as strong as the password configuration requires
   */
  public static boolean isPasswordStrongEnough(@Nullable String password, boolean admin) {
    PasswordStrength required = admin ? adminStrength : memberStrength;
    return getPasswordStrength(password).compareTo(required) >= 0;
  }

  /**
   * Loads the password and identity configuration from the global settings.
   */
  public static void loadPasswordConfig() {
    memberStrength = strengthSetting(PASSWORD_STRENGTH_SETTING, PasswordStrength.MEDIUM);
    adminStrength = strengthSetting(ADMIN_PASSWORD_STRENGTH_SETTING, PasswordStrength.STRONG);
    String domains = GlobalSettings.getString(EXTERNAL_IDENTITY_DOMAINS_SETTING, "");
    // Blank and padded entries are cleaned by IdentityConfig.
    identityConfig = new IdentityConfig(Arrays.asList(domains.split(",")));
    LOGGER.info("Password strength: members {}, administrators {}", memberStrength, adminStrength);
  }

  private static PasswordStrength strengthSetting(String name, PasswordStrength defaultValue) {
    // An invalid value logs and keeps the default, so a typo does not stop loading.
    String value = GlobalSettings.getString(name, defaultValue.name());
    try {
      return PasswordStrength.valueOf(value.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ex) {
      LOGGER.warn("Invalid password strength in setting {}: {}", name, value);
      return defaultValue;
    }
  }

  /**
   * @return the identity configuration
   */
  public static IdentityConfig getIdentityConfig() {
    return identityConfig;
  }

  /**
   * @param username a username
   *
   * @return whether it is an API account (listed in the global setting
   *         {@value #API_ACCOUNTS_SETTING}), whose password is not reset by email
   */
  public static boolean checkApiAccount(@Nullable String username) {
    if (username == null) return false;
    // The setting is read on each call. Names are trimmed and compared without case.
    for (String account : GlobalSettings.getString(API_ACCOUNTS_SETTING, "").split(",")) {
      if (account.trim().equalsIgnoreCase(username)) return true;
    }
    return false;
  }

  // Sign-in
  // ----------------------------------------------------------------------------------------------

  /**
   * Signs a member in on the request's session, with a new session ID.
   *
   * @param db       the database
   * @param username the username of the member
   * @param req      the HTTP request
   *
   * @return <code>true</code> if signed in, <code>false</code> if no member has that username
   *
   * @throws DatabaseException if the member cannot be read
   */
  public static boolean login(Database db, String username, HttpServletRequest req) throws DatabaseException {
    Member member = DatabaseQuery.getMemberByUsername(db, username);
    // A member without an ID could not be stored in the session.
    if (member == null || member.getId() == null) {
      LOGGER.warn("Unable to sign in unknown member {}", username);
      return false;
    }
    HttpSession session = req.getSession(false);
    if (session != null) {
      // A new ID for a new sign-in, against session fixation
      req.changeSessionId();
    } else {
      session = req.getSession(true);
    }
    session.setAttribute(MEMBER_ATTRIBUTE, member.getId());
    session.setAttribute(USERNAME_ATTRIBUTE, member.getUsername());
    // Also set on the request, so getAuthenticatedMemberId sees the member during this request.
    req.setAttribute(MEMBER_ATTRIBUTE, member.getId());
    LOGGER.info("Member {} ({}) signed in", member.getUsername(), member.getId());
    return true;
  }

  /**
   * Checks the HTTP Basic credentials of a request, if any, and signs the member in for this
   * request only. Failures count towards the {@link AccountLockout}; a locked or disabled account
   * is refused.
   *
   * @param db  the database
   * @param req the HTTP request
   *
   * @return the ID of the member, or <code>null</code> if there are no credentials or they are
   *         refused
   *
   * @throws DatabaseException if the member cannot be read
   */
  public static @Nullable Long authenticateBasic(Database db, HttpServletRequest req) throws DatabaseException {
    String header = req.getHeader("Authorization");
    // The scheme is matched without case. "Basic " is 6 characters.
    if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
    String credentials;
    try {
      credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException ex) {
      return null;
    }
    int colon = credentials.indexOf(':');
    // A colon at 0 means an empty name. Only the first colon splits, so the password may contain
    // colons.
    if (colon <= 0) return null;
    String name = credentials.substring(0, colon);
    String password = credentials.substring(colon + 1);
    // Checked before any lookup, so a locked name gets no password check at all.
    if (AccountLockout.isLoginLocked(name)) {
      LOGGER.warn("Sign-in refused for locked account {}", name);
      return null;
    }
    Member member = DatabaseQuery.getMemberByUsername(db, name);
    // The email is tried only when no username matches and the name has '@' after its first
    // character.
    if (member == null && name.indexOf('@') > 0) member = DatabaseQuery.getMemberByEmail(db, name);
    boolean valid;
    try {
      valid = member != null && member.getId() != null && !member.hasSubmitPref('d')
          && checkPassword(password, member.getPassword());
    } catch (FoundationException ex) {
      LOGGER.error("Unable to check password", ex);
      // An unavailable algorithm refuses the sign-in without counting a failure.
      return null;
    }
    if (!valid) {
      // Failures count against the name as typed, username or email.
      AccountLockout.badLogin(name);
      LOGGER.info("Sign-in failed for {}", name);
      return null;
    }
    AccountLockout.unlockLogin(name);
    // Only the request carries the member. No session is created for Basic sign-in.
    req.setAttribute(MEMBER_ATTRIBUTE, member.getId());
    return member.getId();
  }

  /**
   * Signs the member out: the session ends.
   *
   * @param db  the database
   * @param req the HTTP request
   * @param res the HTTP response
   */
  public static void logout(Database db, HttpServletRequest req, HttpServletResponse res) {
    req.removeAttribute(MEMBER_ATTRIBUTE);
    HttpSession session = req.getSession(false);
    if (session != null) {
      try {
        session.invalidate();
      } catch (IllegalStateException ex) {
        // already invalidated
      }
    }
  }

  /**
   * @param req the HTTP request
   *
   * @return the ID of the member signed in to the request: by {@link #login} or
   *         {@link #authenticateBasic}, on its session, or by a valid bearer token; otherwise
   *         <code>null</code>
   */
  public static @Nullable Long getAuthenticatedMemberId(HttpServletRequest req) {
    // Request attribute first, then session, then bearer token. The first found wins.
    if (req.getAttribute(MEMBER_ATTRIBUTE) instanceof Long id) return id;
    HttpSession session = req.getSession(false);
    if (session != null) {
      try {
        // getAttribute on an invalidated session throws IllegalStateException.
        if (session.getAttribute(MEMBER_ATTRIBUTE) instanceof Long id) return id;
      } catch (IllegalStateException ex) {
        // session invalidated
      }
    }
    String bearer = getBearerToken(req);
    if (bearer != null) {
      AccessToken token = AccessTokenManager.singleton().get(bearer);
      if (token != null) {
        // Stored on the request, so later calls in the same request skip the token lookup.
        req.setAttribute(MEMBER_ATTRIBUTE, token.memberId());
        return token.memberId();
      }
    }
    return null;
  }

  /**
   * @return the details of a requester who is not signed in: no memberships
   */
  public static UserDetails getDefaultUserDetails() {
    return ANONYMOUS;
  }

  /**
   * @param show    whether the member's archived groups are shown
   * @param session the HTTP session
   */
  public static void setArchivedGroups(boolean show, HttpSession session) {
    session.setAttribute(ARCHIVED_GROUPS_ATTRIBUTE, Boolean.valueOf(show));
  }

  // Tokens for the publisher
  // ----------------------------------------------------------------------------------------------

  /**
   * @param req the HTTP request
   *
   * @return the token the publisher uses to act for the requester: the request's bearer token, or a
   *         new internal token for the member signed in; <code>null</code> if not signed in
   */
  public static @Nullable String getUserToken(HttpServletRequest req) {
    String bearer = getBearerToken(req);
    // A still-valid bearer is passed on as is. Otherwise a new internal token is issued on every
    // call.
    if (bearer != null && AccessTokenManager.singleton().get(bearer) != null) return bearer;
    Long memberId = getAuthenticatedMemberId(req);
    if (memberId == null) return null;
    return AccessTokenManager.singleton().issueInternal(PUBLISHER_CLIENT, memberId, 24L).token();
  }

  /**
   * @param req the generator request
   *
   * @return the ID of the requester's HTTP session, or <code>null</code> if there is none
   */
  public static @Nullable String getPublisherSessionID(GeneratorRequest req) {
    HttpSession session = req.getHttpServletRequest().getSession(false);
    return session != null ? session.getId() : null;
  }

  /**
   * @param req the HTTP request
   *
   * @return whether uploaded files are scanned for malware: when a malware scanner is set in the
   *         global setting "malwareScanner"
   */
  public static boolean isMalwareScan(HttpServletRequest req) {
    return !GlobalSettings.getString("malwareScanner", "").isBlank();
  }

  private static @Nullable String getBearerToken(HttpServletRequest req) {
    String header = req.getHeader("Authorization");
    // The scheme is matched without case. "Bearer " is 7 characters, and a blank token counts as
    // none.
    if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
    String token = header.substring(7).trim();
    return token.isEmpty() ? null : token;
  }

  // Licence
  // ----------------------------------------------------------------------------------------------

  /**
   * The licence expiry is the global setting {@value #LICENSE_EXPIRES_SETTING}: a date (e.g.
   * 2027-06-30, valid to the end of that day) or a date and time. Without it the licence does not
   * expire; a value that cannot be read counts as expired.
   *
   * @return whether the licence has expired
   */
  public static boolean isLicenseExpired() {
    String expires = GlobalSettings.getString(LICENSE_EXPIRES_SETTING, "").trim();
    if (expires.isEmpty()) return false;
    try {
      // A date-only value is at most 10 characters, such as "2027-06-30", and stays valid through
      // that day. Longer values need an offset; without one, parsing fails and the licence counts
      // as expired.
      if (expires.length() <= 10) return LocalDate.now().isAfter(LocalDate.parse(expires));
      return OffsetDateTime.now().isAfter(OffsetDateTime.parse(expires));
    } catch (DateTimeParseException ex) {
      LOGGER.error("Invalid licence expiry date '{}': the licence is treated as expired", expires);
      return true;
    }
  }
}
