package com.obvavik.common.properties;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The database settings ({@link SettingsFile#DATABASE}): "DBURL", "DBDriver", "DatabaseType",
 * "HostName", "DatabaseName" and "LoginName".
 *
 * <p>The login password is kept encrypted as "LoginPasswordEncrypted" (AES-GCM, Base64 of the IV
 * followed by the cipher text), with a random key created on first use in
 * "WEB-INF/config/database.key". A plain "LoginPassword" is read as is until
 * {@link #setPassword(String)} encrypts it.
 */
public final class DatabaseSettings {

  private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseSettings.class);

  /** The plain password, before it is encrypted. */
  private static final String PLAIN_PASSWORD = "LoginPassword";

  /** The encrypted password. */
  private static final String ENCRYPTED_PASSWORD = "LoginPasswordEncrypted";

  /** The key file, from the web application folder. */
  private static final String KEY_FILE = "WEB-INF/config/database.key";

  private static final int IV_LENGTH = 12;

  private DatabaseSettings() {
  }

  /**
   * @param key the name of the setting
   * @return its value, or <code>null</code> if not set
   */
  public static @Nullable String get(String key) {
    return Settings.get(SettingsFile.DATABASE, key);
  }

  /**
   * @param key          the name of the setting
   * @param defaultValue the value if not set
   * @return the value, or the default value
   */
  public static String getString(String key, String defaultValue) {
    return Settings.getString(SettingsFile.DATABASE, key, defaultValue);
  }

  /**
   * @return the login password, or <code>null</code> if there is none or it cannot be decrypted
   */
  public static @Nullable String getPassword() {
    String plain = get(PLAIN_PASSWORD);
    // A plain password wins over the encrypted one, so a leftover "LoginPassword" hides
    // "LoginPasswordEncrypted" until setPassword removes it.
    if (plain != null) return plain;
    String encrypted = get(ENCRYPTED_PASSWORD);
    if (encrypted == null || encrypted.isEmpty()) return null;
    try {
      ByteBuffer data = ByteBuffer.wrap(Base64.getDecoder().decode(encrypted));
      byte[] iv = new byte[IV_LENGTH];
      // The first 12 decoded bytes are the IV; fewer than 12 throw BufferUnderflowException,
      // caught below.
      data.get(iv);
      byte[] cipherText = new byte[data.remaining()];
      data.get(cipherText);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The 128-bit tag length must match setPassword; a different key or altered text fails in
      // doFinal.
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
      return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IOException | IllegalArgumentException | java.nio.BufferUnderflowException ex) {
      LOGGER.error("Unable to decrypt the database password: {}", ex.getMessage());
      return null;
    }
  }

  /**
   * Encrypts the password into the settings in memory, and removes any plain password;
   * <code>Settings.save(SettingsFile.DATABASE)</code> writes it.
   *
   * @param password the login password
   * @throws IllegalStateException if it cannot be encrypted
   */
  public static void setPassword(String password) {
    try {
      byte[] iv = new byte[IV_LENGTH];
      // A new random IV for every encryption, as GCM must not reuse an IV with the same key.
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
      byte[] cipherText = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
      // IV, then cipher text with its 16-byte tag: an 8-byte password gives 12 + 8 + 16 = 36
      // bytes, 48 Base64 characters.
      byte[] data = ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array();
      Settings.set(SettingsFile.DATABASE, ENCRYPTED_PASSWORD, Base64.getEncoder().encodeToString(data));
      // Removed so that getPassword, which prefers the plain value, reads the new encrypted one.
      Settings.remove(SettingsFile.DATABASE, PLAIN_PASSWORD);
    } catch (GeneralSecurityException | IOException ex) {
      throw new IllegalStateException("Unable to encrypt the database password", ex);
    }
  }

  /**
   * @return the key, created if there is none yet
   */
  private static synchronized SecretKey key() throws IOException {
    File file = new File(Settings.getContextPath(), KEY_FILE);
    if (!file.isFile()) {
      // 32 random bytes, an AES-256 key.
      byte[] key = new byte[32];
      new SecureRandom().nextBytes(key);
      java.nio.file.Files.createDirectories(file.getParentFile().toPath());
      java.nio.file.Files.writeString(file.toPath(), Base64.getEncoder().encodeToString(key), StandardCharsets.US_ASCII);
      try {
        // On file systems without POSIX permissions the key file keeps its default access, logged
        // at debug level only.
        java.nio.file.Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
      } catch (UnsupportedOperationException ex) {
        LOGGER.debug("Unable to restrict access to {}", file.getAbsolutePath());
      }
    }
    // Trimmed so a trailing newline in the file is ignored. Replacing or deleting this file makes
    // any stored encrypted password undecryptable, and getPassword then returns null.
    byte[] key = Base64.getDecoder().decode(java.nio.file.Files.readString(file.toPath(), StandardCharsets.US_ASCII).trim());
    return new SecretKeySpec(key, "AES");
  }

}
