/*
 * Checks password hashing and checking, strength levels, the licence expiry date and
 * IdentityConfig's domain rule. The algorithm and the expiry are read from global Settings, which
 * all tests share. clearLicence sets both back to null after each test, so a value set in one test
 * cannot leak into the next.
 */
package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

/**
 * Password hashes and strength, and the licence expiry.
 */
class SecurityUtilsTest {

  @AfterEach
  void clearLicence() {
    Settings.set(SettingsFile.GLOBAL, SecurityUtils.LICENSE_EXPIRES_SETTING, null);
    Settings.set(SettingsFile.GLOBAL, SecurityUtils.PASSWORD_ALGORITHM_SETTING, null);
  }

  @Test
  void passwordHashAndCheck() throws Exception {
    // The default hash starts with "$pbkdf2-sha512$".
    String hash = SecurityUtils.encodeAndSaltPassword("Correct horse 9");
    assertTrue(hash.startsWith("$pbkdf2-sha512$"));
    assertTrue(SecurityUtils.checkPassword("Correct horse 9", hash));
    // The check is case-sensitive, and empty or null passwords fail instead of throwing.
    assertFalse(SecurityUtils.checkPassword("correct horse 9", hash));
    assertFalse(SecurityUtils.checkPassword("", hash));
    assertFalse(SecurityUtils.checkPassword(null, hash));
    // salted: the same password never gives the same hash
    assertNotEquals(hash, SecurityUtils.encodeAndSaltPassword("Correct horse 9"));
  }

  @Test
  void passwordAlgorithmSetting() throws Exception {
    // The setting picks the algorithm, and the prefix written into the hash follows it.
    Settings.set(SettingsFile.GLOBAL, SecurityUtils.PASSWORD_ALGORITHM_SETTING, "PBKDF2WithHmacSHA256");
    String hash = SecurityUtils.encodeAndSaltPassword("Correct horse 9");
    assertTrue(hash.startsWith("$pbkdf2-sha256$"));
    assertTrue(SecurityUtils.checkPassword("Correct horse 9", hash));
    assertFalse(SecurityUtils.checkPassword("Correct horse 8", hash));
  }

  @Test
  void malformedOrMissingHashRefused() throws Exception {
    // Each malformed hash gives false, not an exception: a null, a hash with no $ fields, a
    // non-numeric middle field, text that is not Base64, and an unknown scheme.
    assertFalse(SecurityUtils.checkPassword("secret", null));
    assertFalse(SecurityUtils.checkPassword("secret", "secret"));
    assertFalse(SecurityUtils.checkPassword("secret", "$pbkdf2-sha512$x$y"));
    assertFalse(SecurityUtils.checkPassword("secret", "$pbkdf2-sha512$1000$!!$??"));
    assertFalse(SecurityUtils.checkPassword("secret", "$md5$1000$c2FsdA$aGFzaA"));
  }

  @Test
  void passwordStrength() {
    // Levels rise: 3 characters fail WEAK and 6 pass. Letters alone fail MEDIUM, and adding a
    // digit passes. STRONG is met by a mix of upper and lower case, a digit and a symbol.
    assertFalse(SecurityUtils.isPasswordAtLeast("abc", "WEAK"));
    assertTrue(SecurityUtils.isPasswordAtLeast("abcdef", "WEAK"));
    assertFalse(SecurityUtils.isPasswordAtLeast("password", "MEDIUM"));
    assertTrue(SecurityUtils.isPasswordAtLeast("password1", "MEDIUM"));
    assertFalse(SecurityUtils.isPasswordAtLeast("password1", "STRONG"));
    assertTrue(SecurityUtils.isPasswordAtLeast("Passw0rd!", "STRONG"));
    assertFalse(SecurityUtils.isPasswordAtLeast(null, "WEAK"));
    // An unknown level name throws IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> SecurityUtils.isPasswordAtLeast("x", "UNBREAKABLE"));
  }

  @Test
  void licenceExpiry() {
    // With no setting the licence never expires.
    assertFalse(SecurityUtils.isLicenseExpired());
    Settings.set(SettingsFile.GLOBAL, SecurityUtils.LICENSE_EXPIRES_SETTING, LocalDate.now().plusDays(1).toString());
    assertFalse(SecurityUtils.isLicenseExpired());
    // The expiry day itself is still valid; only the days after it count as expired.
    Settings.set(SettingsFile.GLOBAL, SecurityUtils.LICENSE_EXPIRES_SETTING, LocalDate.now().toString());
    assertFalse(SecurityUtils.isLicenseExpired());
    Settings.set(SettingsFile.GLOBAL, SecurityUtils.LICENSE_EXPIRES_SETTING, LocalDate.now().minusDays(1).toString());
    assertTrue(SecurityUtils.isLicenseExpired());
    Settings.set(SettingsFile.GLOBAL, SecurityUtils.LICENSE_EXPIRES_SETTING, "not a date");
    // A value that is not a date counts as expired.
    assertTrue(SecurityUtils.isLicenseExpired());
  }

  @Test
  void identityConfig() {
    // Listed domains are trimmed and compared without case. The empty entry blocks nothing.
    IdentityConfig config = new IdentityConfig(java.util.List.of(" Example.COM ", ""));
    assertFalse(config.allowsPasswordForEmail("jo@example.com"));
    // Subdomains of a listed domain are refused too. "notexample.com" passes because the match
    // must fall on a dot boundary.
    assertFalse(config.allowsPasswordForEmail("jo@mail.example.com"));
    assertTrue(config.allowsPasswordForEmail("jo@example.org"));
    assertTrue(config.allowsPasswordForEmail("jo@notexample.com"));
  }
}
