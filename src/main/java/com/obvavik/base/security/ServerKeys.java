package com.obvavik.base.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

/**
 * The secret keys that sign the tokens of this server.
 */
final class ServerKeys {

  /** The global setting holding the key of tokens that must outlive a restart (Base64). */
  static final String TOKEN_KEY_SETTING = "tokenSigningSecret";

  /**
   * Must be declared before RUN_KEY, because static fields initialise in order and random(32) uses
   * RANDOM.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  /** Key of the tokens that only live as long as this run, such as anti-CSRF tokens. */
  private static final byte[] RUN_KEY = random(32);

  /**
   * Empty means not loaded yet. It is filled by persistentKey().
   */
  private static byte[] persistentKey = new byte[0];

  private ServerKeys() {
  }

  /**
   * @param length a number of bytes
   *
   * @return that many random bytes
   */
  static byte[] random(int length) {
    byte[] bytes = new byte[length];
    RANDOM.nextBytes(bytes);
    return bytes;
  }

  /**
   * @return the key of this run
   */
  static byte[] runKey() {
    return RUN_KEY;
  }

  /**
   * @return the key kept in the global settings, made and saved there when missing
   */
  static synchronized byte[] persistentKey() {
    // Synchronized so two first callers cannot each make and save a different key.
    if (persistentKey.length > 0) return persistentKey;
    String encoded = GlobalSettings.getString(TOKEN_KEY_SETTING, "");
    if (encoded.isEmpty()) {
      byte[] key = random(32);
      Settings.set(SettingsFile.GLOBAL, TOKEN_KEY_SETTING, Base64.getEncoder().encodeToString(key));
      Settings.save(SettingsFile.GLOBAL);
      persistentKey = key;
    } else {
      // A value that is not Base64 makes this throw IllegalArgumentException.
      persistentKey = Base64.getDecoder().decode(encoded);
    }
    return persistentKey;
  }

  /**
   * @param key  the key
   * @param data the data to sign
   *
   * @return the HMAC-SHA256 of the data, in unpadded Base64url
   */
  static String sign(byte[] key, String data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      byte[] signature = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
      // HMAC-SHA256 gives 32 bytes, which are 43 unpadded Base64url characters and contain no '.'.
      return Base64.getUrlEncoder().withoutPadding().encodeToString(signature);
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException("HmacSHA256 is not available", ex);
    }
  }
}
