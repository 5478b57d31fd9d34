package com.obvavik.base.mfa.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.model.Authenticator;

/**
 * Stores the secret data of an authenticator (TOTP secret, backup codes, phone number, email)
 * encrypted with AES-GCM in the authenticator parameter {@value #DATA_PARAMETER}, so that it is
 * not readable from the database alone.
 *
 * <p>The key is the global setting {@value #KEY_SETTING} (Base64); it is generated and saved
 * there the first time it is needed.
 */
public final class ConfidentialData {

  private static final Logger LOGGER = LoggerFactory.getLogger(ConfidentialData.class);

  /** The global setting holding the key. */
  static final String KEY_SETTING = "confidentialDataSecret";

  /** The authenticator parameter holding the encrypted data. */
  static final String DATA_PARAMETER = "data";

  /** Prefix of encrypted values. */
  private static final String PREFIX = "enc1:";

  /**
   * The GCM nonce length in bytes.
   */
  private static final int IV_LENGTH = 12;

  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Set once by key() under the class lock and reused afterwards.
   */
  private static @Nullable SecretKey key = null;

  private ConfidentialData() {
  }

  /**
   * Encrypts and stores the data on the authenticator.
   *
   * @param authenticator the authenticator
   * @param data          the data in clear
   */
  public static void setData(Authenticator authenticator, String data) {
    authenticator.putParameter(DATA_PARAMETER, encrypt(data));
  }

  /**
   * @param authenticator the authenticator
   *
   * @return the data in clear, or <code>null</code> if none or not readable with the current key
   */
  public static @Nullable String getData(Authenticator authenticator) {
    return decrypt(authenticator.getParameter(DATA_PARAMETER));
  }

  /**
   * @param data the data in clear
   *
   * @return the encrypted form
   */
  static String encrypt(String data) {
    try {
      byte[] iv = new byte[IV_LENGTH];
      // A fresh random IV for each value, since GCM must not reuse an IV with the same key.
      RANDOM.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // A 128-bit tag, appended by doFinal to the ciphertext; decrypt assumes the same length.
      cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
      byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
      // The layout is IV, then ciphertext and tag. For example, 10 bytes of data give 12 + 10 + 16
      // = 38 bytes, which is 52 Base64 characters after the prefix.
      ByteBuffer out = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted);
      return PREFIX + Base64.getEncoder().encodeToString(out.array());
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException("Unable to encrypt confidential data", ex);
    }
  }

  /**
   * @param stored the stored form
   *
   * @return the data in clear or <code>null</code>
   */
  static @Nullable String decrypt(@Nullable String stored) {
    if (stored == null) return null;
    // A value without the prefix is returned unchanged as clear data.
    if (!stored.startsWith(PREFIX)) return stored;
    try {
      byte[] all = Base64.getDecoder().decode(stored.substring(PREFIX.length()));
      // With nothing after the IV there is no ciphertext, so the value is unreadable without
      // calling the cipher.
      if (all.length <= IV_LENGTH) return null;
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, IV_LENGTH));
      byte[] clear = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
      return new String(clear, StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException ex) {
      LOGGER.warn("Unable to decrypt confidential data: {}", ex.getMessage());
      return null;
    }
  }

  /**
   * Synchronized so that concurrent first calls generate and save a single key.
   */
  private static synchronized SecretKey key() throws GeneralSecurityException {
    SecretKey k = key;
    if (k != null) return k;
    String encoded = GlobalSettings.getString(KEY_SETTING, "");
    // A missing or empty setting makes a new 256-bit key. It is saved before use so that data
    // encrypted with it stays readable after a restart. Changing or removing the setting later
    // makes all stored data read as null.
    if (encoded.isEmpty()) {
      KeyGenerator generator = KeyGenerator.getInstance("AES");
      generator.init(256, RANDOM);
      k = generator.generateKey();
      Settings.set(SettingsFile.GLOBAL, KEY_SETTING, Base64.getEncoder().encodeToString(k.getEncoded()));
      Settings.save(SettingsFile.GLOBAL);
      LOGGER.info("Generated the key for confidential data in the global settings");
    } else {
      // The setting must decode to 16, 24 or 32 bytes. Any other length makes the cipher init
      // fail: encrypt throws, and decrypt returns null.
      k = new SecretKeySpec(Base64.getDecoder().decode(encoded), "AES");
    }
    key = k;
    return k;
  }
}
