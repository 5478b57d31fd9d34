/**
 * Authenticator-app codes (TOTP, RFC 6238).
 */
@NullMarked
package com.obvavik.base.mfa.totp;

import org.jspecify.annotations.NullMarked;
