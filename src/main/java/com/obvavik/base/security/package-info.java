/**
 * Sign-in, password hashes, account lockout, anti-CSRF and other security tokens.
 */
@NullMarked
package com.obvavik.base.security;

import org.jspecify.annotations.NullMarked;
