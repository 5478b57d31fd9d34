/**
 * Backup codes, to sign in when no other authenticator is at hand.
 */
@NullMarked
package com.obvavik.base.mfa.recovery;

import org.jspecify.annotations.NullMarked;
