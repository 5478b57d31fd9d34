package com.obvavik.base.mfa.core;

import org.jspecify.annotations.Nullable;

/**
 * The kinds of second-factor authenticator a member may register.
 */
public enum AuthenticatorType {

  /** A one-time code sent by email. */
  EMAIL_OTP("email"),

  /** A one-time code sent by SMS. */
  SMS_OTP("sms"),

  /** A time-based one-time password from an authenticator app (RFC 6238). */
  TOTP("totp"),

  /** A device, passkey or security key (WebAuthn). */
  WEBAUTHN("webauthn"),

  /** Single-use backup codes. */
  RECOVERY("recovery");

  /**
   * Stored with authenticators, so changing an identifier makes stored authenticators of that type
   * unknown to fromId.
   */
  private final String id;

  AuthenticatorType(String id) {
    this.id = id;
  }

  /**
   * @return the identifier stored as the authenticator type and used in requests
   */
  public String id() {
    return this.id;
  }

  /**
   * @param id an authenticator type identifier, as in {@link #id()}
   *
   * @return the matching type or <code>null</code> if none matches
   */
  public static @Nullable AuthenticatorType fromId(@Nullable String id) {
    if (id == null) return null;
    for (AuthenticatorType type : values()) {
      // The match is exact and case-sensitive: "TOTP" gives null.
      if (type.id.equals(id)) return type;
    }
    return null;
  }
}
