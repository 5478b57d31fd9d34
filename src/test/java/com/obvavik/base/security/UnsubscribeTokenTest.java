/*
 * Checks signed unsubscribe tokens: create binds an email address to a group id, toString gives
 * the text form, and parse checks it against the expected group id. Parsing yields null for a
 * wrong group, a null group, a changed payload or text that is not a token, so callers test for
 * null rather than catch exceptions.
 */
package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

/**
 * Signed unsubscribe tokens.
 */
class UnsubscribeTokenTest {

  @BeforeAll
  static void key() {
    // A random 32-byte key is stored as Base64 before any test, because creating and parsing both
    // need it.
    Settings.set(SettingsFile.GLOBAL, ServerKeys.TOKEN_KEY_SETTING,
        Base64.getEncoder().encodeToString(ServerKeys.random(32)));
  }

  @Test
  void madeAndRead() {
    String token = UnsubscribeToken.create("jo@example.com", 12L).toString();
    UnsubscribeToken parsed = UnsubscribeToken.parse(token, 12L);
    assertNotNull(parsed);
    assertEquals("jo@example.com", parsed.email());
    assertFalse(parsed.hasExpired());
  }

  @Test
  void forgedOrForAnotherGroupRefused() {
    String token = UnsubscribeToken.create("jo@example.com", 12L).toString();
    // A token made for group 12 is refused for group 13 or for no group.
    assertNull(UnsubscribeToken.parse(token, 13L));
    assertNull(UnsubscribeToken.parse(token, null));
    // A new payload for another address is placed before the original signature, from the first
    // '.' on. Because parse refuses it, the signature must cover the payload.
    String payload = Base64.getUrlEncoder().withoutPadding()
        .encodeToString("eve@example.com\n12\n9999999999".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    assertNull(UnsubscribeToken.parse(payload + token.substring(token.indexOf('.')), 12L));
    assertNull(UnsubscribeToken.parse("garbage", 12L));
  }
}
